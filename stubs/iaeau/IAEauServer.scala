// Stand-in for the IA-Eau trend service: on POST /hype it takes a measurement series, sorts it by date and
// returns a Mann-Kendall / Sen's slope trend, plus a Pettitt break (medians and slopes on each side) when one is found.
package iaeau

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.joda.time.format.ISODateTimeFormat
import play.api.libs.json._

object IAEauServer {

  private val MillisPerYear = 365.25 * 24 * 3600 * 1000
  private val parser = ISODateTimeFormat.dateTimeParser().withZoneUTC()
  private val printer = ISODateTimeFormat.dateTime().withZoneUTC()

  private case class Point(date: Long, value: Double)

  private def sign(d: Double): Int = if (d > 0) 1 else if (d < 0) -1 else 0

  private def median(xs: Seq[Double]): Double = {
    val s = xs.sorted
    val n = s.length
    if (n % 2 == 1) s(n / 2) else (s(n / 2 - 1) + s(n / 2)) / 2
  }

  private def mannKendall(ps: IndexedSeq[Point]): Int =
    (for (i <- ps.indices; j <- i + 1 until ps.length) yield sign(ps(j).value - ps(i).value)).sum

  // Sen's slope per year; 0 when there is no pair of distinct dates.
  private def senSlope(ps: IndexedSeq[Point]): Double = {
    val slopes = for {
      i <- ps.indices; j <- i + 1 until ps.length if ps(j).date != ps(i).date
    } yield (ps(j).value - ps(i).value) / ((ps(j).date - ps(i).date) / MillisPerYear)
    if (slopes.isEmpty) 0.0 else median(slopes)
  }

  // Pettitt test: the number of values before the break (t*), when p < 0.05.
  private def pettitt(ps: IndexedSeq[Point]): Option[Int] = {
    val n = ps.length
    var u = 0L
    var bestK = -1L
    var bestT = 0
    for (t <- 1 until n) {
      // U_t = U_{t-1} + sum over all j of sign(x_j - x_t), with x_t the t-th value (1-based)
      val x = ps(t - 1).value
      u += ps.map(p => sign(p.value - x)).sum
      if (math.abs(u) > bestK) { bestK = math.abs(u); bestT = t }
    }
    val k = bestK.toDouble
    val p = 2 * math.exp(-6 * k * k / (math.pow(n, 3) + math.pow(n, 2)))
    if (p < 0.05) Some(bestT) else None
  }

  private def compute(points: Seq[Point]): JsArray = {
    val ps = points.sortBy(_.date).toIndexedSeq
    if (ps.length < 4) JsArray()
    else {
      val trend = Json.obj("statisticsType" -> 1, "result1" -> mannKendall(ps), "coefficient1" -> senSlope(ps),
        "breakDate" -> JsNull, "result2" -> JsNull, "coefficient2" -> JsNull)
      val break = pettitt(ps).map { t =>
        val (before, after) = ps.splitAt(t)
        Json.obj("statisticsType" -> 2, "result1" -> median(before.map(_.value)), "coefficient1" -> senSlope(before),
          "breakDate" -> printer.print(ps(t - 1).date), "result2" -> median(after.map(_.value)),
          "coefficient2" -> senSlope(after))
      }
      JsArray(trend +: break.toSeq)
    }
  }

  private def parse(body: String): Seq[Point] = {
    val data = (Json.parse(body) \ "data").as[Seq[JsValue]]
    data.map(d => Point(parser.parseMillis((d \ "sampleDate").as[String]), (d \ "result").as[Double]))
  }

  private def respond(ex: HttpExchange, status: Int, json: JsValue): Unit = {
    val bytes = Json.stringify(json).getBytes(StandardCharsets.UTF_8)
    ex.getResponseHeaders.set("Content-Type", "application/json")
    ex.sendResponseHeaders(status, bytes.length.toLong)
    ex.getResponseBody.write(bytes)
    ex.close()
  }

  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(port), 0)
    server.createContext("/", (ex: HttpExchange) => {
      val body = new String(ex.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
      if (ex.getRequestMethod != "POST" || ex.getRequestURI.getPath != "/hype")
        respond(ex, 400, Json.obj("error" -> s"unknown request ${ex.getRequestMethod} ${ex.getRequestURI.getPath}"))
      else {
        val result = try Right(compute(parse(body))) catch { case e: Exception => Left(e.toString) }
        result match {
          case Right(json) => respond(ex, 200, json)
          case Left(error) => respond(ex, 400, Json.obj("error" -> s"bad request: $error"))
        }
      }
    })
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    val port = args.headOption.orElse(sys.env.get("IAEAU_PORT")).map(_.toInt).getOrElse(9100)
    val server = start(port)
    println(s"IA-Eau trend stand-in listening on port ${server.getAddress.getPort}")
  }
}
