// Stand-in for the maker's data library (fr.aquasys.daeau): the SDAGE entries, over the sdage table.
package fr.aquasys.daeau.catchment.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.catchment.model.SDAGE
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormSDAGEDao])
trait SDAGEDao {
  /** The entries still in force (no end date, or one still to come), the latest of each code. */
  def getAllLastActive: Seq[SDAGE]
}

class AnormSDAGEDao @Inject()(database: Database) extends SDAGEDao {
  override def getAllLastActive: Seq[SDAGE] = database.withConnection { implicit c =>
    SQL"""select distinct on (code) code, name, startdate, enddate from sdage
          where enddate is null or enddate > now()
          order by code, startdate desc nulls last""".as(
      (get[String]("code") ~ get[Option[String]]("name") ~ get[Option[DateTime]]("startdate") ~ get[Option[DateTime]]("enddate")).map {
        case code ~ name ~ start ~ end => SDAGE(code, name, start, end)
      }.*)
  }
}
