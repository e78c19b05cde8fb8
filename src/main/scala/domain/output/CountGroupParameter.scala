package domain.output

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OWrites}

/**
 * The number of analyses of a parameter group; groupCode is None for the analyses in no group.
 */
case class CountGroupParameter(groupCode: Option[Int], nb: Long)

object CountGroupParameter {
  implicit val writes: OWrites[CountGroupParameter] = Json.writes[CountGroupParameter]

  val parser: RowParser[CountGroupParameter] = {
    get[Option[Int]]("codegroupe") ~
      get[Long]("nb") map {
      case groupCode ~ nb => CountGroupParameter(groupCode, nb)
    }
  }
}
