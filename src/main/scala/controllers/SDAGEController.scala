/*
 * Returns every last active SDAGE entry from sdageDao as a JSON string.
 */
package controllers

import fr.aquasys.daeau.catchment.itf.SDAGEDao
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.Inject
import play.api.libs.json.{JsValue, Json}

class SDAGEController @Inject()(implicit logUtil: LogUtil,
                                sdageDao: SDAGEDao) {

  /**
   * The message, headers, module and user arguments are not read, so every caller gets the same
   * list.
   */
  def getAllLastActive(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    Json.toJson(sdageDao.getAllLastActive).toString()
  }

}
