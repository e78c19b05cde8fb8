/*
 * Describes a mortgage record whose fields may all be absent, and how it moves in and out of the
 * application. A JSON format serialises it both ways, and an Anorm row parser builds it from one
 * database result row by reading eleven named columns.
 */
package domain.perimeters.output

import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class Mortgage(
                   mortgageId: Option[Int],
                   orderId: Option[Int],
                   deedDate: Option[DateTime],
                   comment: Option[String],
                   publicationDate: Option[DateTime],
                   amount: Option[String],
                   publicationNumber: Option[String],
                   nextMortgageId: Option[Int],
                   reworkId: Option[String],
                   cityCode: Option[String],
                   ownersNumber: Option[Int])

object Mortgage {
  /**
   * Derived from the case class fields, so renaming a field changes its JSON key.
   */
  implicit val format: Format[Mortgage] = Jsonx.formatCaseClass[Mortgage]

  val parser: RowParser[Mortgage] = {
    // Every column is read as an Option, so an SQL NULL becomes None. A column missing from the
    // query result makes the row parse fail.
    SqlParser.get[Option[Int]]("idhypotheque") ~
      SqlParser.get[Option[Int]]("idordre") ~
      SqlParser.get[Option[DateTime]]("dateacte") ~
      SqlParser.get[Option[String]]("commentaire") ~
      SqlParser.get[Option[DateTime]]("datepublication") ~
      SqlParser.get[Option[String]]("volume") ~
      SqlParser.get[Option[String]]("numeropublication") ~
      SqlParser.get[Option[Int]]("idhypothequesuivante") ~
      SqlParser.get[Option[String]]("idreprise") ~
      SqlParser.get[Option[String]]("codecommune") ~
      SqlParser.get[Option[Int]]("nbproprietaires") map {
      // Values bind by position in the chain, so "volume" fills amount and "idreprise" fills
      // reworkId. Reordering either side silently shifts values between fields.
      case mortgageId ~ orderId ~ deedDate ~ comment ~ publicationDate ~ amount ~
      publicationNumber ~ nextMortgageId ~ reworkId ~ cityCode ~ ownersNumber =>
        Mortgage(mortgageId, orderId, deedDate, comment, publicationDate, amount, publicationNumber,
        nextMortgageId, reworkId, cityCode, ownersNumber)
    }
  }
}
