// Stand-in for the maker's messaging library (fr.aquasys.rabbitmq): the exchanges that the endpoints use.
package fr.aquasys.rabbitmq.api

object RoutingStore {
  val RPC_EXCHANGE = "rpc-exchange"
  val JOB_EXCHANGE = "job-exchange"
}
