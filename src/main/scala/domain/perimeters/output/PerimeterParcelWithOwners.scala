/*
 * Describes a perimeter parcel together with its private and company owner groups, and provides a
 * Play JSON Format for reading and writing it.
 */
package domain.perimeters.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Only folderId and perimeterId are required; the three trailing owner fields default to None, so
 * a parcel can be built without owner data.
 */
case class PerimeterParcelWithOwners(
  folderId: Int,
  perimeterId: Int,
  parcelId: Option[Int],
  parcel: Option[String],
  section: Option[String],
  area: Option[Float],
  ownerIndemnity: Option[Boolean],
  operatorIndemnity: Option[Boolean],
  updateDate: Option[DateTime],
  updateLogin: Option[String],
  subdivision: Option[String],
  classOfDirt: Option[String],
  groupId: Option[Int],
  cityCode: Option[String],
  address: Option[String],
  hypothecary: Option[Int],
  privateOwners: Option[Seq[PrivateOwnerGroup]] = Option.empty,
  companyOwners: Option[Seq[CompanyOwnerGroup]] = Option.empty,
  communalAccount: Option[String] = Option.empty
)

object PerimeterParcelWithOwners {
  /**
   * The macro-derived Format needs an implicit Format in scope for every field type, including
   * DateTime and both owner group types.
   */
  implicit val format: Format[PerimeterParcelWithOwners] = Jsonx.formatCaseClass[PerimeterParcelWithOwners]
}
