package net.welvatia.dropkit.amqp;

/**
 * Configuration of an AMQP endpoint.
 */
public class AMQPConfiguration {

    /**
     * Name of the queue
     */
    private String queue;

    public String getQueue() {
        return this.queue;
    }

    /**
     * No check is made here; a null or empty name is kept as given.
     */
    public void setQueue(String queue) {
        this.queue = queue;
    }

}
