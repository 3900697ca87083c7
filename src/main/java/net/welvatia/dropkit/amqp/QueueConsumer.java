/*
 * Consumes RabbitMQ deliveries for one queue. Each body is decoded as UTF-8 text and handed to the
 * subclass's simpleHandle, then acknowledged. Each delivery also refreshes a last-used timestamp
 * that callers can read. When the broker confirms or forces a cancel, or the channel or connection
 * shuts down, the consumer removes itself from the ConsumerRegistry. The unregistering flag, which
 * callers can also set beforehand, guards against unregistering it repeatedly.
 */
package net.welvatia.dropkit.amqp;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QueueConsumer extends DefaultConsumer {

	private final Logger log = LoggerFactory.getLogger(QueueConsumer.class);

	private final String queueName;

	private final ConsumerRegistry registry;

	/**
	 * Consumer tag stored by whoever registers this consumer; the broker callbacks here never set
	 * it.
	 */
	private String registeredConsumerTag;

	/**
	 * Volatile so that a flag set through setUnregistering on another thread is seen by the broker
	 * callbacks, which then skip calling the registry.
	 */
	private volatile boolean unregistering = false;

	/**
	 * Epoch milliseconds of the latest delivery, or of construction if no delivery has arrived
	 * yet.
	 */
	private volatile long lastUsed;

	private final Charset utf8 = Charset.forName("UTF-8");

	public QueueConsumer(final String queueName, final Channel channel, final ConsumerRegistry registry) {
		super(channel);
		this.queueName = queueName;
		this.registry = registry;
		this.lastUsed = System.currentTimeMillis();

	}

	public String getQueueName() {
		return queueName;
	}

	public String getRegisteredConsumerTag() {
		return this.registeredConsumerTag;
	}

	public void setRegisteredConsumerTag(final String consumerTag) {
		this.registeredConsumerTag = consumerTag;
	}

	public void setUnregistering() {
		this.unregistering = true;
	}

	public long getLastUsed() {
		return this.lastUsed;
	}

	@Override
	public void handleDelivery(final String consumerTag, final Envelope env, final AMQP.BasicProperties props,
			final byte[] body) throws IOException {

		this.log.debug("received message {} from queue {}", props.getMessageId(), this.queueName);
		this.lastUsed = System.currentTimeMillis();
		final String stringBody = new String(body, this.utf8);
		long startTime = System.currentTimeMillis();
		try {
			// A JsonMappingException from the handler is only logged, so the message is still
			// acknowledged below; any other IOException propagates and skips the ack.
			simpleHandle(stringBody);
		} catch (JsonMappingException e) {
			this.log.warn("can not handle message: {}", stringBody);
		}
		long duration = System.currentTimeMillis() - startTime;
		this.log.debug("finished message in time: {}", DurationFormatUtils.formatDurationWords(duration, true, false));

		try {
			// Acknowledges only this delivery tag (multiple=false), and only after handling has
			// finished.
			this.getChannel().basicAck(env.getDeliveryTag(), false);
		} catch (AlreadyClosedException e) {
			// A closed channel is tolerated only after at least 120000 ms of processing: a 150000
			// ms message logs and returns, while a 5000 ms one rethrows the exception.
			if (duration < 120000) {
				throw e;
			} else {
				this.log.info("Received expected exception {} during long processing message, which takes: {}", e.getClass().getSimpleName(), DurationFormatUtils.formatDurationWords(duration, true, false));
			}
		}
	}

	public abstract void simpleHandle(String message) throws IOException;

	@Override
	public void handleConsumeOk(final String consumerTag) {

		this.log.info("consumer started consuming for queue {}, consumerTag={}", this.queueName, consumerTag);
	}

	@Override
	public void handleCancelOk(final String consumerTag) {

		this.log.info("consumer for queue {}, consumerTag={}, was regularly cancelled. unregister it.", this.queueName,
				consumerTag);

		// The flag is set before unregistering so that later cancel or shutdown callbacks do not
		// unregister this consumer again.
		if (!this.unregistering) {
			this.unregistering = true;
			this.registry.unregister(this);
		}
	}

	@Override
	public void handleCancel(final String consumerTag) {

		this.log.info(
				"consumer for queue {}, consumerTag={}, was cancelled, e.g. because queue was deleted. unregister it.",
				this.queueName, consumerTag);

		if (!this.unregistering) {
			this.unregistering = true;
			this.registry.unregister(this);
		}
	}

	@Override
	public void handleShutdownSignal(final String consumerTag, final ShutdownSignalException e) {

		this.log.info("{} for consumer for queue {}, consumerTag={}, was closed. unregister consumer.",
				e.isHardError() ? "connection" : "channel", this.queueName, consumerTag);

		if (!this.unregistering) {
			this.unregistering = true;
			this.registry.unregister(this);
		}
	}
}
