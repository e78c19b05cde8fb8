/*
 * Declares reads of application settings: one value by key, pesticide names and excluded
 * producers.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.anorm.AnormAppParameterDao

@ImplementedBy(value = classOf[AnormAppParameterDao])
trait AppParameterDao {

  def get(key : String) : Option[String]

  def getPesticides(): Seq[String]

  def getExcludeProducer(): Seq[Double]

}
