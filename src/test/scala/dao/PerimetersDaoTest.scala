/*
 * Tests the perimeters DAO below the controller: folder and perimeter status derived from their
 * parcels, how creating or updating a parcel picks an owner group, how owners already in a group
 * are updated rather than linked again, and parcel search matching. Parcel inputs are parsed from
 * JSON around a fixed folder 1, perimeter 1, section and city, so each test writes only the fields
 * it varies. Tables are emptied before each test with the controller tests' statement.
 */
package dao

import controllers.PerimetersTables
import dao.itf.PerimetersDao
import domain.perimeters.input._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.Json
import support.TestApp

class PerimetersDaoTest {
  private lazy val dao = TestApp.instance[PerimetersDao]

  @Before def setUp(): Unit = TestApp.exec(PerimetersTables.truncate)

  /**
   * The argument must hold at least one field, since it follows a fixed comma.
   */
  private def parcel(json: String) = Json.parse(s"""{"folderId":1,"perimeterId":1,"section":"AB","cityCode":"75001",$json}""")
  /**
   * Maps each folder 1 parcel id to its group, None for a parcel without one.
   */
  private def groups = dao.getFolderParcels(1).map(p => p.parcelId.get -> p.groupId).toMap
  /**
   * Owner group rows of an account in city 75001 as (group, owner, type); owner 0 with empty type
   * is the bare group row.
   */
  private def links(account: String) = dao.getOwnerGroups(account, "75001").map(g => (g.groupId, g.ownerId, g.ownerType))

  /**
   * No parcels give no status; parcels in groups 5 and 6 give 2; one parcel without group brings
   * the folder and perimeter 2 down to 0 while perimeter 1 stays at 2.
   */
  @Test def folderAndPerimeterStatusIsTheLowestOfTheirParcelsGroupState(): Unit = {
    TestApp.exec("insert into aep_captages_dossiers(iddossier, nomcaptage) values (1, 'F')",
      "insert into aep_captages_dossiers_perimetres(iddossier, idperimetre) values (1, 1), (1, 2)")
    assertEquals(None, dao.get(1).status)
    TestApp.exec("insert into aep_captages_dossiers_parcelles(iddossier, idperimetre, idparcelle, idgroupe) values (1, 1, 1, 5), (1, 2, 2, 6)")
    assertEquals((Some(2), Some(2)), (dao.get(1).status, dao.getAll.head.status))
    TestApp.exec("insert into aep_captages_dossiers_parcelles(iddossier, idperimetre, idparcelle) values (1, 2, 3)")
    assertEquals((Some(0), Some(0)), (dao.get(1).status, dao.getAll.head.status))
    assertEquals(Seq(Some(2), Some(0)), dao.getPerimeters(1).sortBy(_.perimeterId).map(_.status))
  }

  /**
   * The first parcel with an account and an owner makes group 1, and a second with the same
   * account and city reuses it, adding the company. An explicit groupId wins over the account; the
   * owner sent with it is linked to neither group.
   */
  @Test def createParcelMakesFindsOrTakesTheGivenGroup(): Unit = {
    dao.createParcel(parcel(""""parcel":"1","communalAccount":"CA","privateOwners":[{"contactCode":5,"name":"DUPONT"}]""").as[PerimeterParcelInput], Some("u"))
    assertEquals(Map(1 -> Some(1)), groups)
    dao.createParcel(parcel(""""parcel":"2","communalAccount":"CA","companyOwners":[{"name":"ACME"}]""").as[PerimeterParcelInput], Some("u"))
    assertEquals(Seq((1, 0, ""), (1, 1, "1"), (1, 1, "0")), links("CA"))
    val other = dao.createOwnerGroup("CB", "75001")
    dao.createParcel(parcel(s""""parcel":"3","communalAccount":"CA","groupId":$other,"privateOwners":[{"contactCode":6,"name":"MARTIN"}]""").as[PerimeterParcelInput], Some("u"))
    dao.createParcel(parcel(s""""parcel":"4","groupId":$other""").as[PerimeterParcelInput], None)
    assertEquals(Map(1 -> Some(1), 2 -> Some(1), 3 -> Some(2), 4 -> Some(2)), groups)
    assertEquals((Seq((1, 0, ""), (1, 1, "1"), (1, 1, "0")), Seq((2, 0, ""))), (links("CA"), links("CB")))
  }

  /**
   * From a parcel without group: an account with an owner makes group 1, groupId 7 is taken as is
   * though no such group exists, the account with a new owner finds group 1 again, and groupId
   * alone sets group 3.
   */
  @Test def updateParcelMakesFindsOrTakesTheGivenGroup(): Unit = {
    dao.createParcel(parcel(""""parcel":"1"""").as[PerimeterParcelInput], None)
    def update(json: String) = dao.updateParcel(parcel(s""""parcelId":1,"parcel":"1",$json""").as[PerimeterParcelUpdate], Some("u"))
    assertEquals(Map(1 -> None), groups)
    assertEquals(1, update(""""communalAccount":"CA","privateOwners":[{"contactCode":5,"name":"DUPONT"}]"""))
    assertEquals((Map(1 -> Some(1)), Seq((1, 0, ""), (1, 1, "1"))), (groups, links("CA")))
    update(""""communalAccount":"CA","groupId":7""")
    assertEquals(Map(1 -> Some(7)), groups)
    update(""""communalAccount":"CA","companyOwners":[{"name":"ACME"}]""")
    assertEquals((Map(1 -> Some(1)), Seq((1, 0, ""), (1, 1, "1"), (1, 1, "0"))), (groups, links("CA")))
    update(""""groupId":3""")
    assertEquals(Map(1 -> Some(3)), groups)
  }

  /**
   * Sending the same contacts again updates owners instead of linking new ones: contact 5 keeps
   * owner 1 and contact 6 keeps owner 2 although its input claims id 1; the company given id 1 is
   * not linked twice.
   */
  @Test def ownersAlreadyInAGroupAreNotLinkedTwice(): Unit = {
    val group = dao.createOwnerGroup("CA", "75001")
    val owners = Json.parse("""[{"contactCode":5,"name":"DUPONT"},{"contactCode":6,"name":"MARTIN"}]""").as[Seq[PrivateOwnerInput]]
    dao.addPrivateOwnersToGroup(group, owners)
    // a known contact code updates its own owner, whatever id the input carries
    dao.addPrivateOwnersToGroup(group, Seq(owners(0).copy(name = Some("DUPONT-MARTIN")), owners(1).copy(id = Some(1), name = Some("DURAND"))))
    val acme = Json.parse("""[{"name":"ACME"}]""").as[Seq[CompanyOwnerInput]]
    dao.addCompanyOwnersToGroup(group, acme)
    dao.addCompanyOwnersToGroup(group, acme.map(_.copy(id = Some(1))))
    assertEquals(Seq((1, 0, ""), (1, 1, "1"), (1, 2, "1"), (1, 1, "0")), links("CA"))
    assertEquals(Seq("DUPONT-MARTIN", "DURAND"), dao.getPrivateGroupsOwners("CA", "75001").flatMap(_.name).sorted)
  }

  /**
   * Section B matches AB and parcel 12 matches 112, but city 75001 excludes 750011, so the
   * combined search keeps only parcel 1.
   */
  @Test def parcelSearchMatchesTheCityExactlyAndSectionAndParcelAsSubstrings(): Unit = {
    TestApp.exec("insert into agri_parcelles(identifiant, codecommune, section, parcelle) values " +
      "(1, '75001', 'AB', '112'), (2, '75001', 'ZA', '12'), (3, '75002', 'AB', '5'), (4, '750011', 'B', '7')")
    def ids(city: Option[String], section: Option[String], parcel: Option[String]) =
      dao.searchParcels(SearchParcelsInput(city, section, parcel)).map(_.id).sorted
    assertEquals(Seq(1, 2), ids(Some("75001"), None, None))
    assertEquals(Seq(1, 2, 3), ids(None, Some("A"), None))
    assertEquals(Seq(1, 2), ids(None, None, Some("12")))
    assertEquals(Seq(1), ids(Some("75001"), Some("B"), Some("1")))
  }
}
