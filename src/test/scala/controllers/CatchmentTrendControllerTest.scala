/*
 * Runs the catchment trend job end to end: each test seeds catchments, stations, user parameters
 * and analyses, calls the controller's execute with a job input, then reads back what it wrote to
 * aep_captages_tendances and job_logs. The IA-Eau server on port 9100 is started before any run
 * through the companion object's lazy value. The tests cover the stored statistics, replacement of
 * earlier trends, runs without a period, parameter validation and id allocation while another
 * transaction inserts.
 */
package controllers

import dao.itf.TrendDao
import domain.iaeau.HypeResult
import fr.aquasys.rabbitmq.api.constant.CatchmentRouting
import fr.aquasys.rabbitmq.domain.JobInput
import org.junit.Assert._
import org.junit.{Before, Test}
import support.TestApp

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

object CatchmentTrendControllerTest {
  // the IA-Eau stand-in, where the settings point (iaeau.url)
  lazy val iaEau = scala.util.Try(iaeau.IAEauServer.start(9100)) // or the one started by hand
}

class CatchmentTrendControllerTest {
  private lazy val trends = TestApp.instance[CatchmentTrendController]

  @Before def setUp(): Unit = {
    // Touching the lazy value is what starts the server.
    CatchmentTrendControllerTest.iaEau
    // twelve samplings, in March and September from 2010: nitrates rise, the pesticide sum steps up in 2013
    val analyses = (0 to 11).map { i =>
      val date = s"${2010 + i / 2}-${if (i % 2 == 0) "03" else "09"}-01"
      // Four rows per sampling: code 1340 at 20 + i, so 20 to 31; code 1100 at 0.25 for i below 6
      // and 1.0 after; code 1101 fixed at 0.25; code 9999 fixed at 5. Codes 1100 and 1101 sum to
      // 0.5, then 1.25.
      s"(1, $i, 1, '1340', ${20 + i}, '$date', 1), (1, $i, 2, '1100', ${if (i < 6) 0.25 else 1.0}, '$date', 1), " +
        s"(1, $i, 3, '1101', 0.25, '$date', 1), (1, $i, 4, '9999', 5, '$date', 1)"
    }.mkString(", ")
    // The extra row with index 99 lies before the user's period with an outlying value, so results
    // that match the assertions show it was left out.
    TestApp.exec(
      "truncate job_logs, catchments, catchment_points, qualitometres, catchment_user_params, chroniques_analyses, qualitometres_points_operations, aep_captages_tendances",
      "insert into catchments(id, code) values (1, 'C1'), (2, 'C2')",
      "insert into catchment_points values (1, 'Q1/P1', 'quality', true), (1, 'Q1/P2', 'quality', false), (2, 'B2/P1', 'piezometry', true)",
      "insert into qualitometres values (1, 'Q1', 'quality')",
      "insert into catchment_user_params values ('jdoe', '2010', '2020', '1100,1101', null, false)",
      s"insert into chroniques_analyses values $analyses, (1, 99, 1, '1340', 1000, '2009-03-01', 1)")
  }

  /**
   * Returns (state, message) pairs in insertion order; the connection is closed even when the
   * query fails.
   */
  private def logs: Seq[(String, String)] = {
    val rs = TestApp.instance[play.api.db.Database].getConnection()
    try {
      val r = rs.createStatement().executeQuery("select state, message from job_logs order by id")
      Iterator.continually(r).takeWhile(_.next()).map(r => (r.getString(1), r.getString(2))).toSeq
    } finally rs.close()
  }

  /**
   * Runs as job 7 for the user whose period and parameter codes the fixture stores; parameters is
   * the list of raw JSON strings.
   */
  private def run(parameters: Option[Seq[String]]): Unit =
    trends.execute(CatchmentRouting.CATCHMENT_TREND, JobInput(7, Some("jdoe"), parameters))

  /**
   * The condition is spliced into the SQL as is; count("true") counts every row.
   */
  private def count(where: String): Int = {
    val c = TestApp.instance[play.api.db.Database].getConnection()
    try { val r = c.createStatement().executeQuery(s"select count(*) from aep_captages_tendances where $where"); r.next(); r.getInt(1) }
    finally c.close()
  }

  @Test def storesTheTrendsComputedForTheCatchmentStations(): Unit = {
    // Id 1 covers the same station and period the job computes, id 2 a different start.
    TestApp.exec("insert into aep_captages_tendances(id, codequalitometre, datedebut, datefin) values (1, 1, '2010-01-01', '2020-12-31'), (2, 1, '2011-01-01', '2020-12-31')")
    // With twelve strictly rising values every one of the 12 × 11 / 2 = 66 pairs increases, so S
    // is 66.
    run(Some(Seq("""{"catchments":[1]}""")))
    // Mann-Kendall S of twelve rising nitrate values
    assertEquals(1, count("parametres = '1340' and typestatistique = 1 and resultat1 = 66 and coefficient1 > 1.9 and coefficient1 < 2.1"))
    // the pesticide sum steps from 0.5 to 1.25: a break after September 2012
    assertEquals(1, count("parametres = '1100,1101' and typestatistique = 2 and resultat1 = 0.5 and resultat2 = 1.25 and daterupture = '2012-09-01'"))
    // The rows carrying the job's period are the ones created by this run, and their number must
    // match the count in the log.
    val created = count("datedebut = '2010-01-01' and datefin = '2020-12-31 00:00'")
    assertEquals(Seq(("INFO", "Start calcul"), ("INFO", "Call IAEau"), ("INFO", s"Create $created trend"), ("SUCCESS", "End calcul")), logs)
    // the earlier trend of the same station and period is replaced, another period's stays
    assertEquals(created + 1, count("true"))
    // Old id 1 is gone while id 2 remains, hence created + 1 rows in all.
    assertEquals(1, count("id = 2"))
  }

  /**
   * A user without stored parameters runs with no period: the old periodless row of station 1 is
   * removed and the new rows have null start and end.
   */
  @Test def replacesTheTrendsOfAUserWithoutPeriod(): Unit = {
    TestApp.exec("insert into aep_captages_tendances(id, codequalitometre, typestatistique) values (1, 1, 9)")
    trends.execute(CatchmentRouting.CATCHMENT_TREND, JobInput(7, Some("nobody"), Some(Seq("""{"catchments":[1]}"""))))
    assertEquals((0, true), (count("typestatistique = 9"), count("datedebut is null and datefin is null") > 0))
  }

  /**
   * Another connection holds an uncommitted row with id 1 while the batch runs on a second thread;
   * after the commit the batch must still succeed with its one row taking id 2. The sleep gives
   * the batch time to start first.
   */
  @Test def concurrentBatchesTakeDistinctIds(): Unit = {
    val other = TestApp.instance[play.api.db.Database].getConnection(autocommit = false)
    try {
      other.createStatement().execute("insert into aep_captages_tendances(id) values (1)")
      val batch = Future(TestApp.instance[TrendDao].createFromHype(Seq(HypeResult(1, 1, Some(3), None, None, None, None)), Seq("1340"), None, None))
      Thread.sleep(500)
      other.commit()
      assertEquals(1, Await.result(batch, 10.seconds))
    } finally other.close()
    assertEquals(1, count("id = 2"))
  }

  /**
   * Catchment 2 has only a piezometry point, so no quality station is found; the job still ends
   * with SUCCESS and writes nothing.
   */
  @Test def logsNothingToDoWithoutAQualityStation(): Unit = {
    run(Some(Seq("""{"catchments":[2]}""")))
    assertEquals(Seq(("INFO", "Start calcul"), ("NOTHING_TO_DO", "No quality station found"), ("SUCCESS", "End calcul")), logs)
    assertEquals(0, count("true"))
  }

  /**
   * Of three parameter strings the second fails validation and is logged as an error, and the last
   * valid one, catchment 2, decides the run. With no parameters at all the validation error
   * directly follows the start log.
   */
  @Test def usesTheLastValidParameterAndLogsTheInvalidOnes(): Unit = {
    run(Some(Seq("""{"catchments":[1]}""", """{"catchments":"x"}""", """{"catchments":[2]}""")))
    assertEquals(Seq("INFO", "ERROR", "NOTHING_TO_DO", "SUCCESS"), logs.map(_._1))
    TestApp.exec("truncate job_logs")
    run(None)
    assertEquals(Seq(("INFO", "Start calcul"), ("ERROR", "Error validate Json : parameters")), logs.take(2))
    assertEquals(0, count("true"))
  }
}
