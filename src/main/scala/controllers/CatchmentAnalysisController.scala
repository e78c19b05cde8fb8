/*
 * Validates each incoming JSON message as a QualityFilter and answers with a JSON string built
 * from DAO results. On validation failure, both handlers log the errors and return a small error
 * object instead of throwing. get reads summed catchment analyses, and getCountGroupParameters
 * reads grouped parameter counts.
 */
package controllers

import javax.inject.Inject

import dao.itf.AnalysisDao
import fr.aquasys.daeau.catchment.itf.CatchmentAnalysisDao
import fr.aquasys.daeau.catchment.model.CatchmentSumAnalysis
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.StringUtil
import play.api.libs.json.{JsError, JsValue, Json}

class CatchmentAnalysisController @Inject() (implicit logUtil: LogUtil, catchmentAnalysisDao: CatchmentAnalysisDao, analysisDao : AnalysisDao) {

  def get(message : JsValue, headers : Map[String, Any], module: String, user: String): String = {

    message.validate[QualityFilter].fold(
      errors => {
        logUtil.error("Error validate Json to get search parameters :\n" + JsError.toJson(errors).toString())
        // Callers must detect failure from the body, since the return type stays a plain String
        // either way.
        Json.obj("error" -> 400).toString()
      },
      criterias => {
        // lightMode is optional, so both None and Some(false) take the full-serialization branch.
        if(criterias.lightMode.contains(true)){
          "[" + catchmentAnalysisDao.getSumAnalysis(criterias).map((a : CatchmentSumAnalysis) => StringUtil.stringify(a.toLight)).mkString(",") + "]"
        }else{
          // Full objects are serialized through an implicit Writes, unlike the light branch, which
          // assembles the array by hand.
          Json.toJson(catchmentAnalysisDao.getSumAnalysis(criterias)).toString()
        }
      })
  }

  def getCountGroupParameters(message : JsValue, headers : Map[String, Any], module: String, user: String): String = {

    message.validate[QualityFilter].fold(
      errors => {
        logUtil.error("Error validate Json to count group parameters:\n" + JsError.toJson(errors).toString())
        Json.obj("error" -> 400).toString()
      },
      criterias => Json.toJson(analysisDao.getCountGroupParameters(criterias)).toString())
  }
}
