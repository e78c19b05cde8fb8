// Stand-in for the maker's data library (fr.aquasys.daeau): the analyses, over chroniques_analyses.
package fr.aquasys.daeau.quality

import anorm.SqlParser.get
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.daeau.quality.model.AnalysisUltraLight
import fr.aquasys.daeau.quality.utils.QualityFilterUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormQualityDao])
trait QualityDao {
  def getAnalysisUltraLight(filter: QualityFilter): Seq[AnalysisUltraLight]
}

class AnormQualityDao @Inject()(database: Database) extends QualityDao {
  override def getAnalysisUltraLight(filter: QualityFilter): Seq[AnalysisUltraLight] = database.withConnection { implicit c =>
    val (wheres, joins, otherTables) = QualityFilterUtil.getAnalysisFilters(filter)
    SQL"""select cha.numanalyse, cha.datedebutprelevement, cha.resultat
          from chroniques_analyses cha #$otherTables left join qualitometres_points_operations qpo on qpo.codequalitometre = cha.codequalitometre and cha.codeoperation = qpo.codeoperation #$joins
          where 1 = 1 #$wheres
          order by cha.datedebutprelevement""".as(
      (get[Int]("numanalyse") ~ get[Option[DateTime]]("datedebutprelevement") ~ get[Option[Double]]("resultat")).map {
        case id ~ date ~ result => AnalysisUltraLight(id, date, result)
      }.*)
  }
}
