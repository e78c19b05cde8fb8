// Stand-in for the maker's messaging library (fr.aquasys.rabbitmq): the catchment queue and routing keys.
package fr.aquasys.rabbitmq.api.constant

object CatchmentRouting {
  val CATCHMENT_RPC = "catchment-rpc"

  val CATCHMENT_ALL_READ = "catchment.all.read"
  val CATCHMENT_READ = "catchment.read"
  val CATCHMENT_INSERT = "catchment.insert"
  val CATCHMENT_UPDATE = "catchment.update"
  val CATCHMENT_DELETE = "catchment.delete"
  val CATCHMENT_POINT_ALL_READ = "catchment.point.all.read"
  val CATCHMENT_SUM_ANALYSIS_READ = "catchment.sum.analysis.read"
  val CATCHMENT_GROUP_PARAMETER_COUNT = "catchment.group.parameter.count"
  val CATCHMENT_SDAGE_ACTIVE_ALL_READ = "catchment.sdage.active.all.read"
  val CATCHMENT_PING = "catchment.ping"
  val CATCHMENT_TREND = "catchment.trend"
}
