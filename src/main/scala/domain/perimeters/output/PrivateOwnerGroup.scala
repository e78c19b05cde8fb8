/*
 * Turns one database row about a private owner into a case class and gives it a JSON format. The
 * row parser reads fourteen named columns, and only the id column is required. The implicit format
 * in the companion handles JSON conversion.
 */
package domain.perimeters.output

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class PrivateOwnerGroup (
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
  propertyType: Option[Int],
  communalAccount: Option[String]
)

object PrivateOwnerGroup {
  implicit val format: Format[PrivateOwnerGroup] = Jsonx.formatCaseClass[PrivateOwnerGroup]

  val parser: RowParser[PrivateOwnerGroup] = {
    // The id column is read as a plain Int, so the row fails to parse if it is null. Every later
    // column is read as an Option, so a null there becomes None.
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
    SqlParser.get[Option[Int]]("typepropriete") ~
    SqlParser.get[Option[String]]("comptecommunal") map {
      // The pattern binds values by position in the ~ chain. Reordering the columns above without
      // reordering this pattern would silently swap same-typed fields, such as the address and
      // postal code.
      case idProprietaire ~ codeContact ~ nom ~ prenoms ~ commentaire ~ dateNaissance ~
        lieuNaissance ~ adresse ~ complementAdresse ~ codePostal ~ codeCommune ~ nomCommune ~
        typePropriete ~ comptecommunal =>
        // The arguments are passed by position, so their order must match the field order of the
        // case class.
        PrivateOwnerGroup(
          idProprietaire,
          codeContact,
          nom,
          prenoms,
          commentaire,
          dateNaissance,
          lieuNaissance,
          adresse,
          complementAdresse,
          codePostal,
          codeCommune,
          nomCommune,
          typePropriete,
          comptecommunal
      )
    }
  }
}
