// Stand-in for the maker's messaging library (fr.aquasys.rabbitmq): an RPC endpoint whose handlers get
// the message, the AMQP headers, and the "module" and "user" headers. It starts when it is built.
package fr.aquasys.rabbitmq.api

import play.api.Configuration
import play.api.libs.json.JsValue

trait RPC2 {
  def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])])

  locally {
    val (configuration, queue, exchange, routes) = initRPC2()
    Rabbit.serve(configuration.underlying, queue, exchange, routes.map(r => (r._2, r._1)))
  }
}
