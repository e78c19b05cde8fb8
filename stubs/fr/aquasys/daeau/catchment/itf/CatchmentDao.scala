// Stand-in for the maker's data library (fr.aquasys.daeau): the catchments, their point links and the
// users' trend settings, over catchments, catchment_points and catchment_user_params.
package fr.aquasys.daeau.catchment.itf

import java.sql.Connection

import anorm.SqlParser.{get, scalar}
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.catchment.domain.{CatchmentInput, CatchmentOutput}
import fr.aquasys.daeau.catchment.model.{CatchmentParam, CatchmentPoint}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCatchmentDao])
trait CatchmentDao {
  def getAll: Seq[CatchmentOutput]
  def getSome(ids: Seq[Int]): Seq[CatchmentOutput]
  def getWithLink(id: Int): Option[CatchmentOutput]
  def insert(catchment: CatchmentInput): (Int, Int)
  def update(id: Int, catchment: CatchmentInput): Int
  def delete(id: Int): Int
  def getCatchmentParam(user: String): CatchmentParam
}

class AnormCatchmentDao @Inject()(database: Database) extends CatchmentDao {
  private val parser: RowParser[CatchmentOutput] =
    get[Int]("id") ~ get[String]("code") ~ get[Option[String]]("name") ~ get[Option[String]]("department") ~
      get[Option[String]]("comment") map {
      case id ~ code ~ name ~ department ~ comment => CatchmentOutput(id, code, name, department, comment)
    }

  override def getAll: Seq[CatchmentOutput] = database.withConnection { implicit c =>
    SQL"select * from catchments order by id".as(parser.*)
  }

  override def getSome(ids: Seq[Int]): Seq[CatchmentOutput] = database.withConnection { implicit c =>
    SQL"select * from catchments where id = any(${ids.map(Int.box).toArray[Integer]}) order by id".as(parser.*)
  }

  override def getWithLink(id: Int): Option[CatchmentOutput] = database.withConnection { implicit c =>
    SQL"select * from catchments where id = $id".as(parser.singleOpt).map { catchment =>
      catchment.copy(catchmentPoints = Some(SQL"select * from catchment_points where idcatchment = $id order by code".as(CatchmentPoint.parser.*)))
    }
  }

  private def insertPoints(id: Int, catchment: CatchmentInput)(implicit c: Connection): Int =
    catchment.catchmentPoints.getOrElse(Nil).map(p =>
      SQL"""insert into catchment_points(idcatchment, code, stationtype, mainpoint)
            values ($id, ${p.code}, ${p.stationType}, ${p.mainPoint})""".executeUpdate()).sum

  override def insert(catchment: CatchmentInput): (Int, Int) = database.withTransaction { implicit c =>
    val id = SQL"select coalesce(max(id), 0) + 1 from catchments".as(scalar[Int].single)
    val rows = SQL"""insert into catchments(id, code, name, department, comment)
          values ($id, ${catchment.code}, ${catchment.name}, ${catchment.department}, ${catchment.comment})""".executeUpdate()
    (id, rows + insertPoints(id, catchment))
  }

  override def update(id: Int, catchment: CatchmentInput): Int = database.withTransaction { implicit c =>
    val rows = SQL"""update catchments set code = ${catchment.code}, name = ${catchment.name},
          department = ${catchment.department}, comment = ${catchment.comment} where id = $id""".executeUpdate()
    if (rows > 0 && catchment.catchmentPoints.isDefined) {
      SQL"delete from catchment_points where idcatchment = $id".executeUpdate()
      insertPoints(id, catchment)
    }
    rows
  }

  override def delete(id: Int): Int = database.withTransaction { implicit c =>
    SQL"delete from catchment_points where idcatchment = $id".executeUpdate()
    SQL"delete from catchments where id = $id".executeUpdate()
  }

  private def codes(list: Option[String]): Seq[String] = list.toSeq.flatMap(_.split(",")).map(_.trim).filter(_.nonEmpty)

  override def getCatchmentParam(user: String): CatchmentParam = database.withConnection { implicit c =>
    SQL"select * from catchment_user_params where login = $user".as(
      (get[Option[String]]("startperiod") ~ get[Option[String]]("endperiod") ~ get[Option[String]]("pesticides") ~
        get[Option[String]]("listsumpesticides") ~ get[Option[Boolean]]("excludeproducers")).map {
        case start ~ end ~ pesticides ~ sum ~ exclude => CatchmentParam(start, end, codes(pesticides), codes(sum), exclude.contains(true))
      }.singleOpt).getOrElse(CatchmentParam())
  }
}
