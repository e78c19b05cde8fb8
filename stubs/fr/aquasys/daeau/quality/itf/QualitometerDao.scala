// Stand-in for the maker's data library (fr.aquasys.daeau): the quality stations, over qualitometres.
package fr.aquasys.daeau.quality.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class Qualitometer(id: Double, code: String, stationType: Option[String])

@ImplementedBy(classOf[AnormQualitometerDao])
trait QualitometerDao {
  def get(code: String): Option[Qualitometer]
}

class AnormQualitometerDao @Inject()(database: Database) extends QualitometerDao {
  override def get(code: String): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL"select id, code, stationtype from qualitometres where code = $code".as(
      (SqlParser.get[Int]("id") ~ SqlParser.get[String]("code") ~ SqlParser.get[Option[String]]("stationtype")).map {
        case id ~ code ~ stationType => Qualitometer(id, code, stationType)
      }.singleOpt)
  }
}
