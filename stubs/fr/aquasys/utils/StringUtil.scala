// Stand-in for the maker's utilities (fr.aquasys.utils): JSON text and SQL in-lists.
package fr.aquasys.utils

import play.api.libs.json.{Json, Writes}

object StringUtil {
  def stringify[A: Writes](value: A): String = Json.toJson(value).toString

  def inList[A](ids: Seq[A]): String = ids.mkString(",")
}
