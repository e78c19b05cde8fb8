/*
 * Computes water-quality trends for catchments when a job message arrives. It reads catchment ids
 * from the job's JSON parameters and maps their points to qualitometers. For each qualitometer it
 * fetches nitrate and pesticide-sum analyses over the user's configured years, sends each series
 * to IAEau through getHype, and stores the returned data as trends. Existing hype records for
 * those qualitometers and that period are deleted once, before any new trends are created.
 * Progress and errors go to the job log under the job execution id.
 */
package controllers

import javax.inject.{Inject, Singleton}

import dao.iaeau.IAEauDao
import dao.itf.TrendDao
import domain.iaeau.HypeData
import domain.input.JobTendancesParam
import fr.aquasys.daeau.catchment.itf.{CatchmentAnalysisDao, CatchmentDao, CatchmentPointDao}
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.quality.QualityDao
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.daeau.quality.itf.QualitometerDao
import fr.aquasys.rabbitmq.api.Model
import fr.aquasys.rabbitmq.api.constant.CatchmentRouting
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.JobLogUtil
import org.joda.time.DateTime
import play.api.libs.json.{Json, Reads}
import play.api.libs.ws.WSClient

@Singleton
class CatchmentTrendController @Inject()(implicit ws: WSClient,
                                         jobLogUtil: JobLogUtil,
                                         logUtil: LogUtil,
                                         catchmentDao: CatchmentDao,
                                         catchmentPointDao: CatchmentPointDao,
                                         qualitometerDao: QualitometerDao,
                                         catchmentAnalysisDao: CatchmentAnalysisDao,
                                         trendDao: TrendDao,
                                         iaEauDao: IAEauDao,
                                         qualityDao: QualityDao) extends Model {
  /**
   * Routing key this consumer answers to; execute computes trends only for this same key.
   */
  override def getRoutingKey(): String = CatchmentRouting.CATCHMENT_TREND

  override def execute(routingKey: String, message: JobInput): Unit = {
    routingKey match {
      case CatchmentRouting.CATCHMENT_TREND => calculateTendances(message)
      // Any other key is only written to the general log, with no job log entry.
      case key: String => logUtil.info("Bad routing key => " + key)
    }
  }

  /**
   * Each parameter string is parsed as JSON into A. Invalid entries are logged and skipped, and
   * valid ones are prepended, so the result runs in reverse input order. Json.parse itself throws
   * on malformed text instead of logging. With no parameters, an error is logged and Nil returned.
   */
  def getParameters[A](jobInput: JobInput, jobExecutionId: Long)(implicit rds: Reads[A]): Seq[A] = {
    if (jobInput.parameters.nonEmpty && jobInput.parameters.get.nonEmpty) {
      jobInput.parameters.get.foldLeft(Seq.empty[A])((acc, p) => Json.parse(p).validate[A].fold(
        error => {
          jobLogUtil.log(jobExecutionId, JobState.ERROR, "Error validate Json : parameters, " + error, "")
          acc
        },
        value => value +: acc
      ))
    } else {
      jobLogUtil.log(jobExecutionId, JobState.ERROR, "Error validate Json : parameters", "")
      Nil
    }
  }

  def calculateTendances(jobInput: JobInput): Unit = {
    // A missing user becomes an empty string, which is still passed to getCatchmentParam and
    // getHype.
    val user = jobInput.user.getOrElse("")
    val jobExecutionId = jobInput.jobExecutionId

    jobLogUtil.log(jobExecutionId, JobState.INFO, "Start calcul", "")

    val jobParameters = getParameters[JobTendancesParam](jobInput, jobExecutionId)
    val param = catchmentDao.getCatchmentParam(user)

    // Only the head is used, which because of the reversal is the last valid parameter in the
    // input.
    val catchmentIds = if (jobParameters.nonEmpty)
      jobParameters.head.catchments else Nil

    val catchmentPoints = catchmentPointDao.getQualitometerPoint(catchmentIds)
    val qualitometers = catchmentPoints
      .map(p => qualitometerDao.get(p.code.split("/")(0))).filter(_.nonEmpty).map(_.get)
    // Made distinct so a qualitometer shared by several points is deleted and processed once.
    val qualitoIds = qualitometers.map(_.id).distinct

    // Periods are whole years: startPeriod "2010" gives midnight on 1 January 2010, and endPeriod
    // "2020" gives midnight on 31 December 2020. A non-numeric value makes toInt throw.
    val startDate = if (param.startPeriod.nonEmpty) Some(new DateTime(param.startPeriod.get.toInt, 1, 1, 0, 0, 0, 0)) else None
    val endDate =  if (param.endPeriod.nonEmpty) Some(new DateTime(param.endPeriod.get.toInt, 12, 31, 0, 0, 0, 0)) else None

    // An empty sum list falls back to the general pesticides list.
    val listSumPesticides = if (param.listSumPesticides.nonEmpty) param.listSumPesticides else param.pesticides
    val nitratesParameters = Seq("1340")

    // Deleting first lets the trends created below replace earlier ones for the same period.
    if(qualitoIds.nonEmpty)
      trendDao.deleteHype(qualitoIds, startDate, endDate)
    else
      jobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No quality station found", "")

    qualitoIds.foreach(id => {
      // find always succeeds because every id was taken from qualitometers.
      val qualitometer = qualitometers.find(_.id == id).get

      val filtersNitrates = new QualityFilter(analysisStartDate = startDate, analysisEndDate = endDate,
        isForProducer = Some(param.excludeProducers), parameterCodes = Some(nitratesParameters), analysisRank = Some("3"),
        isSandre = Some(true), qualitometerIds = Some(Seq(id.toInt)))
      // Analyses lacking a date or result are dropped, since HypeData is built from both with get.
      val nitratesAnalysis = qualityDao.getAnalysisUltraLight(filtersNitrates)
        .filter(a => a.sampleDate.nonEmpty && a.result.nonEmpty)
      val formattedNitratesAnalysis = nitratesAnalysis
        .map(a => new HypeData(qualitometer.code, qualitometer.stationType, 0, a.id, a.sampleDate.get, a.result.get, 0, 1))

      val filtersSumPesticides = new QualityFilter(analysisStartDate = startDate, analysisEndDate = endDate,
        isForProducer = Some(param.excludeProducers), parameterCodes = Some(listSumPesticides), analysisRank = Some("3"),
        isSandre = Some(true), qualitometerIds = Some(Seq(id.toInt)))
      // Same filters as nitrates apart from the parameter codes, but read through getSumAnalysis.
      val sumPesticidesAnalysis = catchmentAnalysisDao.getSumAnalysis(filtersSumPesticides)
        .filter(a => a.sampleDate.nonEmpty && a.result.nonEmpty)
      val formattedSumPesticidesAnalysis = sumPesticidesAnalysis
        .map(a => new HypeData(qualitometer.code, qualitometer.stationType, 0, a.id, a.sampleDate.get, a.result.get, 0, 1))

      jobLogUtil.log(jobExecutionId, JobState.INFO, "Call IAEau", qualitometer.code)
      val nitratesHype = iaEauDao.getHype(user, id, formattedNitratesAnalysis)
      val sumPesticidesHype =  iaEauDao.getHype(user, id, formattedSumPesticidesAnalysis)

      // The total counts trends from both series and is logged per station.
      val nbTrend = trendDao.createFromHype(nitratesHype, nitratesParameters, startDate, endDate) +
          trendDao.createFromHype(sumPesticidesHype, listSumPesticides, startDate, endDate)
      jobLogUtil.log(jobExecutionId, JobState.INFO, s"Create $nbTrend trend", qualitometer.code)
    })

    // SUCCESS is logged even after NOTHING_TO_DO, when no station was found.
    jobLogUtil.log(jobExecutionId, JobState.SUCCESS, "End calcul", "")
  }
}
