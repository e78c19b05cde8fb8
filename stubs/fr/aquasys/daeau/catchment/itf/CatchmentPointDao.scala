// Stand-in for the maker's data library (fr.aquasys.daeau): the catchments' points, over catchment_points.
package fr.aquasys.daeau.catchment.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.catchment.model.CatchmentPoint
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCatchmentPointDao])
trait CatchmentPointDao {
  def getAll: Seq[CatchmentPoint]
  def getSome(catchmentIds: Seq[Int]): Seq[CatchmentPoint]
  /** The points of these catchments that are quality stations. */
  def getQualitometerPoint(catchmentIds: Seq[Int]): Seq[CatchmentPoint]
}

class AnormCatchmentPointDao @Inject()(database: Database) extends CatchmentPointDao {
  override def getAll: Seq[CatchmentPoint] = database.withConnection { implicit c =>
    SQL"select * from catchment_points order by idcatchment, code".as(CatchmentPoint.parser.*)
  }

  override def getSome(catchmentIds: Seq[Int]): Seq[CatchmentPoint] = database.withConnection { implicit c =>
    SQL"select * from catchment_points where idcatchment = any(${catchmentIds.map(Int.box).toArray[Integer]}) order by idcatchment, code".as(CatchmentPoint.parser.*)
  }

  override def getQualitometerPoint(catchmentIds: Seq[Int]): Seq[CatchmentPoint] = database.withConnection { implicit c =>
    SQL"""select * from catchment_points where idcatchment = any(${catchmentIds.map(Int.box).toArray[Integer]}) and stationtype = 'quality'
          order by idcatchment, code""".as(CatchmentPoint.parser.*)
  }
}
