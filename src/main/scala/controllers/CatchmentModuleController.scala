/*
 * Exposes catchment, catchment point, catchment analysis and SDAGE operations as message handlers.
 * initRPC2 gives the RPC2 base the Play configuration, the CATCHMENT_RPC queue name, the shared
 * RPC exchange and a table that binds each routing key to a handler method on an injected
 * controller. Each handler takes the JSON message, a map and two strings, and returns a String.
 * Routes differ only in handler, key and validating Reads class, and every entry leaves
 * AquaparcOptions as None.
 */
package controllers

import fr.aquasys.daeau.catchment.domain.CatchmentInput.{catchmentRead, idAndCatchmentRead, idRead}
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import fr.aquasys.rabbitmq.api.constant.CatchmentRouting._
import javax.inject.{Inject, Singleton}
import play.api.Configuration
import play.api.libs.json.JsValue

/**
 * The whole constructor list is implicit, so the injected controllers and configuration are also
 * implicit values inside the class. Both analysis routes use QualityFilter's class, the single
 * read and the delete routes share idRead, and the SDAGE route passes None instead of a Reads
 * class.
 */
@Singleton
class CatchmentModuleController @Inject()(implicit catchmentController: CatchmentController,
                                          catchmentPointController: CatchmentPointController,
                                          catchmentAnalysisController: CatchmentAnalysisController,
                                          sdageController: SDAGEController,
                                          configuration: Configuration)
    extends RPC2 {

  /**
   * Returns configuration, queue name, exchange and routes. Each route pairs a handler with its
   * routing key; the third element is the class of the Reads the handler validates with, or None
   * when the message is not read.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) =
    (
      configuration,
      CATCHMENT_RPC,
      RoutingStore.RPC_EXCHANGE,
      Seq(
        (catchmentController.getAll, CATCHMENT_ALL_READ, Some(catchmentController.readAll.getClass), None),
        (catchmentController.get, CATCHMENT_READ, Some(idRead.getClass), None),
        (catchmentController.insert, CATCHMENT_INSERT, Some(catchmentRead.getClass), None),
        (catchmentController.update, CATCHMENT_UPDATE, Some(idAndCatchmentRead.getClass), None),
        (catchmentController.delete, CATCHMENT_DELETE, Some(idRead.getClass), None),
        (catchmentPointController.getAll, CATCHMENT_POINT_ALL_READ, Some(catchmentPointController.readAll.getClass), None),
        (catchmentAnalysisController.get, CATCHMENT_SUM_ANALYSIS_READ, Some(QualityFilter.getClass), None),
        (catchmentAnalysisController.getCountGroupParameters, CATCHMENT_GROUP_PARAMETER_COUNT, Some(QualityFilter.getClass), None),
        (sdageController.getAllLastActive, CATCHMENT_SDAGE_ACTIVE_ALL_READ, None, None)
      )
    )
}
