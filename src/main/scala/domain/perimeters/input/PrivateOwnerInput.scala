package domain.perimeters.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * A private owner as the caller sends it; id is absent for an owner not yet recorded.
 */
case class PrivateOwnerInput (
  id: Option[Int],
  contactCode: Option[Int],
  name: Option[String],
  firstname: Option[String],
  comment: Option[String],
  dateOfBirth: Option[DateTime],
  placeOfBirth: Option[String],
  address: Option[String],
  additionalAddress: Option[String],
  postalCode: Option[String],
  cityCode: Option[String],
  usualCityName: Option[String],
  propertyType: Option[Int]
)

object PrivateOwnerInput {
  implicit val format: Format[PrivateOwnerInput] = Jsonx.formatCaseClass[PrivateOwnerInput]
}
