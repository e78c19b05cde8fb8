/*
 * Defines one value of a series with a Play JSON format, which IAEauDao needs to write a
 * Seq[HypeData] into its request.
 */
package domain.iaeau

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

/**
 * One value of a series sent to the IA-Eau trend service.
 */
case class HypeData(stationCode: String,
                    stationType: Option[String],
                    pointNumber: Int,
                    analysisId: Int,
                    sampleDate: DateTime,
                    result: Double,
                    remarkCode: Int,
                    weight: Int)

object HypeData {
  /**
   * Keys are the field names. sampleDate uses the imported datetimeFormat.
   */
  implicit val format: Format[HypeData] = Json.format[HypeData]
}
