/*
 * Gives every test one lazily built Play application for the whole run, with helpers to get
 * injected instances, run raw SQL and make a request-reply call over RabbitMQ. All helpers go
 * through the same app, so its first use builds it and later tests share its database and
 * consumers.
 */
package support

import java.util.UUID
import java.util.concurrent.{ArrayBlockingQueue, TimeUnit}

import com.rabbitmq.client.{AMQP, BuiltinExchangeType, DefaultConsumer, Envelope}
import fr.aquasys.rabbitmq.api.Rabbit
import play.api.Application
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder

import scala.jdk.CollectionConverters._
import scala.reflect.ClassTag

/** The application as controllers.Module builds it, shared by every test class of the run. */
object TestApp {
  lazy val app: Application = new GuiceApplicationBuilder().build()

  def instance[T: ClassTag]: T = app.injector.instanceOf[T]

  /** Runs SQL statements on the application's database. */
  def exec(statements: String*): Unit = instance[Database].withConnection { c =>
    // Statements run in order on one connection; a failing one stops the rest.
    statements.foreach(s => c.createStatement().execute(s))
  }

  /** Sends a message through RabbitMQ and waits for the answer on a reply queue. */
  def rabbitCall(exchange: String, routingKey: String, body: String, headers: Map[String, String] = Map.empty): String = {
    // A connection per call, closed afterwards, so the server-named reply queue and its consumer
    // go with it.
    val connection = Rabbit.connect(app.configuration.underlying)
    try {
      val channel = connection.createChannel()
      channel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT)
      val replyQueue = channel.queueDeclare().getQueue
      val correlationId = UUID.randomUUID().toString
      // Capacity one keeps only the first matching answer; later offers return false and are
      // dropped.
      val answers = new ArrayBlockingQueue[String](1)
      // The consumer is registered before publishing so a fast answer is not missed; answers with
      // another correlation id are ignored.
      channel.basicConsume(replyQueue, true, new DefaultConsumer(channel) {
        override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit =
          if (props.getCorrelationId == correlationId) answers.offer(new String(body, "UTF-8"))
      })
      val props = new AMQP.BasicProperties.Builder().replyTo(replyQueue).correlationId(correlationId)
        .headers(headers.map { case (k, v) => k -> (v: AnyRef) }.asJava).build()
      channel.basicPublish(exchange, routingKey, props, body.getBytes("UTF-8"))
      // poll returns null after 20 seconds without answer, which becomes a failing assertion.
      Option(answers.poll(20, TimeUnit.SECONDS)).getOrElse(throw new AssertionError(s"no answer to $routingKey"))
    } finally connection.close()
  }
}
