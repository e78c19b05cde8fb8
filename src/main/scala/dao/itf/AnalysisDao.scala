/*
 * Declares the lookup that counts parameter groups under a quality filter; Guice uses the
 * Anorm-backed class unless bound otherwise.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.anorm.AnormAnalysisDao
import domain.output.CountGroupParameter
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter

@ImplementedBy(value = classOf[AnormAnalysisDao])
trait AnalysisDao {

  def getCountGroupParameters(filters: QualityFilter): Seq[CountGroupParameter]

}
