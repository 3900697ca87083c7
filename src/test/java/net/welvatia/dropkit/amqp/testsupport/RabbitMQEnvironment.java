package net.welvatia.dropkit.amqp.testsupport;

import org.junit.rules.ExternalResource;

/**
 * The local RabbitMQ broker the tests run against: localhost:5672, unless the system properties
 * rabbitmq.host and rabbitmq.port say otherwise.
 */
public class RabbitMQEnvironment extends ExternalResource {

    /**
     * Where the broker is reached
     */
    public static class RabbitMQFacade {
        /**
         * Read when the facade is built; the class rule builds one per test class.
         */
        public final String host = System.getProperty("rabbitmq.host", "localhost");
        /**
         * Integer.getInteger falls back to 5672 when the property is missing or not a number.
         */
        public final int port = Integer.getInteger("rabbitmq.port", 5672);
    }

    /**
     * Neither before nor after is overridden, so this rule starts no broker; one must already be
     * running.
     */
    private final RabbitMQFacade facade = new RabbitMQFacade();

    public RabbitMQFacade getRabbitMQFacade() {
        return this.facade;
    }
}
