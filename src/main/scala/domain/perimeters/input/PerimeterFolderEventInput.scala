/*
 * Describes a perimeter folder event sent as input, with a Play JSON format derived from its five
 * fields.
 */
package domain.perimeters.input

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

// Dates are read and written with DateTimeFormatUtil's datetimeFormat
case class PerimeterFolderEventInput(
  folderId: Int,
  startDate: DateTime,
  comment: String,
  updateLogin: String,
  updateDate: DateTime
)

object PerimeterFolderEventInput {
  /**
   * Jsonx derives reads and writes keyed by the field names, so renaming a field changes the
   * expected JSON.
   */
  implicit val format: Format[PerimeterFolderEventInput] = Jsonx.formatCaseClass[PerimeterFolderEventInput]
}
