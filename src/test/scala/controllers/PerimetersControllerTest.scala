/*
 * Drives the perimeters controller's handlers through create, read, update and delete cycles for
 * folders with their events and owners, perimeters, parcels, owner groups and mortgages with their
 * deeds. Handlers are called directly with a raw JSON string and fixed module and user names, so a
 * login recorded by the controller reads back as user. Rows the tests need but do not create
 * through a handler, such as parcel links, owners and contributors, are inserted with SQL. Every
 * test starts from the truncated tables listed in PerimetersTables, which the DAO tests reuse.
 */
package controllers

import fr.aquasys.rabbitmq.api.RoutingStore
import fr.aquasys.rabbitmq.api.constant.PerimetersRouting
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._
import support.TestApp

object PerimetersTables {
  /**
   * One statement empties every table these tests write, including agri_parcelles and
   * intervenants, so ids restart from the empty state.
   */
  val truncate = "truncate aep_captages_dossiers, aep_captages_dossiers_perimetres, aep_captages_dossiers_parcelles, " +
    "aep_captages_dossiers_actes, aep_captages_dossiers_hyp, aep_captages_dossiers_proprio_prives, aep_captages_dossiers_proprio_ent, " +
    "aep_captages_dossiers_proprio_group, aep_captages_dossiers_evenements, agri_parcelles, intervenants"
}

class PerimetersControllerTest {
  private lazy val c = TestApp.instance[PerimetersController]

  @Before def setUp(): Unit = TestApp.exec(PerimetersTables.truncate)

  /**
   * Tests write literal JSON; the answer string is parsed back so it can be compared as JSON.
   */
  private def call(handler: (JsValue, Map[String, Any], String, String) => String, message: String): JsValue =
    Json.parse(handler(Json.parse(message), Map.empty, "module", "user"))

  /**
   * The .get makes a missing field fail the test instead of yielding an undefined value.
   */
  private def field(json: JsValue, name: String): Seq[JsValue] = json.as[Seq[JsObject]].map(o => (o \ name).get)

  @Test def createsReadsUpdatesAndDeletesAFolderWithItsEvents(): Unit = {
    // A new folder reads back with the calling user as updateLogin and zero perimeters.
    assertEquals(Json.obj("insert" -> 1), call(c.createFolder, """{"name":"Source A","sau":1.5}"""))
    // The folder is taken from the list, then sent back whole with a new name for the update.
    val folder = call(c.getFolders, "{}")(0).as[JsObject]
    assertEquals(("Source A", "user", 0), ((folder \ "name").as[String], (folder \ "updateLogin").as[String], (folder \ "perimeters").as[Int]))
    assertEquals(Json.obj("update" -> 1), call(c.updateFolder, (folder + ("name" -> JsString("Source B"))).toString))
    assertEquals("Source B", (call(c.getFolder, """{"folderId":1}""") \ "name").as[String])
    // The same read through RabbitMQ, with user and module as headers.
    assertEquals("Source B", (Json.parse(TestApp.rabbitCall(RoutingStore.RPC_EXCHANGE, PerimetersRouting.PERIMETERS_FOLDER_READ,
      """{"folderId":1}""", Map("user" -> "user", "module" -> "module"))) \ "name").as[String])
    // A read without folderId and a create without name are refused with 400.
    assertEquals(Json.obj("error" -> 400), call(c.getFolder, """{"id":1}"""))
    assertEquals(Json.obj("error" -> 400), call(c.createFolder, """{"sau":1.5}"""))

    // A folder without events answers JSON null, not an empty object.
    assertEquals(JsNull, call(c.getFolderLastEvent, """{"folderId":1}"""))
    // Events are created out of date order, so the last event is picked by latest start date, not
    // by insertion; it carries number 2.
    Seq("2021-03-01", "2022-05-01", "2020-01-01").foreach(date => assertEquals(Json.obj("insert" -> 1), call(c.createFolderEvent,
      s"""{"folderId":1,"startDate":"${date}T00:00:00.000Z","comment":"on $date","updateLogin":"u","updateDate":"2023-01-01T00:00:00.000Z"}""")))
    val event = call(c.getFolderLastEvent, """{"folderId":1}""")
    assertEquals(("on 2022-05-01", 2), ((event \ "comment").as[String], (event \ "number").as[Int]))

    // Group 7 is tied to folder 1's parcel and group 8 to folder 2's. Group 7 holds private owner
    // 1 (type 1) and company owner 2 (type 0), so folder 1 must list only those, the company's
    // siret coming through its contributor row.
    TestApp.exec(
      "insert into aep_captages_dossiers_parcelles(iddossier, idperimetre, idparcelle, idgroupe) values (1, 1, 1, 7), (2, 1, 2, 8)",
      "insert into aep_captages_dossiers_proprio_group values (7, 'CA', '75001', 1, 1), (7, 'CA', '75001', 2, 0), (8, 'CB', '75001', 2, 1)",
      "insert into aep_captages_dossiers_proprio_prives(idproprietaire, nom) values (1, 'DUPONT'), (2, 'MARTIN')",
      "insert into aep_captages_dossiers_proprio_ent(idproprietaire, nom, codeintervenant) values (2, 'ACME', 9)",
      "insert into intervenants values (9, '123')")
    val owners = call(c.getFolderOwners, """{"folderId":1}""")
    assertEquals(Seq(JsString("DUPONT")), field(owners("privateOwners"), "name"))
    assertEquals(Seq(JsString("123")), field(owners("companyOwners"), "siret"))

    // Deleting the folder also removes its events, as the last-event read turns null.
    assertEquals(Json.obj("delete" -> 1), call(c.deleteFolder, """{"folderId":1}"""))
    assertEquals(Json.arr(), call(c.getFolders, "{}"))
    assertEquals(JsNull, call(c.getFolderLastEvent, """{"folderId":1}"""))
  }

  @Test def createsReadsUpdatesAndDeletesPerimeters(): Unit = {
    TestApp.exec("insert into aep_captages_dossiers(iddossier, nomcaptage) values (1, 'F')")
    // Perimeter ids start from 1 in the truncated table.
    assertEquals(Json.obj("insert" -> 1, "id" -> 1), call(c.createPerimeter, """{"folderId":1,"perimeterType":1,"name":"P1"}"""))
    assertEquals(Json.obj("insert" -> 1, "id" -> 2), call(c.createPerimeter, """{"folderId":1,"perimeterType":2,"name":"P2","zoning":"Z"}"""))
    assertEquals(Seq(JsString("P1"), JsString("P2")), field(call(c.getPerimeters, """{"folderId":1}"""), "name"))
    assertEquals(Json.obj("perimeterId" -> 2), call(c.getPerimeterId, """{"folderId":1,"name":"P2"}"""))
    // A name lookup that finds nothing answers perimeterId null rather than an error.
    assertEquals(Json.obj("perimeterId" -> JsNull), call(c.getPerimeterId, """{"folderId":1,"name":"P3"}"""))

    // The read perimeter carries the calling user as updateLogin and is sent back whole for the
    // update.
    val perimeter = call(c.getPerimeter, """{"folderId":1,"perimeterId":2}""").as[JsObject]
    assertEquals(("Z", "user"), ((perimeter \ "zoning").as[String], (perimeter \ "updateLogin").as[String]))
    assertEquals(Json.obj("update" -> 1), call(c.updatePerimeter, (perimeter + ("name" -> JsString("P2b"))).toString))
    assertEquals("P2b", (call(c.getPerimeter, """{"folderId":1,"perimeterId":2}""") \ "name").as[String])
    assertEquals(Json.obj("delete" -> 1), call(c.deletePerimeter, """{"folderId":1,"perimeterId":2}"""))
    // After deletion the read answers JSON null.
    assertEquals(JsNull, call(c.getPerimeter, """{"folderId":1,"perimeterId":2}"""))
  }

  @Test def createsReadsSearchesUpdatesAndDeletesParcels(): Unit = {
    val parcel = """{"folderId":1,"perimeterId":1,"parcel":"12","section":"AB","cityCode":"75001","area":2.5,"communalAccount":"CA",
      "privateOwners":[{"contactCode":5,"name":"DUPONT","firstname":"JEAN"}]}"""
    // Creating a parcel with a communal account and a private owner also makes owner group 1 and
    // owner 1, which the folder parcel read shows as ids; companyOwners stays empty.
    assertEquals(Json.obj("insert" -> 1), call(c.createParcel, parcel))
    val folderParcel = call(c.getFolderParcels, """{"folderId":1}""")(0)
    assertEquals((1, 1, Seq(1), Seq.empty[Int], "CA", "user"), ((folderParcel \ "parcelId").as[Int], (folderParcel \ "groupId").as[Int],
      (folderParcel \ "privateOwners").as[Seq[Int]], (folderParcel \ "companyOwners").as[Seq[Int]],
      (folderParcel \ "communalAccount").as[String], (folderParcel \ "updateLogin").as[String]))
    assertEquals(Seq(JsNumber(2.5)), field(call(c.getParcels, """{"folderId":1,"perimeterId":1}"""), "area"))
    assertEquals(Seq(JsString("CA")), field(call(c.getParcels, """{"folderId":1,"perimeterId":1}"""), "communalAccount"))

    // The read by city, section and number lists each owner with its communal account; another
    // number gives null.
    val read = call(c.getParcel, """{"cityCode":"75001","section":"AB","parcel":"12"}""")
    assertEquals(("DUPONT", "CA"), ((read \ "privateOwners" \ 0 \ "name").as[String], (read \ "privateOwners" \ 0 \ "communalAccount").as[String]))
    assertEquals(JsNull, call(c.getParcel, """{"cityCode":"75001","section":"AB","parcel":"13"}"""))
    // Section B matches inside AB, and the search answers only id, city code, parcel and section.
    assertEquals(Json.arr(Json.obj("id" -> 1, "cityCode" -> "75001", "parcel" -> "12", "section" -> "AB")),
      call(c.searchParcels, """{"cityCode":"75001","section":"B"}"""))

    // Sending groupId 1 back keeps the parcel in its group while its number changes to 13.
    assertEquals(Json.obj("update" -> 1), call(c.updateParcel,
      """{"folderId":1,"perimeterId":1,"parcelId":1,"parcel":"13","section":"AB","cityCode":"75001","groupId":1}"""))
    assertEquals(Seq(JsString("13")), field(call(c.getParcels, """{"folderId":1,"perimeterId":1}"""), "parcel"))
    assertEquals(Json.obj("delete" -> 1), call(c.deleteParcel, """{"folderId":1,"perimeterId":1,"parcelId":1}"""))
    assertEquals(Json.arr(), call(c.getFolderParcels, """{"folderId":1}"""))
  }

  @Test def createsGroupsAndReadsUpdatesAndDeletesTheirOwners(): Unit = {
    // The new group takes id 1; adding owners answers how many of each kind were linked.
    assertEquals(Json.obj("id" -> 1), call(c.createOwnerGroup, """{"communalAccount":"CA1","cityCode":"75001"}"""))
    assertEquals(Json.obj("privateOwners" -> 1, "companyOwners" -> 1), call(c.addOwnersToGroup, """{"groupId":1,
      "privateOwners":[{"contactCode":5,"name":"DUPONT","firstname":"JEAN","dateOfBirth":"1950-01-01T00:00:00.000Z"}],
      "companyOwners":[{"name":"ACME","contributorCode":9}]}"""))
    // The contributor row gives the company owner its siret, and the parcel row ties group 1 to
    // folder 1, perimeter 1, so the group can be read by folder.
    TestApp.exec("insert into intervenants values (9, '123')",
      "insert into aep_captages_dossiers_parcelles(iddossier, idperimetre, idparcelle, idgroupe) values (1, 1, 1, 1)")

    // Group rows in order: the bare row with empty ownerType, then the private owner (1), then the
    // company owner (0).
    val groupRows = Seq(JsString(""), JsString("1"), JsString("0"))
    assertEquals(groupRows, field(call(c.getOwnerGroups, """{"communalAccount":"CA1","cityCode":"75001"}"""), "ownerType"))
    assertEquals(groupRows, field(call(c.getOwnersGroups, """{"folderId":1,"perimeterId":1}"""), "ownerType"))
    // Account A1 still finds the owners of CA1, so the account is not matched exactly.
    val owners = call(c.getOwners, """{"communalAccount":"A1","cityCode":"75001"}""")
    assertEquals((Seq(JsString("DUPONT")), Seq(JsString("123"))), (field(owners("privateOwners"), "name"), field(owners("companyOwners"), "siret")))

    // The private owner is looked up by name and first name joined, with the birth date.
    val privateOwner = call(c.getPrivateOwner, """{"name":"DUPONTJEAN","birthdate":"1950-01-01T00:00:00.000Z"}""").as[JsObject]
    val companyOwner = call(c.getCompanyOwner, """{"name":"ACME"}""").as[JsObject]
    assertEquals((1, "123"), ((privateOwner \ "id").as[Int], (companyOwner \ "siret").as[String]))
    // The read owners are sent back with new names; later lookups by those names return the same
    // ids.
    assertEquals(Json.obj("privateOwners" -> 1, "companyOwners" -> 1), call(c.updateOwners, Json.obj(
      "privateOwners" -> Json.arr(privateOwner + ("name" -> JsString("MARTIN"))),
      "companyOwners" -> Json.arr(companyOwner + ("name" -> JsString("ACME SA")))).toString))
    assertEquals(1, (call(c.getPrivateOwner, """{"name":"MARTINJEAN","birthdate":"1950-01-01T00:00:00.000Z"}""") \ "id").as[Int])
    assertEquals(1, (call(c.getCompanyOwner, """{"name":"ACME SA"}""") \ "id").as[Int])

    // Deletion takes separate id lists per owner kind and answers a count for each.
    assertEquals(Json.obj("privateOwners" -> 1, "companyOwners" -> 1), call(c.deleteOwners, """{"privateOwnerIds":[1],"companyOwnerIds":[1]}"""))
    assertEquals(JsNull, call(c.getCompanyOwner, """{"name":"ACME SA"}"""))
  }

  @Test def createsReadsUpdatesAndDeletesMortgagesWithTheirDeeds(): Unit = {
    // The new mortgage takes id 1; its deeds and owners are inserted with SQL.
    assertEquals(Json.obj("id" -> 1), call(c.createMortgage, """{"publicationNumber":"PUB-7","cityCode":"75001","amount":"V1"}"""))
    // Two deed rows, on parcels 1 and 2, share group 3, which has a bare row, private owner 4 and
    // company owner 4.
    TestApp.exec(
      "insert into aep_captages_dossiers_actes values (1, 1, 1, 1, 3), (1, 1, 2, 1, 3)",
      "insert into aep_captages_dossiers_proprio_group values (3, 'CA', '75001', null, null), (3, 'CA', '75001', 4, 1), (3, 'CA', '75001', 4, 0)",
      "insert into aep_captages_dossiers_proprio_prives(idproprietaire, nom) values (4, 'DUPONT')",
      "insert into aep_captages_dossiers_proprio_ent(idproprietaire, nom) values (4, 'ACME')")
    val mortgage = call(c.getMortgages, "{}")(0).as[JsObject]
    // ownersNumber 2 counts group 3's private and company owner, not its bare row.
    assertEquals(("V1", 2), ((mortgage \ "amount").as[String], (mortgage \ "ownersNumber").as[Int]))
    // The publication number matches as a substring (UB- inside PUB-7) but the city exactly, as
    // 75002 finds nothing.
    assertEquals(Seq(JsNumber(1)), field(call(c.searchMortgages, """{"publicationNumber":"UB-","cityCode":"75001"}"""), "mortgageId"))
    assertEquals(Json.arr(), call(c.searchMortgages, """{"publicationNumber":"UB-","cityCode":"75002"}"""))
    assertEquals(Json.obj("update" -> 1), call(c.updateMortgage, (mortgage + ("comment" -> JsString("checked"))).toString))
    assertEquals(Seq(JsString("checked")), field(call(c.getMortgages, "{}"), "comment"))

    assertEquals(Seq(JsNumber(1), JsNumber(2)), field(call(c.getDeeds, """{"mortgageId":1}"""), "parcelId"))
    val owners = call(c.getDeedOwners, """{"mortgageId":1}""")
    assertEquals((Seq(JsString("DUPONT")), Seq(JsString("ACME"))), (field(owners("privateOwners"), "name"), field(owners("companyOwners"), "name")))
    // Deleting the mortgage also removes its deeds.
    assertEquals(Json.obj("delete" -> 1), call(c.deleteMortgage, """{"mortgageId":1}"""))
    assertEquals((Json.arr(), Json.arr()), (call(c.getDeeds, """{"mortgageId":1}"""), call(c.getMortgages, "{}")))
  }
}
