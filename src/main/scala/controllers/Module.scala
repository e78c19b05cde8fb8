/*
 * Guice bindings that build each of the four listed controllers once, when the injector starts,
 * instead of on first use.
 */
package controllers

import com.google.inject.AbstractModule

class Module extends AbstractModule {
  override def configure(): Unit = {
    bind(classOf[CatchmentModuleController]).asEagerSingleton()
    bind(classOf[CatchmentTrendController]).asEagerSingleton()
    bind(classOf[PerimetersModuleController]).asEagerSingleton()
    bind(classOf[PingController]).asEagerSingleton()
  }
}
