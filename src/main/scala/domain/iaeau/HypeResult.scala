package domain.iaeau

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/**
 * A result of the IA-Eau trend service for a station: a trend (statisticsType 1) or a break
 * (statisticsType 2, with its date and the values after it).
 */
case class HypeResult(qualitometerId: Double,
                      statisticsType: Int,
                      result1: Option[Double],
                      coefficient1: Option[Double],
                      breakDate: Option[DateTime],
                      result2: Option[Double],
                      coefficient2: Option[Double])

object HypeResult {
  implicit val format: Format[HypeResult] = Json.format[HypeResult]
}
