/*
 * Represents a stored company owner. parser reads it from database rows, and format handles JSON,
 * including the owners that updateOwners decodes.
 */
package domain.perimeters.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm._
import anorm.SqlParser.get
import play.api.libs.json._

/**
 * Unlike CompanyOwnerInput, id is required and siret is added.
 */
case class CompanyOwner(
	id: Int
	,contributorCode: Option[Int]
	,name: Option[String]
	,comment: Option[String]
	,address: Option[String]
	,additionalAddress: Option[String]
	,postalCode: Option[String]
	,cityCode: Option[String]
	,usualCityName: Option[String]
	,propertyType: Option[Int]
	,siret: Option[String]
)
object CompanyOwner {
	implicit val format: Format[CompanyOwner] = Jsonx.formatCaseClass[CompanyOwner]

	val parser: RowParser[CompanyOwner] = {
			// idproprietaire is read as a plain Int, so a row where it is null fails to parse. The
			// ten other columns may be null and become None.
			get[Int]("idproprietaire") ~
			get[Option[Int]]("codeintervenant") ~
			get[Option[String]]("nom") ~
			get[Option[String]]("commentaire") ~
			get[Option[String]]("adresse") ~
			get[Option[String]]("complementadresse") ~
			get[Option[String]]("codepostal") ~
			get[Option[String]]("codecommune") ~
			get[Option[String]]("nomcommuneusuel") ~
			get[Option[Int]]("typepropriete") ~
			get[Option[String]]("siret") map {
				case id ~ contributorCode ~ name ~ comment ~ address ~ additionalAddress ~ postalCode ~
					cityCode ~ usualCityName ~ propertyType ~ siret => CompanyOwner(
					id, contributorCode, name, comment, address, additionalAddress, postalCode, cityCode,
					usualCityName, propertyType, siret
				)
			}
		}
}
