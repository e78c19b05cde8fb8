/*
 * Groups an owner's private and company owner groups, serializable to and from JSON.
 */
package domain.perimeters.output

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class Owner(
  privateOwners: Seq[PrivateOwnerGroup],
  companyOwners: Seq[CompanyOwnerGroup])

object Owner {
  /**
   * Derived format maps each group list to a JSON field of the same name.
   */
  implicit val format: Format[Owner] = Jsonx.formatCaseClass[Owner]
}
