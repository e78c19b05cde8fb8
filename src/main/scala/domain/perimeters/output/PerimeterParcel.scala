/*
 * Holds the stored row of a parcel within a perimeter. It has an Anorm row parser and no JSON
 * format of its own.
 */
package domain.perimeters.output

import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * Only the folder and perimeter ids are required. Every other column, the parcel id included, may
 * be null.
 */
case class PerimeterParcel(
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
  communalAccount: Option[String]
)

object PerimeterParcel {
  val parser: RowParser[PerimeterParcel] = {
    // Seventeen columns are read by name, one per field, so the select may list them in any order
    // but must include every one.
    get[Int]("iddossier") ~
      get[Int]("idperimetre") ~
      get[Option[Int]]("idparcelle") ~
      get[Option[String]]("parcelle") ~
      get[Option[String]]("section") ~
      get[Option[Float]]("surface") ~
      get[Option[Boolean]]("indemniteproprietaire") ~
      get[Option[Boolean]]("indemniteexploitant") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") ~
      get[Option[String]]("subdivision") ~
      get[Option[String]]("classeterre") ~
      get[Option[Int]]("idgroupe") ~
      get[Option[String]]("codecommune") ~
      get[Option[String]]("adresse") ~
      get[Option[Int]]("idhypotheque") ~
      get[Option[String]]("comptecommunal") map {
      // The ~ pattern is positional. Swapping two names of the same type here, such as section and
      // parcel, would still compile and put each value in the wrong field.
      case folderId ~ perimeterId ~ parcelId ~ parcel ~ section ~ area ~ ownerIndemnity ~ operatorIndemnity ~
        updateDate ~ updateLogin ~ subdivision ~ classOfDirt ~ groupId ~ cityCode ~ address ~ hypothecary ~ communalAccount =>
        PerimeterParcel(folderId, perimeterId, parcelId, parcel, section, area, ownerIndemnity, operatorIndemnity,
          updateDate, updateLogin, subdivision, classOfDirt, groupId, cityCode, address, hypothecary, communalAccount)
    }
  }
}
