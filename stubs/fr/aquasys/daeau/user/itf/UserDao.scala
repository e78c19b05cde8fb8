// Stand-in for the maker's data library (fr.aquasys.daeau): the users, over the users table.
package fr.aquasys.daeau.user.itf

import anorm.SqlParser.scalar
import anorm._
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormUserDao])
trait UserDao {
  def isAdmin(login: String): Boolean
}

class AnormUserDao @Inject()(database: Database) extends UserDao {
  override def isAdmin(login: String): Boolean = database.withConnection { implicit c =>
    SQL"select admin from users where login = $login".as(scalar[Boolean].singleOpt).getOrElse(false)
  }
}
