/*
 * Carries the data for updating one parcel of a perimeter in a folder, and gives it a JSON format.
 * The companion object holds the implicit Play JSON `Format`, which both reads and writes the case
 * class.
 */
package domain.perimeters.input

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Only `folderId` and `perimeterId` are required. Every other field is an `Option`. The owner
 * lists and `communalAccount` default to `None` when the class is built in code.
 */
case class PerimeterParcelUpdate (folderId: Int,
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
                                  privateOwners: Option[Seq[PrivateOwnerInput]] = None,
                                  companyOwners: Option[Seq[CompanyOwnerInput]] = None,
                                  communalAccount: Option[String] = None)

object PerimeterParcelUpdate {
  /**
   * Because it sits in the companion, Play finds this format on its own when reading or writing
   * the type. To derive it, formats for `DateTime`, `PrivateOwnerInput` and `CompanyOwnerInput`
   * must be in implicit scope.
   */
  implicit val format: Format[PerimeterParcelUpdate] = Jsonx.formatCaseClass[PerimeterParcelUpdate]
}
