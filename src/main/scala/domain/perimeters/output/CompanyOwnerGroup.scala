/*
 * Builds owner records from database rows with Anorm and converts them to and from JSON with Play.
 * The row parser reads twelve named columns and fills the case class fields in declaration order.
 */
package domain.perimeters.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm._
import anorm.SqlParser.get
import play.api.libs.json._

case class CompanyOwnerGroup(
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
	,communalAccount: Option[String]
)
object CompanyOwnerGroup {
	/**
	 * The format is derived from the case class, so JSON keys use the Scala field names, not the
	 * column names.
	 */
	implicit val format: Format[CompanyOwnerGroup] = Jsonx.formatCaseClass[CompanyOwnerGroup]

	val parser: RowParser[CompanyOwnerGroup] = {
			// Only idproprietaire is read as required: a NULL there fails the row, while NULL in
			// any other column becomes None.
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
			get[Option[String]]("siret") ~
			get[Option[String]]("comptecommunal") map {
		  		// The pattern unpacks the ~ chain left to right, so its order must match the get
		  		// calls; swapping two entries of the same type would silently swap their fields.
		  		case id ~ 
				contributorCode ~ 
				name ~ 
				comment ~ 
				address ~ 
				additionalAddress ~ 
				postalCode ~ 
				cityCode ~ 
				usualCityName ~ 
				propertyType ~ 
				siret ~ 
				communalAccount => CompanyOwnerGroup(
					id
					,contributorCode
					,name
					,comment
					,address
					,additionalAddress
					,postalCode
					,cityCode
					,usualCityName
					,propertyType
					,siret
					,communalAccount
				)
			}
		}
}
