/*
 * Describes a parcel whose owners are given as lists of ids, with a JSON format and no row parser.
 */
package domain.perimeters.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Like PerimeterParcelWithOwners, with the owners given by their ids.
 */
case class PerimeterParcelOwners(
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
  privateOwners: Option[Seq[Int]],
  companyOwners: Option[Seq[Int]],
  communalAccount: Option[String] = Option.empty
)

object PerimeterParcelOwners {
  /**
   * updateDate is read and written with the imported DateTimeFormatUtil implicits. Missing owner
   * lists and a missing communalAccount read as None.
   */
  implicit val format: Format[PerimeterParcelOwners] = Jsonx.formatCaseClass[PerimeterParcelOwners]
}
