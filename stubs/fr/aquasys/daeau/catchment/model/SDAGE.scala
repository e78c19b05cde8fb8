// Stand-in for the maker's data library (fr.aquasys.daeau): an SDAGE entry.
package fr.aquasys.daeau.catchment.model

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, OWrites}

case class SDAGE(code: String, name: Option[String], startDate: Option[DateTime], endDate: Option[DateTime])

object SDAGE {
  implicit val writes: OWrites[SDAGE] = Json.writes[SDAGE]
}
