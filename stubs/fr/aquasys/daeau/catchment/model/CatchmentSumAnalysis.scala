// Stand-in for the maker's data library (fr.aquasys.daeau): the sum of the filtered analyses of one
// sampling (id: the operation) of a station.
package fr.aquasys.daeau.catchment.model

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, OWrites}

case class CatchmentSumAnalysisLight(qualitometer: Int, date: Option[Long], result: Option[Double])

object CatchmentSumAnalysisLight {
  implicit val writes: OWrites[CatchmentSumAnalysisLight] = Json.writes[CatchmentSumAnalysisLight]
}

case class CatchmentSumAnalysis(id: Int, qualitometer: Int, sampleDate: Option[DateTime], result: Option[Double]) {
  def toLight: CatchmentSumAnalysisLight = CatchmentSumAnalysisLight(qualitometer, sampleDate.map(_.getMillis), result)
}

object CatchmentSumAnalysis {
  implicit val writes: OWrites[CatchmentSumAnalysis] = Json.writes[CatchmentSumAnalysis]
}
