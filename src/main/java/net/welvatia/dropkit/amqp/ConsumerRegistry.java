package net.welvatia.dropkit.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps at most one consumer per queue name, each on a channel of its own of the shared
 * connection.
 */
public class ConsumerRegistry {

	private final Logger log = LoggerFactory.getLogger(ConsumerRegistry.class);

	private final ConnectionHolder connectionHolder;

	private final QueueConsumerFactory consumerFactory;

	private final Map<String, QueueConsumer> consumers = new HashMap<>();

	public ConsumerRegistry(final ConnectionHolder connectionHolder, final QueueConsumerFactory consumerFactory) {
		this.connectionHolder = connectionHolder;
		this.consumerFactory = consumerFactory;
	}

	/**
	 * Returns the consumer of the queue, creating it if there is none: the queue is declared
	 * non-durable, non-exclusive and not auto-deleted, and consumed with manual acks as the only
	 * (exclusive) consumer, so the broker refuses a second registry on the same queue.
	 *
	 * @param queueName the queue
	 * @return the queue's consumer
	 * @throws IOException if the queue can't be declared or consumed
	 */
	public synchronized QueueConsumer register(final String queueName) throws IOException {
		// The whole method holds the registry's lock, so concurrent submitters for one queue
		// create only one consumer; the plain HashMap relies on every method being synchronized.
		QueueConsumer consumer = this.consumers.get(queueName);
		if (consumer == null) {
			final Channel channel = this.connectionHolder.createChannel();
			// Non-durable, non-exclusive, not auto-deleted, no arguments; the broker closes the
			// channel if the queue already exists with other settings.
			channel.queueDeclare(queueName, false, false, false, null);
			consumer = this.consumerFactory.createConsumer(queueName, channel, this);
			// autoAck false, an empty tag so the broker picks one, exclusive true; the returned
			// tag is kept for the later cancel, and a second exclusive consume on the queue is
			// refused by the broker.
			consumer.setRegisteredConsumerTag(channel.basicConsume(queueName, false, "", false, true, null, consumer));
			this.consumers.put(queueName, consumer);
		}
		return consumer;
	}

	/**
	 * Drops the consumer if it is still the one registered for its queue.
	 *
	 * @param consumer the consumer
	 */
	public synchronized void unregister(final QueueConsumer consumer) {
		// The two-argument remove drops the entry only if it still maps to this very consumer, so
		// a stale consumer never evicts its replacement.
		this.consumers.remove(consumer.getQueueName(), consumer);
	}

	/**
	 * Cancels, closes and drops every consumer that was last used at least maxAgeMillis ago.
	 *
	 * @param maxAgeMillis the age limit; 0 removes all consumers
	 */
	public synchronized void removeOldConsumers(final long maxAgeMillis) {
		// Read once so every consumer is measured against the same instant; with a limit of 60000,
		// a consumer last used 59 seconds ago stays.
		final long now = System.currentTimeMillis();
		final Iterator<QueueConsumer> iterator = this.consumers.values().iterator();
		while (iterator.hasNext()) {
			final QueueConsumer consumer = iterator.next();
			if (now - consumer.getLastUsed() >= maxAgeMillis) {
				// Marked and removed from the map before its channel is cancelled; removing
				// through the iterator avoids a ConcurrentModificationException.
				consumer.setUnregistering();
				iterator.remove();
				try {
					consumer.getChannel().basicCancel(consumer.getRegisteredConsumerTag());
					consumer.getChannel().close();
				} catch (IOException | ShutdownSignalException e) {
					this.log.warn("could not close consumer for queue {}", consumer.getQueueName(), e);
				}
			}
		}
	}
}
