// Stand-in for the maker's messaging library (fr.aquasys.rabbitmq): a job message.
package fr.aquasys.rabbitmq.domain

import play.api.libs.json.{Json, Reads}

/** parameters: each entry is a JSON text that the job reads itself. */
case class JobInput(jobExecutionId: Long, user: Option[String], parameters: Option[Seq[String]])

object JobInput {
  implicit val reads: Reads[JobInput] = Json.reads[JobInput]
}
