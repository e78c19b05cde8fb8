// Stand-in for the maker's messaging library (fr.aquasys.rabbitmq): answers a ping with what it was sent.
package fr.aquasys.rabbitmq.util

import org.joda.time.DateTime
import play.api.libs.json.{JsValue, Json}

object PingUtil {
  def ping(message: JsValue): String = Json.obj("ping" -> message, "time" -> DateTime.now().toString).toString
}
