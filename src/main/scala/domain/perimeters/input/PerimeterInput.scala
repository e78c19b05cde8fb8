/*
 * Input for a perimeter, read from and written to JSON: folder and type ids, with optional name
 * and zoning.
 */
package domain.perimeters.input

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.Format

case class PerimeterInput(folderId: Int,
                          perimeterType: Int,
                          name: Option[String],
                          zoning: Option[String]
                        )


object PerimeterInput {
  /**
   * Derived from the field names, so renaming a field changes its JSON key.
   */
  implicit val format: Format[PerimeterInput] = Jsonx.formatCaseClass[PerimeterInput]
}
