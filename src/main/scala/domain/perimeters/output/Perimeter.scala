/*
 * Describes one perimeter of a folder and converts it two ways: a Play JSON Format for the API,
 * and an Anorm parser that builds it from a SQL row. The parser reads columns into a `~` chain,
 * and the pattern at its end maps them onto the constructor by position.
 */
package domain.perimeters.output

import ai.x.play.json.Encoders._
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil
import org.joda.time.DateTime
import play.api.libs.json.Format

case class Perimeter(folderId: Int,
                     perimeterId: Int,
                     perimeterType: Option[Int],
                     updateDate: Option[DateTime],
                     updateLogin: Option[String],
                     name: Option[String],
                     zoning: Option[String],
                     cities: Option[String],
                     parcels: Option[Int],
                     ownersNumber: Option[Int],
                     status: Option[Int])

object Perimeter {
  /**
   * The import brings DateTimeFormatUtil's implicits into scope only for this derivation, which
   * needs them for the Option[DateTime] field.
   */
  implicit val format: Format[Perimeter] = { import DateTimeFormatUtil._
    Jsonx.formatCaseClass[Perimeter] }

  val parser = {
    // Only iddossier and idperimetre are required: a null there fails the row, while a null in the
    // other columns becomes None.
    get[Int]("iddossier") ~
      get[Int]("idperimetre") ~
      get[Option[Int]]("typeperimetre")~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") ~
      get[Option[String]]("nomperimetre") ~
      get[Option[String]]("zonage") ~
      get[Option[String]]("cities") ~
      get[Option[Int]]("nbparcelles") ~
      get[Option[Int]]("nbproprietaires") ~
      get[Option[Int]]("status") map {
      // The bindings are matched by position, so a column added to the chain must go in the same
      // slot here and in the constructor.
      case folderId ~ perimeterId ~ perimeterType ~ updateDate ~ updateLogin ~ name ~ zoning ~ cities ~ parcels ~ ownersNumber ~ status =>
        Perimeter(folderId, perimeterId, perimeterType, updateDate, updateLogin, name, zoning, cities, parcels, ownersNumber, status)
    }
  }
}
