// Stand-in for the maker's messaging library (fr.aquasys.rabbitmq): the perimeters queue and routing keys.
package fr.aquasys.rabbitmq.api.constant

object PerimetersRouting {
  val PERIMETERS_RPC = "perimeters-rpc"

  val PERIMETERS_FOLDER_ALL_READ = "perimeters.folder.all.read"
  val PERIMETERS_FOLDER_READ = "perimeters.folder.read"
  val PERIMETERS_FOLDER_INSERT = "perimeters.folder.insert"
  val PERIMETERS_FOLDER_UPDATE = "perimeters.folder.update"
  val PERIMETERS_FOLDER_DELETE = "perimeters.folder.delete"
  val PERIMETERS_FOLDER_OWNERS_READ = "perimeters.folder.owners.read"
  val PERIMETERS_FOLDER_EVENT_LAST_READ = "perimeters.folder.event.last.read"
  val PERIMETERS_FOLDER_EVENT_INSERT = "perimeters.folder.event.insert"

  val PERIMETERS_PERIMETER_ALL_READ = "perimeters.perimeter.all.read"
  val PERIMETERS_PERIMETER_READ = "perimeters.perimeter.read"
  val PERIMETERS_PERIMETER_ID_READ = "perimeters.perimeter.id.read"
  val PERIMETERS_PERIMETER_INSERT = "perimeters.perimeter.insert"
  val PERIMETERS_PERIMETER_UPDATE = "perimeters.perimeter.update"
  val PERIMETERS_PERIMETER_DELETE = "perimeters.perimeter.delete"

  val PERIMETERS_PARCEL_FOLDER_READ = "perimeters.parcel.folder.read"
  val PERIMETERS_PARCEL_ALL_READ = "perimeters.parcel.all.read"
  val PERIMETERS_PARCEL_READ = "perimeters.parcel.read"
  val PERIMETERS_PARCEL_SEARCH = "perimeters.parcel.search"
  val PERIMETERS_PARCEL_INSERT = "perimeters.parcel.insert"
  val PERIMETERS_PARCEL_UPDATE = "perimeters.parcel.update"
  val PERIMETERS_PARCEL_DELETE = "perimeters.parcel.delete"

  val PERIMETERS_OWNER_GROUPS_READ = "perimeters.owner.groups.read"
  val PERIMETERS_OWNER_ACCOUNT_GROUPS_READ = "perimeters.owner.account.groups.read"
  val PERIMETERS_OWNER_ACCOUNT_OWNERS_READ = "perimeters.owner.account.owners.read"
  val PERIMETERS_OWNER_PRIVATE_READ = "perimeters.owner.private.read"
  val PERIMETERS_OWNER_COMPANY_READ = "perimeters.owner.company.read"
  val PERIMETERS_OWNER_GROUP_INSERT = "perimeters.owner.group.insert"
  val PERIMETERS_OWNER_GROUP_ADD = "perimeters.owner.group.add"
  val PERIMETERS_OWNER_UPDATE = "perimeters.owner.update"
  val PERIMETERS_OWNER_DELETE = "perimeters.owner.delete"

  val PERIMETERS_MORTGAGE_ALL_READ = "perimeters.mortgage.all.read"
  val PERIMETERS_MORTGAGE_SEARCH = "perimeters.mortgage.search"
  val PERIMETERS_MORTGAGE_INSERT = "perimeters.mortgage.insert"
  val PERIMETERS_MORTGAGE_UPDATE = "perimeters.mortgage.update"
  val PERIMETERS_MORTGAGE_DELETE = "perimeters.mortgage.delete"
  val PERIMETERS_MORTGAGE_DEED_READ = "perimeters.mortgage.deed.read"
  val PERIMETERS_MORTGAGE_DEED_OWNERS_READ = "perimeters.mortgage.deed.owners.read"
}
