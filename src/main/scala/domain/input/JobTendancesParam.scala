package domain.input

import play.api.libs.json.{Json, Reads}

/**
 * A parameter of the trend job: the catchments whose quality stations are computed.
 */
case class JobTendancesParam(catchments: Seq[Int])

object JobTendancesParam {
  implicit val reads: Reads[JobTendancesParam] = Json.reads[JobTendancesParam]
}
