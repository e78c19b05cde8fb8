/*
 * Answers a request for catchment points with a JSON string filtered by the rights of the user
 * passed as a parameter. The message must carry "user" and "module" strings, but their values are
 * not used. Admins, and users holding both CATCHMENT and CATCHMENT_ALL, get every point. Holders
 * of CATCHMENT alone get the points linked to them. Anyone else gets an empty array.
 */
package controllers

import fr.aquasys.daeau.catchment.itf.CatchmentPointDao
import fr.aquasys.daeau.catchment.model.CatchmentPoint
import fr.aquasys.daeau.user.itf.{UserDao, UserHabilitationDao, UserStationDao}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import play.api.libs.functional.syntax._
import play.api.libs.json._

class CatchmentPointController @Inject()(implicit logUtil: LogUtil,
                                         userDao: UserDao,
                                         userHabilitationDao: UserHabilitationDao,
                                         userStationDao: UserStationDao,
                                         catchmentPointDao: CatchmentPointDao) {

  val readAll: Reads[(String, String)] = (
    (JsPath \ "user").read[String] and
    (JsPath \ "module").read[String]
  ).tupled

  /**
   * Always returns a string: a JSON array of points, or {"error":400} when the message is missing
   * "user" or "module".
   */
  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, String)](readAll).fold(
      error => {
        logUtil.error("Error validate Json to get all qualitometer :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      _ => {
        if (userDao.isAdmin(user)) {
          Json.toJson(catchmentPointDao.getAll).toString
        } else {
          if (userHabilitationDao.hasHabilitation(user, "CATCHMENT")) {
            if (userHabilitationDao.hasHabilitation(user, "CATCHMENT_ALL"))
              Json.toJson(catchmentPointDao.getAll).toString
            else {
              // Linked station codes become integer ids; a code that is not a number makes toInt
              // throw, so the request gets no answer string.
              val ids = userStationDao.getCodes(user, StationTypeUtil.CATCHMENT).map(_.toInt)
              Json.toJson(catchmentPointDao.getSome(ids)).toString
            }
          }
          else
            // Having CATCHMENT_ALL without CATCHMENT still lands here, giving "[]".
            Json.toJson(Seq.empty[CatchmentPoint]).toString
        }
      }
    )
  }
}
