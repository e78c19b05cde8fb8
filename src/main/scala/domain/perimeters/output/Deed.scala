/*
 * Carries five optional integer ids from one SQL row: an Anorm parser builds it from named
 * columns, and a Jsonx-derived Play format reads and writes it as JSON.
 */
package domain.perimeters.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.~
import play.api.libs.json.Format

case class Deed(
    folderId: Option[Int]
  , perimeterId: Option[Int]
  , parcelId: Option[Int]
  , mortgageId: Option[Int]
  , groupId: Option[Int]
)

object Deed {
  implicit val format: Format[Deed] = Jsonx.formatCaseClass[Deed]

  val parser = {
    // Each column is read as Option[Int], so a SQL NULL becomes None instead of failing the parse.
    get[Option[Int]]("iddossier") ~
    get[Option[Int]]("idperimetre") ~
    get[Option[Int]]("idparcelle") ~
    get[Option[Int]]("idhypotheque") ~
    get[Option[Int]]("idgroupe") map {
      case folderId~perimeterId~parcelId~mortgageId~groupId => Deed(folderId, perimeterId, parcelId, mortgageId, groupId)
    }
  }
}
