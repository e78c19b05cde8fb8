// Stand-in for the maker's data library (fr.aquasys.daeau): an analysis reduced to its id, date and result.
package fr.aquasys.daeau.quality.model

import org.joda.time.DateTime

case class AnalysisUltraLight(id: Int, sampleDate: Option[DateTime], result: Option[Double])
