/*
 * Declares trend storage: saving hype results for listed parameters within an optional date range,
 * and deleting them by qualito ids and range.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.anorm._
import domain.iaeau.HypeResult
import org.joda.time.DateTime

@ImplementedBy(value = classOf[AnormTrendDao])
trait TrendDao{
  def createFromHype(hypeResults : Seq[HypeResult], listParameters : Seq[String], startDate : Option[DateTime], endDate : Option[DateTime]) : Int

  def deleteHype(qualitoIds : Seq[Double], startDate : Option[DateTime], endDate : Option[DateTime]) : Int
}
