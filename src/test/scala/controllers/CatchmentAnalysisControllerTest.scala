/*
 * Checks CatchmentAnalysisController and SDAGEController against a database that is reset before
 * each test. The tests cover sums per sampling, the light reply, rank and producer filtering,
 * group counts, the 400 reply and the choice of SDAGE rows. Each handler is called with a JSON
 * message, and its string reply is parsed back for the assertions.
 */
package controllers

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._
import support.TestApp

class CatchmentAnalysisControllerTest {
  /**
   * lazy, so the controller is fetched from TestApp only at first use.
   */
  private lazy val analyses = TestApp.instance[CatchmentAnalysisController]

  /**
   * Emptying the five tables first gives every test the same rows. sdage stays empty unless a test
   * inserts into it.
   */
  @Before def setUp(): Unit = TestApp.exec(
    "truncate chroniques_analyses, qualitometres_points_operations, analyses_groupes, analyses_parametres_groupes, sdage",
    """insert into chroniques_analyses values (1, 10, 1, '1100', 0.25, '2015-01-01', 1), (1, 10, 2, '1101', 0.5, '2015-01-01', 1),
       (1, 10, 3, '1340', 30, '2015-01-01', 1), (1, 11, 1, '1100', 0.125, '2016-01-01', 4), (1, 12, 1, '1101', 1, '2017-01-01', 1),
       (2, 20, 1, '1100', 9, '2015-01-01', 1)""",
    "insert into qualitometres_points_operations values (1, 10, null), (1, 11, null), (1, 12, 5)",
    "insert into analyses_groupes values (7), (8)",
    "insert into analyses_parametres_groupes(codeparamete, codeusagegroupe, codeusagegroupe3) values ('1100', 7, null), ('1101', 7, 8)")

  /**
   * Passes empty headers, module CATCHMENT and user admin. A reply that is not JSON makes
   * Json.parse throw.
   */
  private def call(handler: (JsValue, Map[String, Any], String, String) => String, message: JsValue): JsValue =
    Json.parse(handler(message, Map.empty, "CATCHMENT", "admin"))

  @Test def sumsTheFilteredAnalysesOfEachSampling(): Unit = {
    val filter = Json.obj("qualitometerIds" -> Json.arr(1), "parameterCodes" -> Json.arr("1100", "1101"))
    val full = call(analyses.get, filter).as[Seq[JsObject]]
    assertEquals(Seq(10, 11, 12), full.map(a => (a \ "id").as[Int]))
    // Sampling 10 has 1100 at 0.25 and 1101 at 0.5, which gives 0.75. Its 1340 row is left out by
    // the parameter filter.
    assertEquals(Seq(0.75, 0.125, 1.0), full.map(a => (a \ "result").as[Double]))

    val light = call(analyses.get, filter + ("lightMode" -> JsTrue))
    // The light entry has exactly qualitometer, date as epoch milliseconds of local midnight, and
    // result, with no id.
    assertEquals(Json.obj("qualitometer" -> 1, "date" -> new DateTime(2015, 1, 1, 0, 0).getMillis, "result" -> 0.75), light(0))
    assertEquals(full.size, light.as[Seq[JsObject]].size)
    // Qualitometer 3 has no rows, so the light reply is an empty array.
    assertEquals(JsArray(), call(analyses.get, Json.obj("qualitometerIds" -> Json.arr(3), "lightMode" -> true)))
  }

  @Test def leavesOutRanksAboveTheOneAskedAndProducersOperations(): Unit = {
    val filter = Json.obj("qualitometerIds" -> Json.arr(1), "parameterCodes" -> Json.arr("1100", "1101"),
      "analysisRank" -> "3", "isForProducer" -> true, "analysisStartDate" -> "2014-06-01T00:00:00.000Z")
    // Sampling 11 is dropped for its last column 4, which is above rank 3. Sampling 12 is dropped
    // for its non-null value 5 in qualitometres_points_operations.
    assertEquals(Seq(10), call(analyses.get, filter).as[Seq[JsObject]].map(a => (a \ "id").as[Int]))
  }

  @Test def countsTheAnalysesOfEachParameterGroup(): Unit = {
    val counts = call(analyses.getCountGroupParameters, Json.obj("qualitometerIds" -> Json.arr(1))).as[Seq[JsObject]].toSet
    // 1101 is in groups 7 and 8, so it counts in both; 1340 is in no group
    assertEquals(Set(Json.obj("groupCode" -> 7, "nb" -> 4), Json.obj("groupCode" -> 8, "nb" -> 2), Json.obj("nb" -> 1)), counts)
    val ranked = call(analyses.getCountGroupParameters, Json.obj("qualitometerIds" -> Json.arr(1), "isForProducer" -> true, "analysisRank" -> "3"))
    // With samplings 11 and 12 dropped as above, only sampling 10 remains: 1100 and 1101 give
    // group 7 two and group 8 one, and 1340 still counts once.
    assertEquals(Set(Json.obj("groupCode" -> 7, "nb" -> 2), Json.obj("groupCode" -> 8, "nb" -> 1), Json.obj("nb" -> 1)), ranked.as[Seq[JsObject]].toSet)
  }

  @Test def answers400ToAnInvalidFilter(): Unit = {
    // qualitometerIds given as a string instead of an array, and a date that does not parse, each
    // fail validation.
    assertEquals(Json.obj("error" -> 400), call(analyses.get, Json.obj("qualitometerIds" -> "1")))
    assertEquals(Json.obj("error" -> 400), call(analyses.getCountGroupParameters, Json.obj("analysisStartDate" -> "yesterday")))
  }

  @Test def listsTheLatestSdageInForceOfEachCode(): Unit = {
    TestApp.exec("""insert into sdage values ('S1', 'expired', '2000-01-01', '2010-01-01'), ('S1', 'first', '2010-01-01', null),
       ('S1', 'latest', '2016-01-01', null), ('S2', 'until 2999', '2018-01-01', '2999-01-01')""")
    val sdage = Json.parse(TestApp.instance[SDAGEController].getAllLastActive(Json.obj(), Map.empty, "", "")).as[Seq[JsObject]]
    // S1's expired row ended in 2010, and latest starts after first, so each code keeps one row.
    // The Seq assertion also fixes S1 before S2.
    assertEquals(Seq("latest", "until 2999"), sdage.map(s => (s \ "name").as[String]))
  }
}
