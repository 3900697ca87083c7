/*
 * Exercises QueueProducer.submit against a RabbitMQ broker set up once for the class, checking
 * that submits return distinct non-null UUIDs and that consumers receive deliveries. Each test
 * gets a fresh ConnectionHolder built from the broker's host and port, a ConsumerRegistry whose
 * factory makes consumers that count down a shared latch, and a producer wired to both. Tests
 * either wait on the latch for deliveries, expect a second registry's submit on the same queue
 * name to throw, or spread submits across a 20-thread pool and collect every UUID.
 */
package net.welvatia.dropkit.amqp;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.welvatia.dropkit.amqp.testsupport.RabbitMQEnvironment;

import org.apache.commons.io.FileUtils;
import static org.assertj.core.api.Assertions.assertThat;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class QueueProducerTest {

    private static final String QUEUE_NAME = "queueName";
    
    /**
     * Static class rule, so one broker environment serves every test method; setUp reads its host
     * and port.
     */
    @ClassRule public static RabbitMQEnvironment rabbitMqEnvironment = new RabbitMQEnvironment();
    
    private QueueProducer queueProducer;
    private ConnectionHolder connectionHolder;
    private ConsumerRegistry consumerRegistry;
    /**
     * Starts at 2 and is decremented by every simpleHandle call from any consumer the factories
     * create, so await returns true after two decrements. JUnit 4 builds a new test instance per
     * method, so each test starts with a fresh count of 2.
     */
    private CountDownLatch queueConsumerIsCalled = new CountDownLatch(2);
    /**
     * Read in setUp and captured by the callables in the threaded tests.
     */
    String testPayload;

	@Before
    public void setUp() throws IOException {
        testPayload = FileUtils.readFileToString(new File("src/test/resources/payloadtest.txt"));
    	
        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost(rabbitMqEnvironment.getRabbitMQFacade().host);
        connectionFactory.setPort(rabbitMqEnvironment.getRabbitMQFacade().port);
        this.connectionHolder = new ConnectionHolder(connectionFactory);
        
        // The consumers ignore the message body; their only effect is counting down the latch,
        // which is how the tests observe a delivery.
        consumerRegistry = new ConsumerRegistry(connectionHolder, new QueueConsumerFactory() {
			
			@Override
			public QueueConsumer createConsumer(String queueName, Channel channel, ConsumerRegistry registry) {
				return new QueueConsumer(queueName, channel, registry) {
					
					@Override
					public void simpleHandle(String body) throws IOException {
						queueConsumerIsCalled.countDown();
					}
	
				};
			}
		});
        
        this.queueProducer = new QueueProducer(connectionHolder, consumerRegistry);
    }

    
    @After
	public void tearDown() {
    	// Removes consumers with 0L before the connection is closed, so removal still runs while
    	// the connection is open.
    	consumerRegistry.removeOldConsumers(0L);
		connectionHolder.closeConnection();
	}

    
	@Test
    public void test_submit_oneSubmitOnly() throws IOException, InterruptedException {
    	
        final String payload = FileUtils.readFileToString(new File("src/test/resources/payloadtest.txt"));
        
        UUID submit = queueProducer.submit(payload, QUEUE_NAME);
        // The test counts down once itself, so one delivery plus this call brings the latch from 2
        // to 0; a single submit is enough for the await to succeed.
        this.queueConsumerIsCalled.countDown();
		assertThat(this.queueConsumerIsCalled.await(5, TimeUnit.SECONDS)).isTrue();
		
		assertThat(submit).isNotNull();
		consumerRegistry.removeOldConsumers(0L);
    }
	
	@Test
    public void test_submit_twoSubmitsWithSameQueueNameOnSameConsumerRegistry() throws IOException, InterruptedException {
    	
        final String payload = FileUtils.readFileToString(new File("src/test/resources/payloadtest.txt"));
        
        final UUID submit = queueProducer.submit(payload, QUEUE_NAME);
        final UUID submit2 = queueProducer.submit(payload, QUEUE_NAME);
        
		// Fails if fewer than two deliveries arrive within 5 seconds.
		assertThat(this.queueConsumerIsCalled.await(5, TimeUnit.SECONDS)).isTrue();
		
		assertThat(submit).isNotNull();
		assertThat(submit2).isNotNull();
		assertThat(submit).isNotEqualTo(submit2);
		consumerRegistry.removeOldConsumers(0L);
    }

	@Test
    public void test_submit_twoSubmitsWithSameQueueNameOnDifferentConsumerRegistries() throws IOException, InterruptedException {
    	
        final String payload = FileUtils.readFileToString(new File("src/test/resources/payloadtest.txt"));
        
        // Two more registries share the same ConnectionHolder and queue name as the main one, each
        // with its own factory whose consumers count down the same latch.
        ConsumerRegistry consumerRegistryBlue = new ConsumerRegistry(connectionHolder, new QueueConsumerFactory() {
			
			@Override
			public QueueConsumer createConsumer(String queueName, Channel channel, ConsumerRegistry registry) {
				return new QueueConsumer(queueName, channel, registry) {
					
					@Override
					public void simpleHandle(String body) throws IOException {
						queueConsumerIsCalled.countDown();
					}
	
				};
			}
		});
        
        QueueProducer queueProducerBlue= new QueueProducer(connectionHolder, consumerRegistryBlue);
        
        ConsumerRegistry consumerRegistryGreen = new ConsumerRegistry(connectionHolder, new QueueConsumerFactory() {
			
			@Override
			public QueueConsumer createConsumer(String queueName, Channel channel, ConsumerRegistry registry) {
				return new QueueConsumer(queueName, channel, registry) {
					
					@Override
					public void simpleHandle(String body) throws IOException {
						queueConsumerIsCalled.countDown();
					}
	
				};
			}
		});
        
        QueueProducer queueProducerGreen = new QueueProducer(connectionHolder, consumerRegistryGreen);
        
        final UUID submit = queueProducerBlue.submit(payload, QUEUE_NAME);
        
		assertThat(submit).isNotNull();
		// The test passes only if submitting through the second registry throws; the return in the
		// catch skips the RuntimeException below, which is thrown when the submit does not fail.
		try {
			queueProducerGreen.submit(payload, QUEUE_NAME);
		} catch (Exception e) {
			System.out.println("got expected expected exception");
			return;
		}finally {
			// Runs on both paths, including the early return from the catch block.
			consumerRegistry.removeOldConsumers(0L);
		}
		throw new RuntimeException();
    }
	
	@Test
    public void test_submit_WithDifferentThreads_sameProducer() throws IOException, InterruptedException, ExecutionException {
    	
        // 20 threads submit concurrently through one producer, so submit and the consumer lookup
        // it depends on are exercised under contention; the pool is shut down once all are submitted.
        ListeningScheduledExecutorService executor = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(20));
        
        List<ListenableFuture<UUID>> allFutures = new ArrayList<>();

		final int NUMBER_OF_MESSAGES = 2000;
		for (int i = 0; i < NUMBER_OF_MESSAGES; i++) {
			ListenableFuture<UUID> submitFuture = executor.submit(new Callable<UUID>() {
				@Override
				public UUID call() throws Exception {
					return queueProducer.submit(testPayload, QUEUE_NAME);
				}
			});
			allFutures.add(submitFuture);
		}
		// shutdown accepts no new tasks but lets the 2000 already queued run to completion.
		executor.shutdown();
		
		// allAsList fails if any submit throws, and get then rethrows that failure as
		// ExecutionException; on success the list holds one UUID per future in submission order,
		// so its size equals NUMBER_OF_MESSAGES.
		ListenableFuture<List<UUID>> resultFuture = Futures.allAsList(allFutures);
		List<UUID> generatedUUIDs = resultFuture.get();
		System.out.println("Created " + generatedUUIDs.size() + " uuids.");
		consumerRegistry.removeOldConsumers(0L);
		assertThat(generatedUUIDs.size()).isEqualTo(NUMBER_OF_MESSAGES);
		
    }
	
	@Test
    public void test_submit_WithDifferentThreads_differentProducer() throws IOException, InterruptedException, ExecutionException {
    	
        ListeningScheduledExecutorService executor = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(20));
        
        List<ListenableFuture<UUID>> allFutures = new ArrayList<>();

		final int NUMBER_OF_MESSAGES = 5000;
		for (int i = 0; i < NUMBER_OF_MESSAGES; i++) {
			// Each task gets its own producer, but all 5000 share one ConnectionHolder and
			// ConsumerRegistry, so concurrent access falls on those shared objects instead of one
			// producer.
			final QueueProducer myQueueProducer = new QueueProducer(connectionHolder, consumerRegistry);
			ListenableFuture<UUID> submitFuture = executor.submit(new Callable<UUID>() {
				@Override
				public UUID call() throws Exception {
					return myQueueProducer.submit(testPayload, QUEUE_NAME);
				}
			});
			allFutures.add(submitFuture);
		}
		executor.shutdown();
		
		ListenableFuture<List<UUID>> resultFuture = Futures.allAsList(allFutures);
		List<UUID> generatedUUIDs = resultFuture.get();
		System.out.println("Created " + generatedUUIDs.size() + " uuids.");
		// Clean-up runs before the assertion, so the registry is cleared even if the size check
		// fails; it is skipped only when get throws.
		consumerRegistry.removeOldConsumers(0L);
		assertThat(generatedUUIDs.size()).isEqualTo(NUMBER_OF_MESSAGES);
		
    }
}
