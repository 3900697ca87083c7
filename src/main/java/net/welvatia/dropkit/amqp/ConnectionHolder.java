package net.welvatia.dropkit.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the one connection that a registry and its producers share. It is opened on first use
 * and again once it has been closed.
 */
public class ConnectionHolder {

	private final Logger log = LoggerFactory.getLogger(ConnectionHolder.class);

	private final ConnectionFactory factory;

	private Connection connection;

	public ConnectionHolder(final ConnectionFactory factory) {
		this.factory = factory;
	}

	/**
	 * @return a new channel on the shared connection, which is opened if it isn't open
	 * @throws IOException
	 */
	public Channel createChannel() throws IOException {
		// The lock is held only while the connection is fetched; the channel is created outside
		// it.
		return getConnection().createChannel();
	}

	private synchronized Connection getConnection() throws IOException {
		// A connection that has been closed for any reason is replaced; channels of the old
		// connection are not reopened.
		if (this.connection == null || !this.connection.isOpen()) {
			this.connection = this.factory.newConnection();
		}
		return this.connection;
	}

	/**
	 * Closes the shared connection and with it all its channels.
	 */
	public synchronized void closeConnection() {
		if (this.connection != null && this.connection.isOpen()) {
			try {
				this.connection.close();
			} catch (IOException e) {
				this.log.warn("could not close connection", e);
			}
		}
		// Cleared even if closing failed, so the next use always opens a fresh connection.
		this.connection = null;
	}
}
