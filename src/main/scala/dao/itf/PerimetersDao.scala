/*
 * Declares the persistence contract for perimeter folders and what is attached to them:
 * perimeters, parcels, owner groups holding private and company owners, mortgages with their
 * deeds, and folder events. Guice uses the Anorm-backed class unless another binding is given.
 * Folders are addressed by an Int id, and perimeters and parcels by that id plus their own, while
 * writes report an Int or a pair of Ints.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.anorm.AnormPerimetersDao
import domain.perimeters.input._
import domain.perimeters.output._
import org.joda.time.DateTime

@ImplementedBy(value = classOf[AnormPerimetersDao])
trait PerimetersDao {

  def getAll: Seq[PerimetersFolder]
  /**
   * Returns the folder itself rather than an Option, unlike getPerimeter, so a missing folder is
   * not expressed in the type.
   */
  def get(folderId: Int): PerimetersFolder
  def createPerimetersFolder(perimetersFolderInput: PerimetersFolderInput, user: String): Int
  def updatePerimetersFolder(perimetersFolder: PerimetersFolder, user: String): Int
  def deletePerimetersFolder(folderId: Int): Int

  def getPerimetersFolderPrivateOwners(folderId: Int): Seq[PrivateOwner]
  def getPerimetersFolderCompanyOwners(folderId: Int): Seq[CompanyOwner]

  def getPerimeters(folderId: Int): Seq[Perimeter]
  def getPerimeter(folderId: Int, perimeterId: Int): Option[Perimeter]
  /**
   * Returns a pair of Ints, where the other create methods return a single Int.
   */
  def createPerimeter(perimeterInput: PerimeterInput, user: String): (Int, Int)
  def updatePerimeter(perimeter: Perimeter, user: String): Int
  def deletePerimeter(folderId: Int, perimeterId: Int): Int

  def getPerimeterId(folderId: Int, name: String): Option[Int]

  def getFolderParcels(folderId: Int): Seq[PerimeterParcelOwners]
  def getParcels(folderId: Int, perimeterId: Int): Seq[PerimeterParcelOwners]
  /**
   * Takes the same input as searchParcels but yields at most one parcel, together with its owners.
   */
  def getParcel(searchParcelsInput: SearchParcelsInput): Option[PerimeterParcelWithOwners]
  /**
   * Parcel writes take an optional user, while folder and perimeter writes require one.
   */
  def createParcel(perimeterParcelInput: PerimeterParcelInput, user: Option[String]): Int
  def updateParcel(perimeterParcel: PerimeterParcelUpdate, user: Option[String]): Int
  def deleteParcel(folderId: Int, perimeterId: Int, parcelId: Int): Int
  def searchParcels(searchParcelsInput: SearchParcelsInput): Seq[Parcel]

  def getOwnersGroups(folderId: Int, perimeterId: Int): Seq[OwnerGroup]
  def getOwnerGroups(communalAccount: String, cityCode: String): Seq[OwnerGroup]
  def getPrivateGroupsOwners(group: String, cityCode: String): Seq[PrivateOwnerGroup]
  def getCompanyGroupsOwners(group: String, cityCode: String): Seq[CompanyOwnerGroup]
  def searchMortgages(publicationNumber: String, cityCode: String): Seq[Mortgage]
  def getMortgages: Seq[Mortgage]
  def getDeed(mortgageId: Int): Seq[Deed]
  def createMortgage(mortgageInput: MortgageInput): Int
  def updateMortgage(mortgage: Mortgage): Int

  def deleteDeed(mortgageId: Int): Int
  def getDeedPrivateOwners(mortgageId: Int): Seq[PrivateOwner]
  def getDeedCompanyOwners(mortgageId: Int): Seq[CompanyOwner]

  /**
   * Private owners are matched by name and birthdate, company owners by name alone.
   */
  def getPrivateOwner(name: String, birthdate: DateTime): Option[PrivateOwner]
  def getCompanyOwner(name: String): Option[CompanyOwner]
  def createOwnerGroup(communalAccount: String, cityCode: String): Int
  /**
   * Takes a group id of the same Int type that createOwnerGroup returns.
   */
  def addPrivateOwnersToGroup(groupId: Int, privateOwners: Seq[PrivateOwnerInput]): Int
  def addCompanyOwnersToGroup(groupId: Int, companyOwners: Seq[CompanyOwnerInput]): Int
  def updatePrivateOwners(privateOwners: Seq[PrivateOwner]): Int
  def updateCompanyOwners(companyOwners: Seq[CompanyOwner]): Int
  def deletePrivateOwners(privateOwnersIds: Seq[Int]): Int
  def deleteCompanyOwners(companyOwners: Seq[Int]): Int

  /**
   * Optional, so a folder may yield no last event.
   */
  def getPerimeterFolderLastEvent(folderId: Int): Option[PerimeterFolderEvent]

  def createPerimeterFolderEvent(perimeterFolderEventInput: PerimeterFolderEventInput): Int
}
