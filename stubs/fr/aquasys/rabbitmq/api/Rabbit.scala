// Stand-in for the maker's messaging library (fr.aquasys.rabbitmq): the RabbitMQ connection and the
// request/reply loop shared by RPC, RPC2 and Model, over com.rabbitmq:amqp-client.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client._
import com.typesafe.config.Config
import play.api.Logger
import play.api.libs.json.{JsValue, Json}

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

object Rabbit {
  private val logger = Logger("rabbitmq")

  def connect(config: Config): Connection = {
    val factory = new ConnectionFactory()
    factory.setHost(config.getString("rabbitmq.host"))
    factory.setPort(config.getInt("rabbitmq.port"))
    factory.setUsername(config.getString("rabbitmq.user"))
    factory.setPassword(config.getString("rabbitmq.password"))
    factory.setVirtualHost(config.getString("rabbitmq.virtualHost"))
    factory.newConnection()
  }

  /** Declares the exchange and the queue, binds each routing key, and answers each request on its reply-to queue. */
  def serve(config: Config, queue: String, exchange: String,
            routes: Seq[(String, (JsValue, Map[String, Any], String, String) => String)]): Unit = {
    val channel = connect(config).createChannel()
    channel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT)
    channel.queueDeclare(queue, false, false, true, null)
    routes.foreach { case (key, _) => channel.queueBind(queue, exchange, key) }
    val handlers = routes.toMap

    channel.basicConsume(queue, false, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit = {
        val key = envelope.getRoutingKey
        val headers: Map[String, String] = Option(props.getHeaders).map(_.asScala.toMap.map { case (k, v) => k -> String.valueOf(v) }).getOrElse(Map.empty)
        val answer = try {
          handlers.get(key) match {
            case Some(handler) =>
              handler(Json.parse(body), headers, headers.getOrElse("module", ""), headers.getOrElse("user", ""))
            case None => Json.obj("error" -> 404).toString
          }
        } catch {
          case NonFatal(e) =>
            logger.error(s"Error on $queue with routing key $key", e)
            Json.obj("error" -> 500).toString
        }
        if (props.getReplyTo != null) {
          val replyProps = new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId).build()
          channel.basicPublish("", props.getReplyTo, replyProps, answer.getBytes("UTF-8"))
        }
        channel.basicAck(envelope.getDeliveryTag, false)
      }
    })
    logger.info(s"Listening on queue $queue (exchange $exchange): ${routes.map(_._1).mkString(", ")}")
  }

  /** Consumes job messages with the routing key on the job exchange. */
  def consumeJobs(config: Config, routingKey: String, job: (String, Array[Byte]) => Unit): Unit = {
    val channel = connect(config).createChannel()
    channel.exchangeDeclare(RoutingStore.JOB_EXCHANGE, BuiltinExchangeType.DIRECT)
    channel.queueDeclare(routingKey, false, false, true, null)
    channel.queueBind(routingKey, RoutingStore.JOB_EXCHANGE, routingKey)
    channel.basicConsume(routingKey, false, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit = {
        try job(envelope.getRoutingKey, body)
        catch { case NonFatal(e) => logger.error(s"Error in job ${envelope.getRoutingKey}", e) }
        channel.basicAck(envelope.getDeliveryTag, false)
      }
    })
    logger.info(s"Listening for jobs $routingKey on exchange ${RoutingStore.JOB_EXCHANGE}")
  }
}
