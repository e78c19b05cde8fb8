/*
 * Holds a mortgage record's fields, all optional, and provides the implicit JSON format used to
 * read and write it.
 */
package domain.perimeters.input

import org.joda.time.DateTime
import play.api.libs.json._
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}

case class MortgageInput (
  orderId: Option[Int],
  deedDate: Option[DateTime],
  comment: Option[String],
  publicationDate: Option[DateTime],
  amount: Option[String],
  publicationNumber: Option[String],
  nextMortgageId: Option[Int],
  reworkId: Option[String],
  cityCode: Option[String]
)

object MortgageInput {
  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders.encoder
  /**
   * The format is derived from the case class fields, and the two DateTime fields need the
   * imported datetimeFormat and datetimeFormatOpt implicits in scope.
   */
  implicit val format: Format[MortgageInput] = Jsonx.formatCaseClass[MortgageInput]
}
