// Stand-in for the maker's messaging library (fr.aquasys.rabbitmq): per-route options (unused here).
package fr.aquasys.rabbitmq.api

case class AquaparcOptions()
