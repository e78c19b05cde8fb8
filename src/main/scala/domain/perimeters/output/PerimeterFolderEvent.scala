/*
 * Models one dated event on a perimeter folder, read from a database row by an Anorm parser and
 * exchanged as JSON through a play-json format.
 */
package domain.perimeters.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class PerimeterFolderEvent (
  folderId        : Int,
  number          : Int,
  startDate       : Option[DateTime],
  comment         : Option[String],
  updateLogin     : Option[String],
  updateDate      : Option[DateTime]
)

object PerimeterFolderEvent {
  implicit val format: Format[PerimeterFolderEvent] = Jsonx.formatCaseClass[PerimeterFolderEvent]

  val parser: RowParser[PerimeterFolderEvent] = {
    // Null dateevenement, commentaire, loginmaj or datemaj become None, while a null iddossier or
    // numero makes the row fail to parse.
    get[Int]("iddossier") ~
      get[Int]("numero") ~
      get[Option[DateTime]]("dateevenement") ~
      get[Option[String]]("commentaire") ~
      get[Option[String]]("loginmaj") ~
      get[Option[DateTime]]("datemaj") map {
      // Pattern order must follow the column chain; startDate and updateDate share a type, so
      // swapping them would compile yet mix the dates.
      case folderId ~ number ~ startDate ~ comment ~ updateLogin ~ updateDate  => PerimeterFolderEvent(
        folderId, number, startDate, comment, updateLogin, updateDate
      )
    }
  }
}
