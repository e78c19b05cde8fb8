/*
 * Counts analysis chronicle rows per parameter group in one SQL query. The caller's quality filter
 * is turned into extra tables, joins and where-clauses, and these are spliced into the query text.
 */
package dao.anorm

import javax.inject.Inject

import anorm._
import dao.itf.AnalysisDao
import domain.output.CountGroupParameter
import play.api.db.Database
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.daeau.quality.utils.QualityFilterUtil

class AnormAnalysisDao @Inject() (implicit database: Database) extends AnalysisDao {

  override def getCountGroupParameters(filters: QualityFilter) : Seq[CountGroupParameter] = {
    database.withConnection { implicit c =>
      // The three fragments are inserted with #$, which pastes them as raw SQL text rather than
      // binding them as parameters. Each must already be valid SQL for its position in the query.
      val (wheres, joins, otherTables) = QualityFilterUtil.getAnalysisFilters(filters)

      // Each parameter's group link can name up to five usage groups, so one analysis row is
      // counted once for each group it matches. Rows with no matching group are counted together
      // under a null codegroupe. The condition 1 = 1 keeps the where-clause valid when wheres is
      // empty.
      SQL"""
            select g.codegroupe, count(*) as nb
            from chroniques_analyses cha #$otherTables left join qualitometres_points_operations qpo on qpo.codequalitometre = cha.codequalitometre and cha.codeoperation = qpo.codeoperation #$joins
                     left join analyses_parametres_groupes l on l.codeparamete = cha.codeparametre
                     left join analyses_groupes g on l.codeusagegroupe = g.codegroupe or l.codeusagegroupe2 = g.codegroupe or
                                                     l.codeusagegroupe3 = g.codegroupe or l.codeusagegroupe4 = g.codegroupe or
                                                     l.codeusagegroupe5 = g.codegroupe
            where 1 = 1 #$wheres
            group by g.codegroupe
        """.as(CountGroupParameter.parser.*)
    }
  }
}
