// Stand-in for the maker's data library (fr.aquasys.daeau): a catchment as it is written, and the Reads
// of the catchment messages.
package fr.aquasys.daeau.catchment.domain

import fr.aquasys.daeau.catchment.model.CatchmentPoint
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class CatchmentInput(code: String, name: Option[String], department: Option[String], comment: Option[String],
                          catchmentPoints: Option[Seq[CatchmentPoint]])

object CatchmentInput {
  implicit val format: Format[CatchmentInput] = Json.format[CatchmentInput]

  val idRead: Reads[(Int, String, String)] =
    ((JsPath \ "id").read[Int] and (JsPath \ "user").read[String] and (JsPath \ "module").read[String]).tupled

  val catchmentRead: Reads[(CatchmentInput, String, String)] =
    ((JsPath \ "catchment").read[CatchmentInput] and (JsPath \ "user").read[String] and (JsPath \ "module").read[String]).tupled

  val idAndCatchmentRead: Reads[(Int, CatchmentInput, String, String)] =
    ((JsPath \ "id").read[Int] and (JsPath \ "catchment").read[CatchmentInput] and
      (JsPath \ "user").read[String] and (JsPath \ "module").read[String]).tupled
}
