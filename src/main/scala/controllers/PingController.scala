/*
 * Registers a responder on the shared RPC exchange that answers CATCHMENT_PING messages with the
 * result of PingUtil.ping.
 */
package controllers

import fr.aquasys.rabbitmq.api.{RPC, RoutingStore}
import fr.aquasys.rabbitmq.api.constant.CatchmentRouting._
import fr.aquasys.rabbitmq.util.PingUtil
import javax.inject.Inject
import play.api.libs.json.JsValue

class PingController @Inject()()
  extends RPC {

  /**
   * The tuple gives the queue name, the exchange, and one route pairing the handler with its
   * routing key; the third route element is None.
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    (
      "catchment-ping-rpc", RoutingStore.RPC_EXCHANGE,
      List(
        ((x: JsValue) => PingUtil.ping(x), CATCHMENT_PING, None)
      )
    )
}
