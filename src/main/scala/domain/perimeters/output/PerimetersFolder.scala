/*
 * Models one perimeters folder and gives two ways to build or emit it: a JSON format derived from
 * the case class fields, and an Anorm row parser that reads fourteen named SQL columns and builds
 * the case class in constructor order.
 */
package domain.perimeters.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil._
import anorm.SqlParser.get
import anorm.~
import org.joda.time.DateTime
import play.api.libs.json.Format

case class PerimetersFolder(folderId: Int, name: String, identifier: Option[Int], collectivity: Option[Int],
                            status: Option[Int], state: Option[Int], sau: Option[Float], perimeterSau: Option[Float],
                            updateDate: Option[DateTime], updateLogin: Option[String], startDate: Option[DateTime],
                            cityName: Option[String], cities: Option[String], perimeters: Option[Int])

object PerimetersFolder {
  /**
   * JSON keys are the Scala field names such as folderId, not the SQL column names the parser
   * reads.
   */
  implicit val format: Format[PerimetersFolder] = Jsonx.formatCaseClass[PerimetersFolder]

  val parser = {
    // Only iddossier and nomcaptage are required. A NULL in them fails the row, while NULL in the
    // Option columns becomes None.
    get[Int]("iddossier") ~
      get[String]("nomcaptage") ~
      get[Option[Int]]("identifiant") ~
      get[Option[Int]]("codecollectivite") ~
      get[Option[Int]]("codestatut") ~
      get[Option[Int]]("codeetat") ~
      get[Option[Float]]("sau") ~
      get[Option[Float]]("sauperimetre") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[String]]("libellecommune") ~
      get[Option[String]]("cities") ~
      get[Option[Int]]("perimeters") map {
      // Fields bind by position in the chain, so swapping "codestatut" and "codeetat" would
      // quietly swap status and state, since both are Option[Int].
      case folderId ~ name ~ identifier ~ collectivity ~ status ~ state ~ sau ~ perimeterSau ~ updateDate ~ updateLogin ~ startDate ~ cityName ~ cities ~ perimeters
      => PerimetersFolder(folderId, name, identifier, collectivity, status, state, sau, perimeterSau,
        updateDate, updateLogin, startDate, cityName, cities, perimeters)
    }
  }
}
