package dao.iaeau

import domain.iaeau.{HypeData, HypeResult}
import javax.inject.Inject
import play.api.Configuration
import play.api.libs.json.{JsObject, Json}
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * Client of the IA-Eau trend service, whose URL is the setting iaeau.url.
 */
class IAEauDao @Inject()(ws: WSClient, configuration: Configuration) {

  /**
   * Sends the series with the user and waits for the results, each given the qualitometer id that
   * it was asked for.
   */
  def getHype(user: String, qualitometerId: Double, data: Seq[HypeData]): Seq[HypeResult] = {
    val request = ws.url(configuration.get[String]("iaeau.url"))
      .post(Json.obj("user" -> user, "data" -> data))
    val response = Await.result(request, 2.minutes)
    response.json.as[Seq[JsObject]].map(r => (r + ("qualitometerId" -> Json.toJson(qualitometerId))).as[HypeResult])
  }
}
