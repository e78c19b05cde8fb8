/*
 * Bundles folder, perimeter and parcel integer ids with a Play JSON format.
 */
package domain.perimeters.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class PerimetersParcelInput (folderId: Int, perimeterId: Int, parcelId: Int)

object PerimetersParcelInput {
  /**
   * Jsonx derives reads and writes, using field names as JSON keys.
   */
  implicit val format: Format[PerimetersParcelInput] = Jsonx.formatCaseClass[PerimetersParcelInput]
}
