// Stand-in for the maker's data library (fr.aquasys.daeau): turns a QualityFilter into SQL text that the
// analysis queries splice after `chroniques_analyses cha` (otherTables), after their join of
// qualitometres_points_operations qpo (joins) and after `where 1 = 1` (wheres). The callers splice text,
// so the values are written here: numbers from numeric values, text quoted with ' doubled.
package fr.aquasys.daeau.quality.utils

import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import org.joda.time.DateTime

object QualityFilterUtil {
  private def text(s: String): String = "'" + s.replace("'", "''") + "'"

  private def date(d: DateTime): String = text(d.toString("yyyy-MM-dd HH:mm:ss.SSS"))

  private def in(values: Seq[String]): String = if (values.isEmpty) "(null)" else values.mkString("(", ",", ")")

  /** Returns (wheres, joins, otherTables). */
  def getAnalysisFilters(filter: QualityFilter): (String, String, String) = {
    val wheres = Seq(
      filter.qualitometerIds.map(ids => s"cha.codequalitometre in ${in(ids.map(_.toString))}"),
      filter.parameterCodes.map(codes => s"cha.codeparametre in ${in(codes.map(text))}"),
      filter.analysisStartDate.map(d => s"cha.datedebutprelevement >= ${date(d)}"),
      filter.analysisEndDate.map(d => s"cha.datedebutprelevement <= ${date(d)}"),
      filter.analysisRank.map(rank => s"cha.codequalification <= ${text(rank)}"),
      // Operations made by a producer are left out for a producer's view.
      filter.isForProducer.filter(identity).map(_ => "qpo.codeproducteur is null")
      // isSandre adds nothing: the stored parameter codes are SANDRE codes already.
    ).flatten
    (wheres.map(" and " + _).mkString, "", "")
  }
}
