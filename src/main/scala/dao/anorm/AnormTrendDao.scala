/*
 * Stores and removes HYPE trend results in aep_captages_tendances. createFromHype inserts one row
 * per result in a single transaction. The table is locked for that transaction, and each id is
 * taken as the current maximum plus one. deleteHype removes the rows for an exact start and end
 * period, optionally limited to given qualitometers.
 */
package dao.anorm

import javax.inject.Inject

import anorm.SqlParser.scalar
import anorm._
import dao.itf.TrendDao
import domain.iaeau.HypeResult
import org.joda.time.DateTime
import play.api.db.Database

class AnormTrendDao @Inject() (implicit database: Database) extends TrendDao {
  /**
   * Returns the sum of the per-row insert counts, so normally the number of results written. An
   * empty result list inserts nothing and returns 0.
   */
  override def createFromHype(hypeResults: Seq[HypeResult], listParameters: Seq[String], startDate: Option[DateTime], endDate: Option[DateTime]): Int = {
    database.withTransaction { implicit c =>
      // Held until commit, so a concurrent batch waits instead of reading the same max id.
      SQL"LOCK TABLE aep_captages_tendances IN SHARE ROW EXCLUSIVE MODE".execute()
      // Codes are sorted as numbers, so Seq("12", "3") becomes "3,12" where a text sort would give
      // "12,3". A non-numeric code throws, and the transaction then rolls back.
      val parameters = listParameters.sortBy(_.toInt).mkString(",")
      // One calculation timestamp is shared by every row in the batch.
      val calculsDate = DateTime.now().toDate

      hypeResults.map(hypeResult => {
        // next free id of the table
        val id = SQL"SELECT coalesce(max(id), 0) + 1 FROM aep_captages_tendances".as(scalar[Long].single)

        SQL"""
                INSERT INTO aep_captages_tendances(
                    id,
                    codequalitometre,
                    typestatistique,
                    parametres,
                    datecalcul,
                    datedebut,
                    datefin,
                    resultat1,
                    coefficient1,
                    daterupture,
                    resultat2,
                    coefficient2
                ) VALUES (
                    ${id},
                    ${hypeResult.qualitometerId},
                    ${hypeResult.statisticsType},
                    ${parameters},
                    ${calculsDate},
                    ${startDate.map(s => s.toDate)},
                    ${endDate.map(s => s.toDate)},
                    ${hypeResult.result1},
                    ${hypeResult.coefficient1},
                    ${hypeResult.breakDate.map(s => s.toDate)},
                    ${hypeResult.result2},
                    ${hypeResult.coefficient2}
                )
            """.executeUpdate()
      }).sum
    }
  }

  override def deleteHype(qualitoIds: Seq[Double], startDate: Option[DateTime], endDate: Option[DateTime]): Int = {
    database.withConnection { implicit c =>
      // Ids are truncated to integers, for example 1234.0 becomes 1234. With an empty list no
      // qualitometer condition is added, and every row for the period is deleted.
      val testQualito = if (qualitoIds.nonEmpty) "and codequalitometre in ("+qualitoIds.map(_.toInt).mkString(",")+")" else ""

      // "is not distinct from" treats nulls as equal, so a None date matches only rows whose date
      // column is null.
      SQL"""
            delete from aep_captages_tendances
            where datedebut is not distinct from ${startDate.map(s => s.toDate)}
              and datefin is not distinct from ${endDate.map(s => s.toDate)}
              #$testQualito""".executeUpdate()
    }
  }

}
