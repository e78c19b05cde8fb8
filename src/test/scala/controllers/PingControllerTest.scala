/*
 * Checks that the service answers a ping over RabbitMQ by echoing the sent JSON under ping,
 * building the application before the call.
 */
package controllers

import fr.aquasys.rabbitmq.api.RoutingStore
import fr.aquasys.rabbitmq.api.constant.CatchmentRouting
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.Json
import support.TestApp

class PingControllerTest {
  @Test def answersAPingThroughRabbitMQ(): Unit = {
    TestApp.app
    val answer = Json.parse(TestApp.rabbitCall(RoutingStore.RPC_EXCHANGE, CatchmentRouting.CATCHMENT_PING, """{"hello":"catchment"}"""))
    assertEquals(Json.obj("hello" -> "catchment"), (answer \ "ping").get)
  }
}
