/*
 * Reads text settings from the parametres table by identifiant, using one borrowed connection per
 * query; the list getters split the values of fixed keys on commas, and a missing row is read as
 * empty.
 */
package dao.anorm

import javax.inject.Inject

import anorm.SqlParser._
import dao.itf.AppParameterDao
import play.api.db.Database
import anorm._

class AnormAppParameterDao @Inject() (implicit database: Database) extends AppParameterDao {

  /**
   * Gives None when no row holds this key.
   */
  override def get(key: String): Option[String] ={
    // singleOpt fails if several rows share the key, so each identifiant must be unique.
    database.withConnection { implicit c =>
      SQL"""
                select valeur
                from parametres
                where identifiant=$key
            """.as(scalar[String].singleOpt)
    }
  }

  override def getPesticides(): Seq[String] = {
    val pesticides = database.withConnection { implicit c =>
      SQL"""
                select valeur
                from parametres
                where identifiant='CATCHMENT_PESTICIDES'
            """.as(scalar[String].singleOpt)
    }.getOrElse("")

    // A missing or empty setting gives an empty Seq. Entries are split on commas and not trimmed.
    if (pesticides.nonEmpty) pesticides.split(",") else Seq()
  }

  override def getExcludeProducer(): Seq[Double] = {
    val producers = database.withConnection { implicit c =>
      SQL"""
                select valeur
                from parametres
                where identifiant='CATCHMENT_PRODUCERS_EXCLUDED'
            """.as(scalar[String].singleOpt)
    }.getOrElse("")

    if (producers.nonEmpty) {
      // A non-numeric entry throws NumberFormatException. For example, "12,7.5" gives Seq(12.0,
      // 7.5), and split drops trailing empty entries, so "12," gives Seq(12.0).
      producers.split(",").map(_.toDouble)
    } else {
      Seq()
    }
  }

}
