// Stand-in for the maker's messaging library (fr.aquasys.rabbitmq): a job consumer on the job exchange,
// connected with the application's config. It starts when it is built.
package fr.aquasys.rabbitmq.api

import com.typesafe.config.ConfigFactory
import fr.aquasys.rabbitmq.domain.JobInput
import play.api.libs.json.Json

trait Model {
  def getRoutingKey(): String

  def execute(routingKey: String, message: JobInput): Unit

  locally {
    Rabbit.consumeJobs(ConfigFactory.load(), getRoutingKey(), (key, body) => execute(key, Json.parse(body).as[JobInput]))
  }
}
