// Stand-in for the maker's data library (fr.aquasys.daeau): a user's link to a station.
package fr.aquasys.daeau.user.model

case class UserStation(login: String, stationType: String, code: String, accessType: Option[String])
