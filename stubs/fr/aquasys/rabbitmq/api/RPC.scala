// Stand-in for the maker's messaging library (fr.aquasys.rabbitmq): an RPC endpoint whose handlers get
// the message alone, connected with the application's config. It starts when it is built.
package fr.aquasys.rabbitmq.api

import com.typesafe.config.ConfigFactory
import play.api.libs.json.JsValue

trait RPC {
  def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])])

  locally {
    val (queue, exchange, routes) = initRPC()
    Rabbit.serve(ConfigFactory.load(), queue, exchange,
      routes.map { case (handler, key, _) => (key, (message: JsValue, _: Map[String, Any], _: String, _: String) => handler(message)) })
  }
}
