/*
 * Input record for a perimeters folder, read from and written to JSON; only the name is required,
 * and the imported datetime formats handle the DateTime fields.
 */
package domain.perimeters.input

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import org.joda.time.DateTime
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}

case class PerimetersFolderInput (name: String, identifier: Option[Int], collectivity: Option[Int], status: Option[Int],
                                  state: Option[Int], sau: Option[Float], perimeterSau: Option[Float],
                                  updateDate: Option[DateTime], updateLogin: Option[String], startDate: Option[DateTime],
                                  cityName: Option[String])

object PerimetersFolderInput {
  /**
   * Jsonx derives the Format field by field, relying on the imported DateTime formats.
   */
  implicit val format = Jsonx.formatCaseClass[PerimetersFolderInput]
}
