package net.welvatia.dropkit.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Submits payloads to queues; the registry makes sure each queue has its consumer.
 */
public class QueueProducer {

	private final ConnectionHolder connectionHolder;

	private final ConsumerRegistry registry;

	public QueueProducer(final ConnectionHolder connectionHolder, final ConsumerRegistry registry) {
		this.connectionHolder = connectionHolder;
		this.registry = registry;
	}

	/**
	 * Publishes the payload as UTF-8 to the queue, on a channel that is closed again afterwards.
	 *
	 * @param payload the message
	 * @param queueName the queue
	 * @return the message id
	 * @throws IOException
	 */
	public UUID submit(final String payload, final String queueName) throws IOException {
		// Registering first declares the queue before publishing; the default exchange drops a
		// message whose queue doesn't exist.
		this.registry.register(queueName);
		final UUID messageId = UUID.randomUUID();
		final AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().messageId(messageId.toString()).build();
		// Each call gets its own channel, so concurrent submits never share one; the finally block
		// closes it even if publish throws.
		final Channel channel = this.connectionHolder.createChannel();
		try {
			channel.basicPublish("", queueName, props, payload.getBytes(StandardCharsets.UTF_8));
		} finally {
			channel.close();
		}
		return messageId;
	}
}
