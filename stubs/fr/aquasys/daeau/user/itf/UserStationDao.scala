// Stand-in for the maker's data library (fr.aquasys.daeau): the users' station links, over user_stations.
package fr.aquasys.daeau.user.itf

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.user.model.UserStation
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormUserStationDao])
trait UserStationDao {
  def getCodes(login: String, stationType: String): Seq[String]
  def hasAccess(login: String, stationType: String, code: String): Boolean
  def insert(userStation: UserStation): Int
  def delete(login: String, stationType: String, code: String): Int
}

class AnormUserStationDao @Inject()(database: Database) extends UserStationDao {
  override def getCodes(login: String, stationType: String): Seq[String] = database.withConnection { implicit c =>
    SQL"select code from user_stations where login = $login and stationtype = $stationType".as(scalar[String].*)
  }

  override def hasAccess(login: String, stationType: String, code: String): Boolean = database.withConnection { implicit c =>
    SQL"""select count(*) from user_stations
          where login = $login and stationtype = $stationType and code = $code""".as(scalar[Long].single) > 0
  }

  override def insert(userStation: UserStation): Int = database.withConnection { implicit c =>
    SQL"""insert into user_stations(login, stationtype, code, accesstype)
          values (${userStation.login}, ${userStation.stationType}, ${userStation.code}, ${userStation.accessType})""".executeUpdate()
  }

  override def delete(login: String, stationType: String, code: String): Int = database.withConnection { implicit c =>
    SQL"delete from user_stations where login = $login and stationtype = $stationType and code = $code".executeUpdate()
  }
}
