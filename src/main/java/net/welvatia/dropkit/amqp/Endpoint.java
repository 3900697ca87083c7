package net.welvatia.dropkit.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;

public abstract class Endpoint {

    /**
     * Channel
     */
    protected Channel channel;

    /**
     * Connection
     */
    protected Connection connection;

    /**
     * AMQP Configuration object
     */
    protected AMQPConfiguration configuration;

    /**
     * Constructor for the endpoint base class
     *
     * @param configuration the AMQP configuration
     * @param factory the connection factory
     * @throws IOException
     */
    public Endpoint(AMQPConfiguration configuration, ConnectionFactory factory) throws IOException {
        this.connection = factory.newConnection();
        try {
            this.channel = connection.createChannel();
            this.configuration = configuration;

            // Declares the queue non-durable, non-exclusive and not auto-deleted; if it already exists
            // with other settings, the broker refuses and closes the channel.
            channel.queueDeclare(configuration.getQueue(), false, false, false, null);
        } catch (IOException | RuntimeException e) {
            // Nothing else can close the connection when the constructor fails.
            connection.abort();
            throw e;
        }
    }

    /**
     * Closes connection & channel
     *
     * @throws IOException
     */
    public void close() throws IOException {
        // The channel must close first, because closing the connection also closes its channels.
        try {
            channel.close();
        } finally {
            connection.close();
        }
    }

}
