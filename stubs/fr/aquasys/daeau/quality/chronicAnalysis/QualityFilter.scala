// Stand-in for the maker's data library (fr.aquasys.daeau): the filters of an analysis search.
package fr.aquasys.daeau.quality.chronicAnalysis

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}

case class QualityFilter(analysisStartDate: Option[DateTime] = None,
                         analysisEndDate: Option[DateTime] = None,
                         isForProducer: Option[Boolean] = None,
                         parameterCodes: Option[Seq[String]] = None,
                         analysisRank: Option[String] = None,
                         isSandre: Option[Boolean] = None,
                         qualitometerIds: Option[Seq[Int]] = None,
                         lightMode: Option[Boolean] = None)

object QualityFilter {
  implicit val reads: Reads[QualityFilter] = Json.reads[QualityFilter]
}
