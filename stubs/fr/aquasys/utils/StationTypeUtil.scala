// Stand-in for the maker's utilities (fr.aquasys.utils): station types of the user-station links.
package fr.aquasys.utils

object StationTypeUtil {
  val CATCHMENT = "catchment"
}
