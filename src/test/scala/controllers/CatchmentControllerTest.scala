/*
 * Exercises the catchment and catchment-point controllers against a database reset before each
 * test, checking what each user may list, read and change under the rights rules. Each handler is
 * called directly with a JSON message carrying user and module, an empty headers map, a module
 * name and the user, and its string answer is parsed back to JSON; refusals and failures come back
 * as an object holding an HTTP-like error code. The fixture has four users: an admin, one with
 * CATCHMENT and a single station link to catchment 2, one with CATCHMENT and CATCHMENT_ALL, and
 * one with no habilitation. The last test reaches the same listing through RabbitMQ.
 */
package controllers

import fr.aquasys.rabbitmq.api.RoutingStore
import fr.aquasys.rabbitmq.api.constant.CatchmentRouting
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._
import support.TestApp

class CatchmentControllerTest {
  /**
   * Lazy, so the shared application is only built once a test first touches a controller.
   */
  private lazy val catchments = TestApp.instance[CatchmentController]
  private lazy val points = TestApp.instance[CatchmentPointController]

  /**
   * Runs before every test so each starts from the same rows: truncation first, then the four
   * users, their habilitations, two catchments, a point row for each, and one user_stations row
   * tying user single to catchment 2.
   */
  @Before def setUp(): Unit = TestApp.exec(
    "truncate users, user_habilitations, user_stations, catchments, catchment_points",
    "insert into users(login, admin) values ('admin', true), ('single', false), ('all', false), ('none', false)",
    "insert into user_habilitations values ('single', 'CATCHMENT'), ('all', 'CATCHMENT'), ('all', 'CATCHMENT_ALL')",
    "insert into catchments(id, code, name) values (1, 'C1', 'North'), (2, 'C2', 'South')",
    "insert into catchment_points values (1, 'Q1/P1', 'quality', true), (2, 'Q2/P1', 'quality', false)",
    "insert into user_stations values ('single', 'catchment', '2', 'SINGLE')")

  /**
   * Merges user and module into the message so tests pass only handler-specific fields; on a key
   * clash the message wins, since ++ keeps the right-hand value. The user also goes as the last
   * handler argument.
   */
  private def call(handler: (JsValue, Map[String, Any], String, String) => String, user: String, message: JsObject = Json.obj()): JsValue =
    Json.parse(handler(Json.obj("user" -> user, "module" -> "CATCHMENT") ++ message, Map.empty, "CATCHMENT", user))

  /**
   * Keeps the order the controller returned, so the assertions check ordering as well as content.
   */
  private def ids(json: JsValue): Seq[Int] = json.as[Seq[JsObject]].map(c => (c \ "id").as[Int])

  /**
   * A user with no habilitation gets an empty list, not an error.
   */
  @Test def listsCatchmentsUnderEachRightsRule(): Unit = {
    assertEquals(Seq(1, 2), ids(call(catchments.getAll, "admin")))
    assertEquals(Seq(2), ids(call(catchments.getAll, "single")))
    assertEquals(Seq(1, 2), ids(call(catchments.getAll, "all")))
    assertEquals(Nil, ids(call(catchments.getAll, "none")))
  }

  @Test def listsPointsUnderEachRightsRule(): Unit = {
    def codes(user: String) = call(points.getAll, user).as[Seq[JsObject]].map(p => (p \ "code").as[String])
    assertEquals(Seq("Q1/P1", "Q2/P1"), codes("admin"))
    assertEquals(Seq("Q2/P1"), codes("single"))
    assertEquals(Seq("Q1/P1", "Q2/P1"), codes("all"))
    assertEquals(Nil, codes("none"))
  }

  /**
   * A 403 comes both from a catchment outside the user's station links and from a user with no
   * habilitation, while CATCHMENT_ALL reads catchment 1 without any link.
   */
  @Test def readsOneCatchmentWithItsPointsOnlyWithRights(): Unit = {
    val read = call(catchments.get, "single", Json.obj("id" -> 2))
    assertEquals("South", (read \ "name").as[String])
    assertEquals("Q2/P1", (read \ "catchmentPoints" \ 0 \ "code").as[String])
    assertEquals(Json.obj("error" -> 403), call(catchments.get, "single", Json.obj("id" -> 1)))
    assertEquals(Json.obj("error" -> 403), call(catchments.get, "none", Json.obj("id" -> 2)))
    assertEquals("North", (call(catchments.get, "all", Json.obj("id" -> 1)) \ "name").as[String])
  }

  /**
   * New ids 3 and 4 follow the fixture's two catchments; the create answer carries an insert count
   * and the new id.
   */
  @Test def createsUpdatesAndDeletesACatchment(): Unit = {
    val catchment = Json.obj("code" -> "C3", "name" -> "East", "catchmentPoints" -> Json.arr(Json.obj("code" -> "Q3/P1", "stationType" -> "quality")))
    val created = call(catchments.insert, "single", Json.obj("catchment" -> catchment))
    assertEquals(Json.obj("insert" -> 2, "id" -> 3), created)
    // the user without CATCHMENT_ALL gets a link to what they created, so they can read it
    assertEquals(Seq(2, 3), ids(call(catchments.getAll, "single")))
    // Created by the CATCHMENT_ALL user, catchment 4 gives the single user no link, so their list
    // stays at 2 and 3.
    assertEquals(Json.obj("id" -> 4), call(catchments.insert, "all", Json.obj("catchment" -> catchment)).as[JsObject] - "insert")
    assertEquals(Seq(2, 3), ids(call(catchments.getAll, "single")))
    assertEquals(Json.obj("error" -> 403), call(catchments.insert, "none", Json.obj("catchment" -> catchment)))

    assertEquals(Json.obj("update" -> 1), call(catchments.update, "single", Json.obj("id" -> 3, "catchment" -> (catchment + ("name" -> JsString("West"))))))
    assertEquals("West", (call(catchments.get, "single", Json.obj("id" -> 3)) \ "name").as[String])
    assertEquals(Json.obj("error" -> 403), call(catchments.update, "single", Json.obj("id" -> 1, "catchment" -> catchment)))

    // Rights are checked before deleting: catchment 1 is refused, while catchment 3, linked at
    // creation, is removed.
    assertEquals(Json.obj("error" -> 403), call(catchments.delete, "single", Json.obj("id" -> 1)))
    assertEquals(Json.obj("delete" -> 1), call(catchments.delete, "single", Json.obj("id" -> 3)))
    assertEquals(Seq(2), ids(call(catchments.getAll, "single")))
    // The point created with catchment 3 is still listed after the catchment is deleted.
    assertEquals(Seq("Q1/P1", "Q2/P1", "Q3/P1"), call(points.getAll, "admin").as[Seq[JsObject]].map(p => (p \ "code").as[String]))
  }

  /**
   * A message lacking the module field, or empty, is refused with 400, while a well-formed message
   * whose payload cannot be read (a string id, a catchment without code, no catchment or no id)
   * ends in 500.
   */
  @Test def answersAnErrorToAnInvalidMessage(): Unit = {
    assertEquals(Json.obj("error" -> 400), Json.parse(catchments.getAll(Json.obj("user" -> "admin"), Map.empty, "", "admin")))
    assertEquals(Json.obj("error" -> 400), Json.parse(points.getAll(Json.obj(), Map.empty, "", "admin")))
    assertEquals(Json.obj("error" -> 500), call(catchments.get, "admin", Json.obj("id" -> "one")))
    assertEquals(Json.obj("error" -> 500), call(catchments.insert, "admin", Json.obj("catchment" -> Json.obj("name" -> "no code"))))
    assertEquals(Json.obj("error" -> 500), call(catchments.update, "admin", Json.obj("id" -> 1)))
    assertEquals(Json.obj("error" -> 500), call(catchments.delete, "admin"))
  }

  @Test def answersThroughRabbitMQWithTheUserHeader(): Unit = {
    // Resolving the module controller makes the injector create it before the routing key is
    // called.
    TestApp.instance[CatchmentModuleController]
    // User and module travel both in the body and as message headers.
    def rabbit(user: String) = Json.parse(TestApp.rabbitCall(RoutingStore.RPC_EXCHANGE, CatchmentRouting.CATCHMENT_ALL_READ,
      Json.obj("user" -> user, "module" -> "CATCHMENT").toString, Map("user" -> user, "module" -> "CATCHMENT")))
    assertEquals(Seq(1, 2), ids(rabbit("admin")))
    assertEquals(Seq(2), ids(rabbit("single")))
  }
}
