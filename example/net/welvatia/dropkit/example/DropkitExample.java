/*
 * Asks the local identity provider for a one-minute token for each name after the queue name and
 * authenticates it. It submits a greeting for each accepted user to the queue, whose consumer
 * prints it. A semaphore lets the main thread wait for those deliveries before shutting everything
 * down.
 */
package net.welvatia.dropkit.example;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.welvatia.dropkit.amqp.ConnectionHolder;
import net.welvatia.dropkit.amqp.ConsumerRegistry;
import net.welvatia.dropkit.amqp.QueueConsumer;
import net.welvatia.dropkit.amqp.QueueProducer;
import net.welvatia.dropkit.oauth.jwks.OAuth2AuthenticatorJWKS;
import net.welvatia.dropkit.oauth.models.User;
import net.welvatia.dropkit.oauth.token.OAuth2TokenConfig;
import net.welvatia.dropkit.stubs.IdentityProviderStub;

/**
 * Authenticates each user named on the command line with a token from the stand-in identity
 * provider and submits a message naming each authenticated user to the queue, whose consumer
 * prints it. Arguments: the queue name, then one or more user names.
 */
public class DropkitExample {

    public static void main(String[] args) throws Exception {
        final IdentityProviderStub provider = new IdentityProviderStub();
        final OAuth2TokenConfig config = new OAuth2TokenConfig();
        config.setJwksUrl(provider.getJwksUrl());
        final OAuth2AuthenticatorJWKS<User> authenticator = new OAuth2AuthenticatorJWKS<>(config, User.class);

        // Starts with no permits; each finished delivery adds one, and the final wait takes one
        // per submitted message.
        final Semaphore delivered = new Semaphore(0);
        final ConnectionHolder connectionHolder = new ConnectionHolder(new ConnectionFactory());
        final ConsumerRegistry registry = new ConsumerRegistry(connectionHolder, (queue, channel, reg) -> new QueueConsumer(queue, channel, reg) {

            @Override
            public void simpleHandle(String message) {
                System.out.println("received from " + queue + ": " + message);
            }

            @Override
            public void handleDelivery(String tag, Envelope env, AMQP.BasicProperties props, byte[] body) throws IOException {
                // Releasing only after the inherited handling returns means a permit stands for a
                // fully handled delivery.
                super.handleDelivery(tag, env, props, body);
                delivered.release();
            }
        });
        final QueueProducer producer = new QueueProducer(connectionHolder, registry);

        int submitted = 0;
        // Skips args[0], the queue name; with only a queue name the list is empty and nothing is
        // submitted.
        for (String name : Arrays.asList(args).subList(1, args.length)) {
            // The token expires 60000 ms, one minute, from now.
            final Optional<User> user = authenticator.authenticate(provider.issueToken(name, new Date(System.currentTimeMillis() + 60000)));
            if (user.isPresent()) {
                producer.submit("hello from " + user.get().getName(), args[0]);
                submitted++;
            } else {
                System.out.println("refused: '" + name + "'");
            }
        }
        // Waits up to ten seconds for the submitted messages, e.g. two accepted of three names
        // wait for two permits; the result is not checked, so a timeout just proceeds to shutdown.
        delivered.tryAcquire(submitted, 10, TimeUnit.SECONDS);
        // An age limit of 0 cancels every consumer and closes its channel before the connection is
        // closed.
        registry.removeOldConsumers(0);
        connectionHolder.closeConnection();
        provider.stop();
    }
}
