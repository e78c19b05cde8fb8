/*
 * Represents a stored private owner, with an Anorm row parser for database rows and a JSON format
 * for replies and for the owners sent to updateOwners.
 */
package domain.perimeters.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * Same fields as PrivateOwnerInput, but id is required, which is why ownersRead needs every owner
 * to carry one.
 */
case class PrivateOwner (
  id: Int,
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

object PrivateOwner {
  implicit val format: Format[PrivateOwner] = Jsonx.formatCaseClass[PrivateOwner]

  val parser: RowParser[PrivateOwner] = {
    // The prenoms column fills firstname. Only idproprietaire is read as a non-null Int, so a row
    // with a null id fails while the twelve other columns become None.
    SqlParser.get[Int]("idproprietaire") ~
    SqlParser.get[Option[Int]]("codecontact") ~
    SqlParser.get[Option[String]]("nom") ~
    SqlParser.get[Option[String]]("prenoms") ~
    SqlParser.get[Option[String]]("commentaire") ~
    SqlParser.get[Option[DateTime]]("datenaissance") ~
    SqlParser.get[Option[String]]("lieunaissance") ~
    SqlParser.get[Option[String]]("adresse") ~
    SqlParser.get[Option[String]]("complementadresse") ~
    SqlParser.get[Option[String]]("codepostal") ~
    SqlParser.get[Option[String]]("codecommune") ~
    SqlParser.get[Option[String]]("nomcommuneusuel") ~
    SqlParser.get[Option[Int]]("typepropriete") map {
      // Names are bound by position in the get chain, so the many Option[String] fields stay
      // correct only while this order matches that chain.
      case id ~ contactCode ~ name ~ firstname ~ comment ~ dateOfBirth ~ placeOfBirth ~ address ~
        additionalAddress ~ postalCode ~ cityCode ~ usualCityName ~ propertyType =>
        PrivateOwner(id, contactCode, name, firstname, comment, dateOfBirth, placeOfBirth, address,
          additionalAddress, postalCode, cityCode, usualCityName, propertyType)
    }
  }
}
