/*
 * Describes a parcel row by its identifier and location, with an Anorm row parser and a JSON
 * format.
 */
package domain.perimeters.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.Format

case class Parcel(id: Int, address: Option[String], cityCode: Option[String], parcel: Option[String], section: Option[String])

object Parcel {
  implicit val format: Format[Parcel] = Jsonx.formatCaseClass[Parcel]

  val parser: RowParser[Parcel] = {
    get[Int]("identifiant") ~
      get[Option[String]]("adresse") ~
      get[Option[String]]("codecommune") ~
      get[Option[String]]("parcelle") ~
      get[Option[String]]("section") map {
      // The pattern binds the five columns in the order of the get chain, and that order fixes
      // which value lands in which field.
      case id ~ address ~ cityCode ~ parcel ~ section => Parcel(id, address, cityCode, parcel, section)
    }
  }
}
