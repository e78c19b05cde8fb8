// Stand-in for the maker's data library (fr.aquasys.daeau): the users' habilitations (CATCHMENT, CATCHMENT_ALL...).
package fr.aquasys.daeau.user.itf

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormUserHabilitationDao])
trait UserHabilitationDao {
  def hasHabilitation(login: String, code: String): Boolean
}

class AnormUserHabilitationDao @Inject()(database: Database) extends UserHabilitationDao {
  override def hasHabilitation(login: String, code: String): Boolean = database.withConnection { implicit c =>
    SQL"select count(*) from user_habilitations where login = $login and code = $code".as(scalar[Long].single) > 0
  }
}
