package domain.perimeters.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * A company owner as the caller sends it; id is absent for an owner not yet recorded.
 */
case class CompanyOwnerInput(
  id: Option[Int],
  contributorCode: Option[Int],
  name: Option[String],
  comment: Option[String],
  address: Option[String],
  additionalAddress: Option[String],
  postalCode: Option[String],
  cityCode: Option[String],
  usualCityName: Option[String],
  propertyType: Option[Int]
)

object CompanyOwnerInput {
  implicit val format: Format[CompanyOwnerInput] = Jsonx.formatCaseClass[CompanyOwnerInput]
}
