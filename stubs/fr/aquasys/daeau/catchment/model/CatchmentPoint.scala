// Stand-in for the maker's data library (fr.aquasys.daeau): a point of a catchment. Its code begins with
// the station's code, then "/"; id is the catchment's id (absent in an input).
package fr.aquasys.daeau.catchment.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

case class CatchmentPoint(id: Option[Int], code: String, stationType: Option[String], mainPoint: Option[Boolean])

object CatchmentPoint {
  implicit val format: Format[CatchmentPoint] = Json.format[CatchmentPoint]

  val parser: RowParser[CatchmentPoint] =
    get[Option[Int]]("idcatchment") ~ get[String]("code") ~ get[Option[String]]("stationtype") ~ get[Option[Boolean]]("mainpoint") map {
      case id ~ code ~ stationType ~ mainPoint => CatchmentPoint(id, code, stationType, mainPoint)
    }
}
