package domain.perimeters.output

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.Format

/**
 * ownerType is "1" for a private owner and "0" for a company owner. The row that createOwnerGroup
 * writes has no owner: it reads as ownerId 0 and ownerType "".
 */
case class OwnerGroup(groupId: Int, communalAccount: Option[String], cityCode: Option[String], ownerId: Int, ownerType: String)

object OwnerGroup {
  implicit val format: Format[OwnerGroup] = Jsonx.formatCaseClass[OwnerGroup]

  val parser: RowParser[OwnerGroup] = {
    get[Int]("idgroupe") ~
      get[Option[String]]("comptecommunal") ~
      get[Option[String]]("codecommune") ~
      get[Option[Int]]("idproprietaire") ~
      get[Option[Int]]("typeproprietaire") map {
      case groupId ~ communalAccount ~ cityCode ~ ownerId ~ ownerType =>
        OwnerGroup(groupId, communalAccount, cityCode, ownerId.getOrElse(0), ownerType.map(_.toString).getOrElse(""))
    }
  }
}
