// Stand-in for the maker's data library (fr.aquasys.daeau): a user's trend settings (periods are years).
package fr.aquasys.daeau.catchment.model

case class CatchmentParam(startPeriod: Option[String] = None, endPeriod: Option[String] = None,
                          pesticides: Seq[String] = Nil, listSumPesticides: Seq[String] = Nil,
                          excludeProducers: Boolean = false)
