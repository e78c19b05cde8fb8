// Stand-in for the maker's data library (fr.aquasys.daeau): the sum of the filtered analyses of each
// sampling, over chroniques_analyses.
package fr.aquasys.daeau.catchment.itf

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.catchment.model.CatchmentSumAnalysis
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.daeau.quality.utils.QualityFilterUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormCatchmentAnalysisDao])
trait CatchmentAnalysisDao {
  def getSumAnalysis(filter: QualityFilter): Seq[CatchmentSumAnalysis]
}

class AnormCatchmentAnalysisDao @Inject()(database: Database) extends CatchmentAnalysisDao {
  override def getSumAnalysis(filter: QualityFilter): Seq[CatchmentSumAnalysis] = database.withConnection { implicit c =>
    val (wheres, joins, otherTables) = QualityFilterUtil.getAnalysisFilters(filter)
    SQL"""select cha.codequalitometre, cha.codeoperation, min(cha.datedebutprelevement) as sampledate, sum(cha.resultat) as result
          from chroniques_analyses cha #$otherTables left join qualitometres_points_operations qpo on qpo.codequalitometre = cha.codequalitometre and cha.codeoperation = qpo.codeoperation #$joins
          where 1 = 1 #$wheres
          group by cha.codequalitometre, cha.codeoperation
          order by cha.codequalitometre, sampledate""".as(
      (get[Int]("codequalitometre") ~ get[Int]("codeoperation") ~ get[Option[DateTime]]("sampledate") ~ get[Option[Double]]("result")).map {
        case qualitometer ~ operation ~ date ~ result => CatchmentSumAnalysis(operation, qualitometer, date, result)
      }.*)
  }
}
