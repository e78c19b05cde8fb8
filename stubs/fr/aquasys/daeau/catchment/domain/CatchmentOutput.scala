// Stand-in for the maker's data library (fr.aquasys.daeau): a catchment as it is answered, with its
// points when it is read alone.
package fr.aquasys.daeau.catchment.domain

import fr.aquasys.daeau.catchment.model.CatchmentPoint
import play.api.libs.json.{Json, OWrites}

case class CatchmentOutput(id: Int, code: String, name: Option[String], department: Option[String],
                           comment: Option[String], catchmentPoints: Option[Seq[CatchmentPoint]] = None)

object CatchmentOutput {
  implicit val writes: OWrites[CatchmentOutput] = Json.writes[CatchmentOutput]
}
