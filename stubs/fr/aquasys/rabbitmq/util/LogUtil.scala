// Stand-in for the maker's messaging library (fr.aquasys.rabbitmq): the service's log.
package fr.aquasys.rabbitmq.util

import javax.inject.Singleton
import play.api.Logger

@Singleton
class LogUtil {
  private val logger = Logger("application")

  def info(message: String): Unit = logger.info(message)

  def error(message: String): Unit = logger.error(message)
}
