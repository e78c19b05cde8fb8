/*
 * Holds three optional parcel criteria, shared by getParcel and searchParcels, with their JSON
 * format.
 */
package domain.perimeters.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class SearchParcelsInput(cityCode: Option[String], section: Option[String], parcel: Option[String])

object SearchParcelsInput {
  implicit val format: Format[SearchParcelsInput] = Jsonx.formatCaseClass[SearchParcelsInput]
}
