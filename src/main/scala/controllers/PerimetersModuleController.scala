/*
 * Builds the route table that connects PerimetersController to RabbitMQ RPC. initRPC2 returns the
 * configuration, the PERIMETERS_RPC name, the RPC exchange and one entry per handler. Each entry
 * pairs a controller method, eta-expanded to a function of message, headers, module and user that
 * returns a string, with its routing key constant. Each of the 37 handlers of PerimetersController
 * appears once, and every entry leaves the options slot as None. Nothing in the code ties the
 * recorded Reads class to the Reads the handler passes to answer, so the two must be kept in step
 * by hand.
 */
package controllers

import domain.perimeters.input._
import domain.perimeters.output.{Mortgage, Perimeter, PerimetersFolder}
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import fr.aquasys.rabbitmq.api.constant.PerimetersRouting._
import javax.inject.{Inject, Singleton}
import play.api.Configuration
import play.api.libs.json.JsValue

/**
 * Guice makes a single instance per injector, so one object builds the route list.
 */
@Singleton
class PerimetersModuleController @Inject()(implicit perimetersController: PerimetersController,
                                           configuration: Configuration)
    extends RPC2 {

  /**
   * Same form as CatchmentModuleController: each route pairs a handler with its routing key and the
   * class of the Reads it validates with, or None when the message is not read.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) = {
    // The alias only shortens the entries. Each Some holds the runtime class of the Reads or
    // Format object, not the class of the decoded value. The two None entries are getFolders and
    // getMortgages, which never read the message.
    val c = perimetersController
    (
      configuration,
      PERIMETERS_RPC,
      RoutingStore.RPC_EXCHANGE,
      Seq(
        (c.getFolders, PERIMETERS_FOLDER_ALL_READ, None, None),
        (c.getFolder, PERIMETERS_FOLDER_READ, Some(c.folderIdRead.getClass), None),
        (c.createFolder, PERIMETERS_FOLDER_INSERT, Some(PerimetersFolderInput.format.getClass), None),
        (c.updateFolder, PERIMETERS_FOLDER_UPDATE, Some(PerimetersFolder.format.getClass), None),
        (c.deleteFolder, PERIMETERS_FOLDER_DELETE, Some(c.folderIdRead.getClass), None),
        (c.getFolderOwners, PERIMETERS_FOLDER_OWNERS_READ, Some(c.folderIdRead.getClass), None),
        (c.getFolderLastEvent, PERIMETERS_FOLDER_EVENT_LAST_READ, Some(c.folderIdRead.getClass), None),
        (c.createFolderEvent, PERIMETERS_FOLDER_EVENT_INSERT, Some(PerimeterFolderEventInput.format.getClass), None),
        (c.getPerimeters, PERIMETERS_PERIMETER_ALL_READ, Some(c.folderIdRead.getClass), None),
        (c.getPerimeter, PERIMETERS_PERIMETER_READ, Some(c.perimeterKeyRead.getClass), None),
        (c.getPerimeterId, PERIMETERS_PERIMETER_ID_READ, Some(c.perimeterNameRead.getClass), None),
        (c.createPerimeter, PERIMETERS_PERIMETER_INSERT, Some(PerimeterInput.format.getClass), None),
        (c.updatePerimeter, PERIMETERS_PERIMETER_UPDATE, Some(Perimeter.format.getClass), None),
        (c.deletePerimeter, PERIMETERS_PERIMETER_DELETE, Some(c.perimeterKeyRead.getClass), None),
        (c.getFolderParcels, PERIMETERS_PARCEL_FOLDER_READ, Some(c.folderIdRead.getClass), None),
        (c.getParcels, PERIMETERS_PARCEL_ALL_READ, Some(c.perimeterKeyRead.getClass), None),
        (c.getParcel, PERIMETERS_PARCEL_READ, Some(SearchParcelsInput.format.getClass), None),
        (c.searchParcels, PERIMETERS_PARCEL_SEARCH, Some(SearchParcelsInput.format.getClass), None),
        (c.createParcel, PERIMETERS_PARCEL_INSERT, Some(PerimeterParcelInput.format.getClass), None),
        (c.updateParcel, PERIMETERS_PARCEL_UPDATE, Some(PerimeterParcelUpdate.format.getClass), None),
        (c.deleteParcel, PERIMETERS_PARCEL_DELETE, Some(PerimetersParcelInput.format.getClass), None),
        (c.getOwnersGroups, PERIMETERS_OWNER_GROUPS_READ, Some(c.perimeterKeyRead.getClass), None),
        (c.getOwnerGroups, PERIMETERS_OWNER_ACCOUNT_GROUPS_READ, Some(c.accountRead.getClass), None),
        (c.getOwners, PERIMETERS_OWNER_ACCOUNT_OWNERS_READ, Some(c.accountRead.getClass), None),
        (c.getPrivateOwner, PERIMETERS_OWNER_PRIVATE_READ, Some(c.privateOwnerRead.getClass), None),
        (c.getCompanyOwner, PERIMETERS_OWNER_COMPANY_READ, Some(c.companyOwnerRead.getClass), None),
        (c.createOwnerGroup, PERIMETERS_OWNER_GROUP_INSERT, Some(c.accountRead.getClass), None),
        (c.addOwnersToGroup, PERIMETERS_OWNER_GROUP_ADD, Some(c.groupOwnersRead.getClass), None),
        (c.updateOwners, PERIMETERS_OWNER_UPDATE, Some(c.ownersRead.getClass), None),
        (c.deleteOwners, PERIMETERS_OWNER_DELETE, Some(c.ownerIdsRead.getClass), None),
        (c.getMortgages, PERIMETERS_MORTGAGE_ALL_READ, None, None),
        (c.searchMortgages, PERIMETERS_MORTGAGE_SEARCH, Some(c.mortgageSearchRead.getClass), None),
        (c.createMortgage, PERIMETERS_MORTGAGE_INSERT, Some(MortgageInput.format.getClass), None),
        (c.updateMortgage, PERIMETERS_MORTGAGE_UPDATE, Some(Mortgage.format.getClass), None),
        (c.deleteMortgage, PERIMETERS_MORTGAGE_DELETE, Some(c.mortgageIdRead.getClass), None),
        (c.getDeeds, PERIMETERS_MORTGAGE_DEED_READ, Some(c.mortgageIdRead.getClass), None),
        (c.getDeedOwners, PERIMETERS_MORTGAGE_DEED_OWNERS_READ, Some(c.mortgageIdRead.getClass), None)
      )
    )
  }
}
