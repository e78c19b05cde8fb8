// Stand-in for the maker's utilities (fr.aquasys.utils): the JSON form of dates, ISO-8601 both ways.
package fr.aquasys.utils

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import play.api.libs.json._

import scala.util.Try

object DateTimeFormatUtil {
  implicit val datetimeFormat: Format[DateTime] = Format(
    {
      case JsString(s) => Try(JsSuccess(ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(s)))
        .getOrElse(JsError("error.expected.date.isoformat"))
      case _ => JsError("error.expected.date")
    },
    (d: DateTime) => JsString(ISODateTimeFormat.dateTime().print(d)))

  /** A missing or null date reads as None. */
  implicit val datetimeFormatOpt: Format[Option[DateTime]] = Format(
    Reads.optionWithNull(datetimeFormat),
    (d: Option[DateTime]) => d.map(datetimeFormat.writes).getOrElse(JsNull))
}
