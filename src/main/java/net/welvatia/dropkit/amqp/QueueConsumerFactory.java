package net.welvatia.dropkit.amqp;

import com.rabbitmq.client.Channel;

/**
 * Creates the consumer of a queue; handed to the {@link ConsumerRegistry} by the library's caller.
 */
public interface QueueConsumerFactory {

	/**
	 * @param queueName the queue to consume
	 * @param channel the channel of the consumer
	 * @param registry the registry the consumer belongs to
	 * @return a new consumer of that queue
	 */
	QueueConsumer createConsumer(String queueName, Channel channel, ConsumerRegistry registry);
}
