/*
 * Turns each RPC message about perimeter folders, perimeters, parcels, owners and mortgages into a
 * PerimetersDao call and a JSON reply. Every handler except getFolders and getMortgages decodes
 * its message through answer, using one of the Reads declared here or a domain format. answer
 * alone decides whether the DAO is called or the 400 reply is sent. The Reads are public because
 * PerimetersModuleController records their runtime classes next to the handlers. headers and
 * module are never read, and user reaches the DAO only from the create and update handlers of
 * folders, perimeters and parcels.
 */
package controllers

import dao.itf.PerimetersDao
import domain.perimeters.input._
import domain.perimeters.output._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * Every handler returns a JSON string; a message that does not validate gets {"error": 400}.
 */
class PerimetersController @Inject()
  (implicit logUtil: LogUtil,
   perimetersDao: PerimetersDao) {

  /**
   * Reads only folderId and ignores any other key. A message such as {"folderId": "3"} fails
   * because the value is a string, not a number. Six handlers share it.
   */
  val folderIdRead: Reads[Int] = (JsPath \ "folderId").read[Int]
  /**
   * Both keys are required. With tupled, the two values arrive as a pair in key order, which
   * getPerimeter, deletePerimeter, getParcels and getOwnersGroups take apart as (folderId,
   * perimeterId).
   */
  val perimeterKeyRead: Reads[(Int, Int)] = (
    (JsPath \ "folderId").read[Int] and
    (JsPath \ "perimeterId").read[Int]).tupled
  val perimeterNameRead: Reads[(Int, String)] = (
    (JsPath \ "folderId").read[Int] and
    (JsPath \ "name").read[String]).tupled
  /**
   * Both values are read as strings, so a numeric cityCode such as 12345 fails validation and gets
   * the 400 reply.
   */
  val accountRead: Reads[(String, String)] = (
    (JsPath \ "communalAccount").read[String] and
    (JsPath \ "cityCode").read[String]).tupled
  /**
   * birthdate is decoded with the DateTime format imported from DateTimeFormatUtil, so a date
   * string in any other form makes the message fail.
   */
  val privateOwnerRead: Reads[(String, DateTime)] = (
    (JsPath \ "name").read[String] and
    (JsPath \ "birthdate").read[DateTime]).tupled
  val companyOwnerRead: Reads[String] = (JsPath \ "name").read[String]
  /**
   * groupId is required, but either owner list may be left out and then reads as empty, so
   * {"groupId": 4} validates with two empty lists. The elements use the input types, whose id is
   * optional.
   */
  val groupOwnersRead: Reads[(Int, Seq[PrivateOwnerInput], Seq[CompanyOwnerInput])] = (
    (JsPath \ "groupId").read[Int] and
    (JsPath \ "privateOwners").readWithDefault(Seq.empty[PrivateOwnerInput]) and
    (JsPath \ "companyOwners").readWithDefault(Seq.empty[CompanyOwnerInput])).tupled
  /**
   * Unlike groupOwnersRead, the lists hold the output types, whose id is an Int, so every owner
   * sent to updateOwners must carry its id. A missing list reads as empty.
   */
  val ownersRead: Reads[(Seq[PrivateOwner], Seq[CompanyOwner])] = (
    (JsPath \ "privateOwners").readWithDefault(Seq.empty[PrivateOwner]) and
    (JsPath \ "companyOwners").readWithDefault(Seq.empty[CompanyOwner])).tupled
  /**
   * A missing id list reads as empty, so a message naming only privateOwnerIds still validates.
   */
  val ownerIdsRead: Reads[(Seq[Int], Seq[Int])] = (
    (JsPath \ "privateOwnerIds").readWithDefault(Seq.empty[Int]) and
    (JsPath \ "companyOwnerIds").readWithDefault(Seq.empty[Int])).tupled
  val mortgageSearchRead: Reads[(String, String)] = (
    (JsPath \ "publicationNumber").read[String] and
    (JsPath \ "cityCode").read[String]).tupled
  val mortgageIdRead: Reads[Int] = (JsPath \ "mortgageId").read[Int]

  /**
   * Validates message against reads. On success it applies result to the decoded value and renders
   * it with toString. On failure it logs the error and returns {"error":400} without calling
   * result, so no DAO method runs for a message that does not validate. Exceptions thrown by
   * result are not caught here.
   */
  private def answer[A](message: JsValue, reads: Reads[A], action: String)(result: A => JsValue): String =
    message.validate(reads).fold(
      error => {
        // JsError.toJson lists each failing path with its messages, and action names the request,
        // so the log shows which request and which key failed.
        logUtil.error(s"Error validate Json to $action :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      params => result(params).toString
    )

  /**
   * Reads nothing from the message and calls the DAO directly, so it never answers with the 400
   * reply.
   */
  def getFolders(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.toJson(perimetersDao.getAll).toString

  def getFolder(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, folderIdRead, "get perimeters folder")(id => Json.toJson(perimetersDao.get(id)))

  def createFolder(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The DAO result goes out under insert, and the caller's user is passed to the DAO with the
    // folder.
    answer(message, PerimetersFolderInput.format, "create perimeters folder")(folder =>
      Json.obj("insert" -> perimetersDao.createPerimetersFolder(folder, user)))

  def updateFolder(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Decodes the output PerimetersFolder shape rather than the PerimetersFolderInput shape that
    // createFolder uses.
    answer(message, PerimetersFolder.format, "update perimeters folder")(folder =>
      Json.obj("update" -> perimetersDao.updatePerimetersFolder(folder, user)))

  def deleteFolder(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, folderIdRead, "delete perimeters folder")(id => Json.obj("delete" -> perimetersDao.deletePerimetersFolder(id)))

  def getFolderOwners(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Two DAO queries for the same folder run in turn, and their results sit side by side under
    // privateOwners and companyOwners.
    answer(message, folderIdRead, "get perimeters folder owners")(id => Json.obj(
      "privateOwners" -> perimetersDao.getPerimetersFolderPrivateOwners(id),
      "companyOwners" -> perimetersDao.getPerimetersFolderCompanyOwners(id)))

  def getFolderLastEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, folderIdRead, "get perimeters folder last event")(id => Json.toJson(perimetersDao.getPerimeterFolderLastEvent(id)))

  def createFolderEvent(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // No user is passed here, unlike createFolder.
    answer(message, PerimeterFolderEventInput.format, "create perimeters folder event")(event =>
      Json.obj("insert" -> perimetersDao.createPerimeterFolderEvent(event)))

  def getPerimeters(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, folderIdRead, "get perimeters")(id => Json.toJson(perimetersDao.getPerimeters(id)))

  def getPerimeter(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The case literal takes apart the pair built by perimeterKeyRead into its two ids.
    answer(message, perimeterKeyRead, "get perimeter") { case (folderId, perimeterId) =>
      Json.toJson(perimetersDao.getPerimeter(folderId, perimeterId))
    }

  def getPerimeterId(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, perimeterNameRead, "get perimeter id") { case (folderId, name) =>
      Json.obj("perimeterId" -> perimetersDao.getPerimeterId(folderId, name))
    }

  def createPerimeter(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, PerimeterInput.format, "create perimeter") { perimeter =>
      // createPerimeter returns a pair: its first element goes out under id and its second under
      // insert.
      val (id, res) = perimetersDao.createPerimeter(perimeter, user)
      Json.obj("insert" -> res, "id" -> id)
    }

  def updatePerimeter(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Like updateFolder, this decodes the output shape Perimeter instead of PerimeterInput.
    answer(message, Perimeter.format, "update perimeter")(perimeter =>
      Json.obj("update" -> perimetersDao.updatePerimeter(perimeter, user)))

  def deletePerimeter(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, perimeterKeyRead, "delete perimeter") { case (folderId, perimeterId) =>
      Json.obj("delete" -> perimetersDao.deletePerimeter(folderId, perimeterId))
    }

  def getFolderParcels(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, folderIdRead, "get folder parcels")(id => Json.toJson(perimetersDao.getFolderParcels(id)))

  def getParcels(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, perimeterKeyRead, "get perimeter parcels") { case (folderId, perimeterId) =>
      Json.toJson(perimetersDao.getParcels(folderId, perimeterId))
    }

  def getParcel(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // getParcel and searchParcels decode the same three optional criteria but call different DAO
    // methods.
    answer(message, SearchParcelsInput.format, "get parcel")(search => Json.toJson(perimetersDao.getParcel(search)))

  def searchParcels(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, SearchParcelsInput.format, "search parcels")(search => Json.toJson(perimetersDao.searchParcels(search)))

  def createParcel(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The DAO takes the login as an Option, so the user is wrapped in Some. The parcel's owners
    // travel inside the decoded PerimeterParcelInput.
    answer(message, PerimeterParcelInput.format, "create parcel")(parcel =>
      Json.obj("insert" -> perimetersDao.createParcel(parcel, Some(user))))

  def updateParcel(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Wraps the user in Some, as createParcel does. The message must follow PerimeterParcelUpdate,
    // which also carries parcelId.
    answer(message, PerimeterParcelUpdate.format, "update parcel")(parcel =>
      Json.obj("update" -> perimetersDao.updateParcel(parcel, Some(user))))

  def deleteParcel(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Only folderId, perimeterId and parcelId of the decoded value reach the DAO.
    answer(message, PerimetersParcelInput.format, "delete parcel")(p =>
      Json.obj("delete" -> perimetersDao.deleteParcel(p.folderId, p.perimeterId, p.parcelId)))

  def getOwnersGroups(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, perimeterKeyRead, "get perimeter owner groups") { case (folderId, perimeterId) =>
      Json.toJson(perimetersDao.getOwnersGroups(folderId, perimeterId))
    }

  def getOwnerGroups(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, accountRead, "get communal account groups") { case (communalAccount, cityCode) =>
      Json.toJson(perimetersDao.getOwnerGroups(communalAccount, cityCode))
    }

  def getOwners(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, accountRead, "get communal account owners") { case (communalAccount, cityCode) =>
      // The two DAO lists for the same account are wrapped in Owner and written with its JSON
      // format, instead of a hand-built object as in getFolderOwners.
      Json.toJson(Owner(perimetersDao.getPrivateGroupsOwners(communalAccount, cityCode),
        perimetersDao.getCompanyGroupsOwners(communalAccount, cityCode)))
    }

  def getPrivateOwner(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, privateOwnerRead, "get private owner") { case (name, birthdate) =>
      Json.toJson(perimetersDao.getPrivateOwner(name, birthdate))
    }

  def getCompanyOwner(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, companyOwnerRead, "get company owner")(name => Json.toJson(perimetersDao.getCompanyOwner(name)))

  def createOwnerGroup(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, accountRead, "create owner group") { case (communalAccount, cityCode) =>
      // Only the account and city are passed to the DAO. Owners join a group later through
      // addOwnersToGroup, which takes the groupId.
      Json.obj("id" -> perimetersDao.createOwnerGroup(communalAccount, cityCode))
    }

  def addOwnersToGroup(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, groupOwnersRead, "add owners to group") { case (groupId, privateOwners, companyOwners) =>
      // Private owners are added before company owners, in two separate DAO calls, and each result
      // goes out under its own key.
      Json.obj("privateOwners" -> perimetersDao.addPrivateOwnersToGroup(groupId, privateOwners),
        "companyOwners" -> perimetersDao.addCompanyOwnersToGroup(groupId, companyOwners))
    }

  def updateOwners(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, ownersRead, "update owners") { case (privateOwners, companyOwners) =>
      Json.obj("privateOwners" -> perimetersDao.updatePrivateOwners(privateOwners),
        "companyOwners" -> perimetersDao.updateCompanyOwners(companyOwners))
    }

  def deleteOwners(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, ownerIdsRead, "delete owners") { case (privateOwnerIds, companyOwnerIds) =>
      // The two lists go to separate calls, so an empty list still reaches its DAO method.
      Json.obj("privateOwners" -> perimetersDao.deletePrivateOwners(privateOwnerIds),
        "companyOwners" -> perimetersDao.deleteCompanyOwners(companyOwnerIds))
    }

  def getMortgages(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Like getFolders, this ignores the message and cannot answer 400.
    Json.toJson(perimetersDao.getMortgages).toString

  def searchMortgages(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, mortgageSearchRead, "search mortgages") { case (publicationNumber, cityCode) =>
      Json.toJson(perimetersDao.searchMortgages(publicationNumber, cityCode))
    }

  def createMortgage(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The result goes out under id, not insert as in the folder, event and parcel creates.
    answer(message, MortgageInput.format, "create mortgage")(mortgage => Json.obj("id" -> perimetersDao.createMortgage(mortgage)))

  def updateMortgage(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, Mortgage.format, "update mortgage")(mortgage => Json.obj("update" -> perimetersDao.updateMortgage(mortgage)))

  def deleteMortgage(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The mortgageId is handed to the DAO's deleteDeed, and its result goes out under delete.
    answer(message, mortgageIdRead, "delete mortgage")(id => Json.obj("delete" -> perimetersDao.deleteDeed(id)))

  def getDeeds(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Passes the mortgageId to getDeed and serializes the result as is.
    answer(message, mortgageIdRead, "get mortgage deeds")(id => Json.toJson(perimetersDao.getDeed(id)))

  def getDeedOwners(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, mortgageIdRead, "get mortgage deed owners")(id => Json.obj(
      "privateOwners" -> perimetersDao.getDeedPrivateOwners(id),
      "companyOwners" -> perimetersDao.getDeedCompanyOwners(id)))
}
