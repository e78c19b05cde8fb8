/*
 * Defines the parcel message that createParcel decodes, with its owners given as full input
 * records, and its JSON format.
 */
package domain.perimeters.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * PerimeterParcelUpdate without parcelId, updateDate and updateLogin: the DAO gives the new parcel
 * its id, date and login.
 */
case class PerimeterParcelInput (folderId: Int,
                                 perimeterId: Int,
                                 parcel: Option[String],
                                 section: Option[String],
                                 area: Option[Float],
                                 ownerIndemnity: Option[Boolean],
                                 operatorIndemnity: Option[Boolean],
                                 subdivision: Option[String],
                                 classOfDirt: Option[String],
                                 groupId: Option[Int],
                                 cityCode: Option[String],
                                 address: Option[String],
                                 hypothecary: Option[Int],
                                 privateOwners: Option[Seq[PrivateOwnerInput]] = None,
                                 companyOwners: Option[Seq[CompanyOwnerInput]] = None,
                                 communalAccount: Option[String] = None)

object PerimeterParcelInput {
  /**
   * The Option fields may be missing from the message and then read as None. The defaults on the
   * last three fields only spare Scala callers from passing them.
   */
  implicit val format: Format[PerimeterParcelInput] = Jsonx.formatCaseClass[PerimeterParcelInput]
}
