/*
 * Handles catchment requests that arrive as JSON messages and answers each one with a JSON string.
 * Each handler first validates the message with a Reads. On failure it logs the error and returns
 * an error object. Otherwise it checks the caller's rights before calling CatchmentDao. Rights
 * come from admin status, the CATCHMENT and CATCHMENT_ALL habilitations, and the per-user station
 * codes in UserStationDao; insert adds a code and delete removes one.
 */
package controllers

import fr.aquasys.daeau.catchment.domain.{CatchmentInput, CatchmentOutput}
import fr.aquasys.daeau.catchment.domain.CatchmentInput._
import fr.aquasys.daeau.catchment.itf.CatchmentDao
import fr.aquasys.daeau.user.itf.{UserDao, UserHabilitationDao, UserStationDao}
import fr.aquasys.daeau.user.model.UserStation
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.StationTypeUtil
import javax.inject.Inject
import play.api.libs.functional.syntax._
import play.api.libs.json._

class CatchmentController @Inject()
  (implicit logUtil : LogUtil,
   userDao: UserDao,
   userHabilitationDao: UserHabilitationDao,
   userStationDao: UserStationDao,
   catchmentDao: CatchmentDao) {

  /**
   * Only checks that user and module are present; getAll ignores the parsed values and uses its
   * own user parameter.
   */
  val readAll: Reads[(String, String)] = (
    (JsPath \ "user").read[String] and
    (JsPath \ "module").read[String]).tupled

  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[(String, String)](readAll).fold(
      error => {
        logUtil.error("Error validate Json to get all qualitometer :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      _ => {
        // Access tiers: an admin, or a CATCHMENT holder who also has CATCHMENT_ALL, gets every
        // catchment. A CATCHMENT holder without CATCHMENT_ALL gets only the catchments linked to
        // them. Anyone else gets an empty JSON array, not an error.
        if(userDao.isAdmin(user)) Json.toJson(catchmentDao.getAll).toString
        else if(userHabilitationDao.hasHabilitation(user, "CATCHMENT")) {
          if(userHabilitationDao.hasHabilitation(user, "CATCHMENT_ALL")) Json.toJson(catchmentDao.getAll).toString
          else {
            // Station codes are stored as strings and must parse as Int; toInt throws on any
            // non-numeric code.
            val ids = userStationDao.getCodes(user, StationTypeUtil.CATCHMENT).map(id => id.toInt)
            Json.toJson(catchmentDao.getSome(ids)).toString
          }
        }
        else Json.toJson(Seq.empty[CatchmentOutput]).toString
      }
    )
  }

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idRead).fold(
      error => {
        logUtil.error("Error validate Json to get catchment :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 500).toString
      },
      params => {
        val (id, _, _) = params
        // True when the caller has CATCHMENT_ALL or has a station link to this id, compared as a
        // string. It is computed even for admins, who skip the check below.
        val hasAccessStation: Boolean = userHabilitationDao.hasHabilitation(user, "CATCHMENT_ALL") ||
          userStationDao.hasAccess(user, StationTypeUtil.CATCHMENT, id.toString)

        // Non-admins need both CATCHMENT and station access. For example, a user with CATCHMENT
        // but without CATCHMENT_ALL, asking for id 12 with no link to 12, gets 403.
        if (!userDao.isAdmin(user) &&
          (!userHabilitationDao.hasHabilitation(user, "CATCHMENT")  || !hasAccessStation))
          Json.obj("error" -> 403).toString
        else Json.toJson(catchmentDao.getWithLink(id)).toString
      }
    )
  }

  def insert(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(catchmentRead).fold(
      error => {
        logUtil.error("Error validate Json to insert catchment :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 500).toString
      },
      params => {
        val (catchment, _, _) = params
        if (!userDao.isAdmin(user) &&
          !userHabilitationDao.hasHabilitation(user, "CATCHMENT"))
          Json.obj("error" -> 403).toString
        else {
          val (id, res) = catchmentDao.insert(catchment)
          // Callers without CATCHMENT_ALL, admins included, get a SINGLE link to the new id so the
          // station check in get, update and delete lets them reach it later.
          if(!userHabilitationDao.hasHabilitation(user, "CATCHMENT_ALL"))
            userStationDao.insert(UserStation(user, StationTypeUtil.CATCHMENT, id.toString, Some("SINGLE")))
          Json.obj("insert" -> res, "id" -> id).toString
        }
      }
    )
  }

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idAndCatchmentRead).fold(
      error => {
        logUtil.error("Error validate Json to update catchment :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 500).toString
      },
      params => {
        val (id, catchment, _, _) = params
        val hasAccessStation: Boolean = userHabilitationDao.hasHabilitation(user, "CATCHMENT_ALL") ||
          userStationDao.hasAccess(user, StationTypeUtil.CATCHMENT, id.toString)

        // Uses the same rule as get: admins pass, and others need CATCHMENT plus either
        // CATCHMENT_ALL or a link to the id.
        if (!userDao.isAdmin(user) &&
          (!userHabilitationDao.hasHabilitation(user, "CATCHMENT")  || !hasAccessStation))
          Json.obj("error" -> 403).toString
        else Json.obj("update" -> catchmentDao.update(id, catchment)).toString
      }
    )
  }

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(idRead).fold(
      error => {
        logUtil.error("Error validate Json to delete catchment :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 500).toString
      },
      params => {
        val (id, _, _) = params
        val hasAccessStation: Boolean = userHabilitationDao.hasHabilitation(user, "CATCHMENT_ALL") ||
          userStationDao.hasAccess(user, StationTypeUtil.CATCHMENT, id.toString)

        if (!userDao.isAdmin(user) &&
          (!userHabilitationDao.hasHabilitation(user, "CATCHMENT")  || !hasAccessStation))
          Json.obj("error" -> 403).toString
        else {
          val res = catchmentDao.delete(id)
          // Removes only the caller's own link to the deleted id, and runs whatever delete
          // returned.
          userStationDao.delete(user, StationTypeUtil.CATCHMENT, id.toString)
          Json.obj("delete" -> res).toString
        }
      }
    )
  }}
