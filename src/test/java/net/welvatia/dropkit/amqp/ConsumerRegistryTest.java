/*
 * Runs the registry, producer and consumers against the broker named by the class rule, each test
 * with its own queue name, connection, registry and producer. The factory's consumer records each
 * message in a blocking queue once its delivery returns, fails to map messages starting with a
 * brace, and counts a cancel down on a latch. The tests poll and await these for up to five
 * seconds.
 */
package net.welvatia.dropkit.amqp;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.welvatia.dropkit.amqp.testsupport.RabbitMQEnvironment;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class ConsumerRegistryTest {

	@ClassRule public static RabbitMQEnvironment rabbitMqEnvironment = new RabbitMQEnvironment();

	/**
	 * A random suffix keeps each test's queue apart, since register consumes exclusively and the
	 * broker refuses a second consumer on a shared name.
	 */
	private final String queueName = "dropkit-test-" + UUID.randomUUID();

	/** Each message whose delivery, acknowledgement included, has finished. */
	private final BlockingQueue<String> handled = new LinkedBlockingQueue<>();

	/**
	 * One cancel is expected, when the deleted-queue test removes the queue under its consumer.
	 */
	private final CountDownLatch cancelled = new CountDownLatch(1);

	private ConnectionFactory connectionFactory;
	private ConnectionHolder connectionHolder;
	private ConsumerRegistry consumerRegistry;
	private QueueProducer queueProducer;

	@Before
	public void setUp() {
		connectionFactory = new ConnectionFactory();
		connectionFactory.setHost(rabbitMqEnvironment.getRabbitMQFacade().host);
		connectionFactory.setPort(rabbitMqEnvironment.getRabbitMQFacade().port);
		connectionHolder = new ConnectionHolder(connectionFactory);
		consumerRegistry = new ConsumerRegistry(connectionHolder, (queue, channel, registry) -> new QueueConsumer(queue, channel, registry) {

			private String message;

			@Override
			public void simpleHandle(String message) throws IOException {
				// Stored before the brace check so that a message whose mapping fails is still
				// reported by handleDelivery.
				this.message = message;
				if (message.startsWith("{")) {
					throw new JsonMappingException(null, "not an order");
				}
			}

			@Override
			public void handleDelivery(String tag, Envelope env, AMQP.BasicProperties props, byte[] body) throws IOException {
				super.handleDelivery(tag, env, props, body);
				// Added only after the inherited handling has returned, so a polled message has
				// finished its delivery.
				handled.add(message);
			}

			@Override
			public void handleCancel(String consumerTag) {
				super.handleCancel(consumerTag);
				cancelled.countDown();
			}
		});
		queueProducer = new QueueProducer(connectionHolder, consumerRegistry);
	}

	@After
	public void tearDown() throws IOException {
		// Consumers go before the queue is deleted; closeConnection then also closes the channel
		// opened for the deletion.
		consumerRegistry.removeOldConsumers(0L);
		connectionHolder.createChannel().queueDelete(queueName);
		connectionHolder.closeConnection();
	}

	@Test
	public void handledAndUnmappableMessagesAreAcknowledged() throws Exception {
		// Non-ASCII characters check that the text arrives unchanged after submit encodes it as
		// UTF-8.
		queueProducer.submit("Grüße aus Köln ✓", queueName);
		queueProducer.submit("{broken", queueName);

		assertThat(handled.poll(5, TimeUnit.SECONDS)).isEqualTo("Grüße aus Köln ✓");
		assertThat(handled.poll(5, TimeUnit.SECONDS)).isEqualTo("{broken");
		// Closing the consumer's channel requeues whatever it left unacknowledged.
		consumerRegistry.removeOldConsumers(0L);
		// A passive declare reports the current message count, so zero means both messages, the
		// unmappable one included, were acknowledged rather than requeued.
		assertThat(connectionHolder.createChannel().queueDeclarePassive(queueName).getMessageCount()).isZero();
	}

	@Test
	public void deletedQueueUnregistersItsConsumer() throws Exception {
		final QueueConsumer first = consumerRegistry.register(queueName);
		connectionHolder.createChannel().queueDelete(queueName);
		assertThat(cancelled.await(5, TimeUnit.SECONDS)).isTrue();

		// register only declares the queue when it holds no consumer for that name, so this
		// message is delivered only if the cancel dropped the first consumer.
		queueProducer.submit("again", queueName);

		assertThat(handled.poll(5, TimeUnit.SECONDS)).isEqualTo("again");
		assertThat(consumerRegistry.register(queueName)).isNotSameAs(first);
	}

	@Test
	public void removeOldConsumersKeepsYoungerConsumers() throws IOException {
		final QueueConsumer consumer = consumerRegistry.register(queueName);

		// A consumer just registered is a few milliseconds old: 3 >= 60000 is false, so it stays;
		// with 0, 3 >= 0 holds and it goes.
		consumerRegistry.removeOldConsumers(60000L);
		assertThat(consumerRegistry.register(queueName)).isSameAs(consumer);

		consumerRegistry.removeOldConsumers(0L);
		assertThat(consumer.getChannel().isOpen()).isFalse();
		assertThat(consumerRegistry.register(queueName)).isNotSameAs(consumer);
	}

	@Test
	public void endpointDeclaresConfiguredQueueAndCloses() throws IOException {
		final AMQPConfiguration configuration = new AMQPConfiguration();
		configuration.setQueue(queueName);
		final Endpoint endpoint = new Endpoint(configuration, connectionFactory) {};

		assertThat(connectionHolder.createChannel().queueDeclarePassive(queueName).getQueue()).isEqualTo(queueName);
		endpoint.close();
		// Reads the endpoint's channel and connection fields directly, which the shared package
		// allows.
		assertThat(endpoint.channel.isOpen()).isFalse();
		assertThat(endpoint.connection.isOpen()).isFalse();
	}
}
