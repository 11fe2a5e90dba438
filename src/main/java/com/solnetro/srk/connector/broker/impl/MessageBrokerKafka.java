/*
 * Wraps Kafka behind the message-broker interface: each instance, tied to one application
 * identifier, owns an admin client, a string producer, a five-thread handler pool and, once a
 * listener is set, a single consumer thread. Construction ensures the consumer topic exists and
 * builds the producer, but nothing is consumed until setOnMessageReceived is called. Outgoing
 * messages all go through one asynchronous send path whose outcome is only logged. Incoming
 * records are polled on the consumer thread and handed to the pool for the listener. Subscription
 * changes from other threads and the poll loop share the consumer under its own monitor, and
 * stopBroker tears everything down starting with the consumer.
 */
package com.solnetro.srk.connector.broker.impl;

import com.google.gson.JsonObject;
import com.solnetro.srk.connector.broker.ConsumerTopic;
import com.solnetro.srk.connector.broker.MessageBrokerInterface;
import com.solnetro.srk.connector.broker.MessageBrokerTopics;
import com.solnetro.srk.connector.config.MessageBrokerConfig;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.CreatePartitionsResult;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DeleteConsumerGroupsResult;
import org.apache.kafka.clients.admin.DeleteTopicsResult;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageBrokerKafka implements MessageBrokerInterface{
	/**
	 * JSON property names that sendDataToRequestHandlerModule writes (RECEIVER, IMEI) or strips
	 * (RH_TOPIC_NAME) on the outgoing copy of a message.
	 */
	public static final String RECEIVER = "recvr";
	public static final String IMEI = "imei";
	public static final String RH_TOPIC_NAME = "rhTopicName";

	/**
	 * Upper bound on each poll; since poll runs while holding the consumer monitor, it also bounds
	 * how long a subscription change from another thread waits for that lock.
	 */
	private static final int POLL_TIMEOUT_MS = 100;
	/**
	 * Also reused by closeConsumer as the join timeout for the consumer thread, so a full stop can
	 * take up to about 25 s: 5 for the consumer, 5 for the producer, 5 plus 5 for the pool and 5
	 * for the admin client.
	 */
	private static final int EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS = 5;
	private static final int ADMIN_CLIENT_CLOSE_TIMEOUT_SECONDS = 5;
	private static final int KAFKA_PRODUCER_CLOSE_TIMEOUT_SECONDS = 5;
	/**
	 * The logger name carries the application identifier in brackets, so several instances in one
	 * process log under separate names.
	 */
	private final Logger logger;

	/**
	 * Used as bootstrap.servers by the admin client, the default producer and consumer settings,
	 * and the short-lived admin client in deleteTopic.
	 */
	private final String BOOTSTRAP_SERVER_ADDRESS;
	private final String APP_IDENTIFIER;
	/**
	 * The topic the consumer subscribes to first; it is also ensured at construction and supplies
	 * the group id for the default consumer settings.
	 */
	private final ConsumerTopic consumerTopic;

	/**
	 * May be null if creation failed; createTopicsIfNotExists retries creating it, and stopBroker
	 * sets it back to null.
	 */
	private Admin kafkaAdmin;
	/**
	 * Set to null by stopBroker, after which sends are refused with an error log rather than an
	 * exception.
	 */
	private KafkaProducer<String, String> kafkaProducer;
	/**
	 * Null until setOnMessageReceived starts a thread and again after closeConsumer; the add,
	 * remove and set methods read and replace it under consumerThreadLock.
	 */
	private KafkaConsumerThread consumerThread;
	/**
	 * Runs listener callbacks; with five threads, records polled in order may be handled
	 * concurrently and finish out of order.
	 */
	private ExecutorService executor;
	/**
	 * When non-null, replaces the default producer settings wholesale, so it must itself carry
	 * bootstrap servers and serializers; only client.id is added.
	 */
	private final Properties producerProperties;

	/**
	 * Same rule for the consumer: when given, none of the defaults apply, including the group id
	 * from consumerTopic.
	 */
	private final Properties consumerProperties;

	/**
	 * Convenience form that uses the built-in producer and consumer defaults.
	 */
	public MessageBrokerKafka(MessageBrokerConfig messageBroker, String appIdentifier, ConsumerTopic consumerTopic) {
		this(messageBroker, appIdentifier, consumerTopic, null, null);
	}

	public MessageBrokerKafka(MessageBrokerConfig messageBroker, String appIdentifier, ConsumerTopic consumerTopic,
							  Properties producerProperties,
							  Properties consumerProperties) {
		logger = LoggerFactory.getLogger(MessageBrokerKafka.class.getName() + "[" + appIdentifier + "]");
		this.BOOTSTRAP_SERVER_ADDRESS = messageBroker.getAllServers();
		this.APP_IDENTIFIER = appIdentifier;
		// A null consumer topic fails here, before any client is created.
		this.consumerTopic = Objects.requireNonNull(consumerTopic, "Consumer topic cannot be null");

		this.producerProperties = producerProperties;
		this.consumerProperties = consumerProperties;

		// The admin client comes first because topic creation below needs it; a failure is logged,
		// not thrown, and the producer is still built.
		this.kafkaAdmin = createKafkaAdmin();

		if (this.kafkaAdmin != null) {
			createTopicsIfNotExists(List.of(this.consumerTopic));
		} else {
			logger.error("KafkaAdmin initialization failed. Cannot ensure consumer topic {} exists.", this.consumerTopic.getTopicName());
		}

		this.kafkaProducer = createKafkaProducer();
		// The pool exists before any consumer thread can start, and the poll loop relies on it
		// being non-null when dispatching records.
		this.executor = Executors.newFixedThreadPool(5);
	}
	/**
	 * Returns null instead of throwing so the constructor can carry on; callers check for null.
	 */
	private Admin createKafkaAdmin() {
		try {
			Properties properties = new Properties();
			properties.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);
			return Admin.create(properties);
		} catch (Exception e) {
			logger.error("Failed to create Kafka AdminClient for app {}: {}", APP_IDENTIFIER, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Builds the producer from either the supplied properties or a default set, then sets
	 * client.id to "Producer-" plus the app identifier, overriding any client.id in the supplied
	 * properties.
	 */
	private KafkaProducer<String, String> createKafkaProducer() {
		Properties props = new Properties();
		if (producerProperties != null) {
			props.putAll(producerProperties);
			logger.info("{} Kafka producer config configured by given producer properties", APP_IDENTIFIER);
		} else {
			props.setProperty(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);
			props.setProperty(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
			props.setProperty(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
			props.setProperty(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, "true");
			props.setProperty(ProducerConfig.ACKS_CONFIG, "all");
			props.setProperty(ProducerConfig.RETRIES_CONFIG, String.valueOf(Integer.MAX_VALUE));
			props.setProperty(ProducerConfig.COMPRESSION_TYPE_CONFIG, "snappy");
			// Records wait up to 50 ms to fill a batch of up to 64 KB before being sent, trading a
			// little latency for fewer, larger requests.
			props.setProperty(ProducerConfig.LINGER_MS_CONFIG, "50");
			props.setProperty(ProducerConfig.BATCH_SIZE_CONFIG, String.valueOf(64 * 1024)); // 64KB batch size
			logger.info("Health:: {} Kafka producer config configured with defaults", APP_IDENTIFIER);
		}
		// Always add client.id
		props.setProperty(ProducerConfig.CLIENT_ID_CONFIG, "Producer-" + APP_IDENTIFIER);
		return new KafkaProducer<>(props);
	}

	/**
	 * Called from the consumer thread's constructor, so each new consumer thread gets its own
	 * fresh consumer, with client.id forced to "Consumer-" plus the app identifier.
	 */
	private KafkaConsumer<String, String> createKafkaConsumer() {
		Properties props = new Properties();
		if (consumerProperties != null) {
			props.putAll(consumerProperties);
			logger.info("{} Kafka consumer configuration configured by given consumer properties", APP_IDENTIFIER);
		} else {
			props.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);
			props.setProperty(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
			props.setProperty(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
			props.setProperty(ConsumerConfig.GROUP_ID_CONFIG, consumerTopic.getGroupId());
			// When the group has no committed offset, reading starts at the end of each partition,
			// so messages produced before the group first joins are not delivered.
			props.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");
			// Offsets are committed from within poll about every 50 ms, with no link to whether
			// the pooled handlers for those records have finished.
			props.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true");
			props.setProperty(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, "50"); // 50ms

			props.setProperty(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, "100");
			props.setProperty(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "20");
			props.setProperty(ConsumerConfig.FETCH_MAX_BYTES_CONFIG, String.valueOf(512 * 1024)); // 512KB
			props.setProperty(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, "500"); // 500ms
			// Heartbeats every 10 s fall well inside the 45 s session timeout; because the loop
			// hands records to the pool and returns to poll, handler time does not count toward
			// the 5 minute poll interval.
			props.setProperty(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "45000");
			props.setProperty(ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG, "10000"); // 10s
			props.setProperty(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, String.valueOf(5 * 60 * 1000)); // 5 minutes
			logger.info("Health:: {} Kafka consumer configuration configured with defaults", APP_IDENTIFIER);
		}
		// Always add client.id
		props.setProperty(ConsumerConfig.CLIENT_ID_CONFIG, "Consumer-" + APP_IDENTIFIER);
		return new KafkaConsumer<>(props);
	}

	/**
	 * Retries admin creation lazily, so a failure at construction can be recovered later. Entries
	 * that are null or have a null or empty name are skipped, and each remaining entry is handled
	 * on its own, so one failing topic does not stop the rest.
	 */
	@Override
	public void createTopicsIfNotExists(List<ConsumerTopic> topicsToEnsure) {
		if (kafkaAdmin == null) {
			logger.warn("Kafka admin is not initialized for app {}. Attempting to create it now.", APP_IDENTIFIER);
			kafkaAdmin = createKafkaAdmin();
			if (kafkaAdmin == null) {
				logger.error("Failed to initialize Kafka admin for app {}. Cannot create/update topics.", APP_IDENTIFIER);
				return;
			}
		}

		logger.info("Ensuring topics exist and meet partition requirements for app: {}", APP_IDENTIFIER);

		for (ConsumerTopic topicConfig : topicsToEnsure) {
			if (topicConfig == null || topicConfig.getTopicName() == null || topicConfig.getTopicName().isEmpty()) {
				logger.warn("Skipping invalid topic configuration (null or empty name) for app: {}", APP_IDENTIFIER);
				continue;
			}
			ensureTopicExistsAndMatchesConfig(this.kafkaAdmin, topicConfig);
		}
	}

	/**
	 * Makes a topic exist with at least the configured partition count, blocking on each admin
	 * call. A missing topic is created with the configured partitions, replication factor and the
	 * defaults below; an existing one can only grow, e.g. 3 existing and 6 configured becomes 6,
	 * while 8 existing and 6 configured is only warned about. Replication factor and configs are
	 * never changed on an existing topic, and all failures are logged and swallowed.
	 */
	private void ensureTopicExistsAndMatchesConfig(Admin admin, ConsumerTopic topicConfig) {
		String topicName = topicConfig.getTopicName();
		int desiredPartitions = topicConfig.getPartition();
		short desiredReplicationFactor = topicConfig.getReplicationFactor();

		// Applied only when the topic is created here.
		Map<String, String> newTopicDefaultConfigs = new HashMap<>();
		// Both policies together: old segments are deleted by time, and compaction also removes
		// older values for a key until then.
		newTopicDefaultConfigs.put(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_DELETE + "," + TopicConfig.CLEANUP_POLICY_COMPACT);
		newTopicDefaultConfigs.put(TopicConfig.COMPRESSION_TYPE_CONFIG, "lz4");
		// 5 * 60 * 1000 = 300000 ms; segments roll at the same interval so time-based deletion,
		// which removes whole closed segments, is not held back by a long-open segment.
		newTopicDefaultConfigs.put(TopicConfig.RETENTION_MS_CONFIG, String.valueOf(5 * 60 * 1000)); // 5 minutes
		newTopicDefaultConfigs.put(TopicConfig.SEGMENT_MS_CONFIG, String.valueOf(5 * 60 * 1000)); // 5 minutes

		// Declared outside the try so the ExecutionException handler can tell whether the listing
		// succeeded and contained the topic.
		Set<String> existingTopicNames = null;

		try {
			// Blocking call; if it fails, the catch blocks see existingTopicNames still null.
			existingTopicNames = admin.listTopics().names().get();
			if (existingTopicNames.contains(topicName)) {
				// Topic exists, check its partition count
				DescribeTopicsResult describeResult = admin.describeTopics(Collections.singleton(topicName));
				TopicDescription description = describeResult.topicNameValues().get(topicName).get();
				int currentPartitions = description.partitions().size();

				logger.info("Topic '{}' (app {}) already exists with {} partitions. Desired: {}.", topicName, APP_IDENTIFIER, currentPartitions, desiredPartitions);

				// The admin API can only raise a partition count, hence the one-way adjustment.
				if (currentPartitions < desiredPartitions) {
					logger.info("Increasing partition count for topic '{}' (app {}) from {} to {}.", topicName, APP_IDENTIFIER, currentPartitions, desiredPartitions);
					Map<String, NewPartitions> newPartitionsMap = Collections.singletonMap(
							topicName, NewPartitions.increaseTo(desiredPartitions));
					CreatePartitionsResult partitionsResult = admin.createPartitions(newPartitionsMap);
					partitionsResult.all().get(); // Wait for partition creation to complete
					logger.info("Successfully increased partition count for topic '{}' (app {}) to {}.", topicName, APP_IDENTIFIER, desiredPartitions);
				} else if (currentPartitions > desiredPartitions) {
					logger.warn("Topic '{}' (app {}) has {} partitions, which is more than the configured {}. Reducing partition count is a manual operation and not performed automatically.", topicName, APP_IDENTIFIER, currentPartitions, desiredPartitions);
					// To reduce partitions, you would typically need to re-create the topic or use a more complex data migration strategy.
				}
			} else {
				// Topic does not exist, create it with the desired configuration
				logger.info("Topic '{}' (app {}) does not exist. Creating with {} partitions, replication factor {}.", topicName, APP_IDENTIFIER, desiredPartitions, desiredReplicationFactor);
				NewTopic newTopic = new NewTopic(topicName, desiredPartitions, desiredReplicationFactor)
						.configs(newTopicDefaultConfigs);
				CreateTopicsResult createResult = admin.createTopics(Collections.singleton(newTopic));
				createResult.all().get(); // Wait for topic creation
				logger.info("Topic '{}' (app {}) created successfully.", topicName, APP_IDENTIFIER);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see the interruption after this
			// method returns normally.
			Thread.currentThread().interrupt();
			logger.error("Interrupted (app {}) while ensuring topic '{}' configuration: {}", APP_IDENTIFIER, topicName, e.getMessage(), e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// Only when the listing showed the topic but describe then reported it unknown is the
			// topic treated as deleted in between and creation retried once; any other cause is
			// only logged.
			if (cause instanceof UnknownTopicOrPartitionException && existingTopicNames != null && existingTopicNames.contains(topicName)) {
				logger.warn("Topic '{}' (app {}) was not found during describe, possibly deleted concurrently. Attempting creation.", topicName, APP_IDENTIFIER);
				try {
					NewTopic newTopic = new NewTopic(topicName, desiredPartitions, desiredReplicationFactor)
							.configs(newTopicDefaultConfigs);
					CreateTopicsResult createResult = admin.createTopics(Collections.singleton(newTopic));
					createResult.all().get();
					logger.info("Topic '{}' (app {}) created successfully after concurrent deletion check.", topicName, APP_IDENTIFIER);
				} catch (Exception ce) {
					logger.error("Failed to create topic '{}' (app {}) after concurrent deletion check: {}", topicName, APP_IDENTIFIER, ce.getMessage(), ce);
				}

			} else {
				logger.error("Failed (app {}) to ensure topic '{}' configuration. Cause: {} - {}", APP_IDENTIFIER, topicName, cause != null ? cause.getClass().getSimpleName() : "N/A", e.getMessage(), e);
			}
		} catch (Exception e) { // Catch other unexpected exceptions
			logger.error("Unexpected error (app {}) while ensuring topic '{}' configuration: {}", APP_IDENTIFIER, topicName, e.getMessage(), e);
		}
	}

	/**
	 * Stops in dependency order: the consumer thread first, since it submits work to the pool;
	 * then the producer, whose close waits up to 5 s to send buffered records; then the pool; and
	 * finally the admin client. Each resource is set to null after closing, so a second call skips
	 * what is already gone.
	 */
	@Override
	public void stopBroker() {
		logger.info("Stopping KafkaMessageBroker for app: {}", APP_IDENTIFIER);
		closeConsumer();

		if (kafkaProducer != null) {
			try {
				kafkaProducer.close(Duration.ofSeconds(KAFKA_PRODUCER_CLOSE_TIMEOUT_SECONDS));
			} catch (Exception e) {
				logger.error("Error closing KafkaProducer for app {}: {}", APP_IDENTIFIER, e.getMessage(), e);
			}
			kafkaProducer = null;
		}

		if (executor != null && !executor.isShutdown()) {
			logger.info("Shutting down executor service for app: {}", APP_IDENTIFIER);
			// shutdown lets queued handler tasks finish; shutdownNow after 5 s interrupts running
			// ones and drops those still queued.
			executor.shutdown();
			try {
				if (!executor.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
					logger.warn("Executor service (app {}) did not terminate in {} seconds. Forcing shutdown.", APP_IDENTIFIER, EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS);
					executor.shutdownNow();
					if (!executor.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
						logger.error("Executor service (app {}) did not terminate even after forcing.", APP_IDENTIFIER);
					}
				}
			} catch (InterruptedException ie) {
				logger.warn("Interruption (app {}) during executor shutdown: {}", APP_IDENTIFIER, ie.getMessage());
				// On interrupt the pool is forced down at once, skipping the second wait, and the
				// flag is restored.
				executor.shutdownNow();
				Thread.currentThread().interrupt();
			}
			executor = null;
		}

		if (kafkaAdmin != null) {
			try {
				logger.info("Closing KafkaAdmin for app: {}", APP_IDENTIFIER);
				kafkaAdmin.close(Duration.ofSeconds(ADMIN_CLIENT_CLOSE_TIMEOUT_SECONDS));
			} catch (Exception e) {
				logger.error("Error closing KafkaAdmin for app {}: {}", APP_IDENTIFIER, e.getMessage(), e);
			}
			kafkaAdmin = null;
		}
		logger.info("KafkaMessageBroker for app {} stopped.", APP_IDENTIFIER);
	}

	/**
	 * Owns the one KafkaConsumer. KafkaConsumer is not safe for use from several threads, so every
	 * call on it except wakeup is made while holding its monitor, and wakeup breaks poll out early
	 * for shutdown or subscription changes.
	 */
	private class KafkaConsumerThread extends Thread {
		/**
		 * Starts true, is cleared only by shutdownConsumerThread, and is checked before each poll.
		 */
		private final AtomicBoolean consumerRunning = new AtomicBoolean(true);
		private final MessageBrokerInterface.OnMessageReceived onMessageReceived;

		private final KafkaConsumer<String, String> kafkaConsumer;

		private KafkaConsumerThread(MessageBrokerInterface.OnMessageReceived onMessageReceived) {
			this.setName("KafkaConsumerThread-" + MessageBrokerKafka.this.APP_IDENTIFIER);
			// Subscribing on the creating thread before start means subscription() already holds
			// the main topic when the add and remove methods read it.
			this.kafkaConsumer = createKafkaConsumer();
			this.kafkaConsumer.subscribe(Collections.singleton(consumerTopic.getTopicName())); // before start, so that an additional topic is added to it
			this.onMessageReceived = Objects.requireNonNull(onMessageReceived, "OnMessageReceived listener cannot be null");
		}

		/**
		 * If the thread is not inside poll at that moment, the wakeup makes its next poll throw,
		 * so the loop still sees the cleared flag promptly.
		 */
		public void shutdownConsumerThread() {
			logger.info("Shutting down Kafka consumer thread for app: {}", APP_IDENTIFIER);
			consumerRunning.set(false);
			kafkaConsumer.wakeup(); // Interrupt the poll() call
		}

		/**
		 * Copies the current subscription, adds the topic and resubscribes with the whole set,
		 * since subscribe replaces rather than adds. It waits for the monitor, so it can block for
		 * up to one poll timeout. Example: subscribed to {A}, adding B resubscribes to {A, B};
		 * adding A again only logs. Errors are logged, not thrown.
		 */
		public void addAdditionalTopic(String newTopicName) {
			if (newTopicName == null || newTopicName.isEmpty()) {
				logger.warn("Cannot add null or empty topic to consumer (app {})", APP_IDENTIFIER);
				return;
			}
			try {
				synchronized (kafkaConsumer) {
					Set<String> currentSubscribedTopics = new HashSet<>(kafkaConsumer.subscription());
					if (currentSubscribedTopics.add(newTopicName)) {
						kafkaConsumer.subscribe(currentSubscribedTopics);
						// The next poll then throws WakeupException, which run catches before
						// polling again with the new set.
						kafkaConsumer.wakeup();
						logger.info("Kafka consumer (app {}) subscribed to topics: {}", APP_IDENTIFIER, currentSubscribedTopics);
					} else {
						logger.info("Kafka consumer (app {}) already subscribed to topic: {}", APP_IDENTIFIER, newTopicName);
					}
				}
			} catch (Exception e) {
				logger.error("Error subscribing Kafka consumer (app {}) to topic {}: {}", APP_IDENTIFIER, newTopicName, e.getMessage(), e);
			}
		}

		/**
		 * Mirror of addAdditionalTopic: copies the subscription, removes the topic and
		 * resubscribes; nothing stops the main consumer topic from being removed this way.
		 * Example: {A, B} minus B resubscribes to {A}; removing an absent C only logs.
		 */
		public void unsubscribeAdditionalTopic(String topicToRemove) {
			if (topicToRemove == null || topicToRemove.isEmpty()) {
				logger.warn("Cannot remove null or empty topic from consumer (app {})", APP_IDENTIFIER);
				return;
			}
			try {
				synchronized (kafkaConsumer) {
					Set<String> currentSubscribedTopics = new HashSet<>(kafkaConsumer.subscription());
					if (currentSubscribedTopics.remove(topicToRemove)) {
						kafkaConsumer.subscribe(currentSubscribedTopics);
						kafkaConsumer.wakeup();
						logger.info("Kafka consumer (app {}) subscribed to topics: {} and unsubscribed: {}", APP_IDENTIFIER, currentSubscribedTopics, topicToRemove);
					} else {
						logger.info("Kafka consumer (app {}) was not subscribed to topic: {}", APP_IDENTIFIER, topicToRemove);
					}
				}
			} catch (Exception e) {
				logger.error("Error unsubscribing Kafka consumer (app {}) from topic {}: {}", APP_IDENTIFIER, topicToRemove, e.getMessage(), e);
			}
		}

		@Override
		public void run() {
			try {
				logger.info("Kafka consumer thread for app {} started and subscribed to topic: {}", APP_IDENTIFIER, consumerTopic.getTopicName());

				while (consumerRunning.get()) {
					try {
						ConsumerRecords<String, String> records;
						synchronized (kafkaConsumer) {
							records = kafkaConsumer.poll(Duration.ofMillis(POLL_TIMEOUT_MS));
						}

						if (!records.isEmpty()) {
							logger.info("Health:: {} received record count in consumer : {}", APP_IDENTIFIER, records.count());

							// Each record becomes one pool task; the listener receives only the
							// key and value, not topic, partition or offset.
							for (ConsumerRecord<String, String> record : records) {
								logger.info("{} Received new data from Kafka: Topic: {} Partition: {} Offset: {} Key: {} Value: {}",
										APP_IDENTIFIER, record.topic(), record.partition(), record.offset(), record.key(), record.value());

								final String key = record.key();
								final String message = record.value();

								// execute returns at once, so a slow listener does not delay the
								// next poll; the fixed pool's unbounded queue holds any backlog.
								executor.execute(() -> onMessageReceived.onMessageReceived(key, message));
							}
						}
					} catch (WakeupException we) {
						if (!consumerRunning.get()) {
							logger.info("Kafka consumer (app {}) woken up for shutdown.", APP_IDENTIFIER);
						} else {
							logger.info("Kafka consumer (app {}) woken up for subscription change.", APP_IDENTIFIER);
						}
					}
				}
			} catch (Exception e) {
				if (consumerRunning.get()) {
					logger.error("{} Exception in Consumer run loop for app {}:", APP_IDENTIFIER, e.getMessage(), e);
				}
			} finally {
				logger.info("Closing Kafka consumer for app: {}", APP_IDENTIFIER);
				// Closing also takes the monitor so it cannot overlap a subscription change
				// running on another thread.
				synchronized (kafkaConsumer) {
					kafkaConsumer.close();
				}
				logger.info("Kafka consumer thread for app {} has finished.", APP_IDENTIFIER);
			}
		}
	}

	/**
	 * Forwards to the running consumer thread; if no listener has been set or the thread has
	 * ended, the request is dropped with a warning rather than remembered.
	 */
	@Override
	public void addAdditionalTopicInConsumer(String newTopicName) {
		synchronized (consumerThreadLock) {
			if (consumerThread != null && consumerThread.isAlive()) {
				consumerThread.addAdditionalTopic(newTopicName);
			} else {
				logger.warn("Cannot add topic to consumer thread (app {}) because it is not running.", APP_IDENTIFIER);
			}
		}
	}

	@Override
	public void unsubscribeAdditionalTopicInConsumer(String newTopicName) {
		synchronized (consumerThreadLock) {
			if (consumerThread != null && consumerThread.isAlive()) {
				consumerThread.unsubscribeAdditionalTopic(newTopicName);
			} else {
				logger.warn("Cannot remove topic from consumer thread (app {}) because it is not running.", APP_IDENTIFIER);
			}
		}
	}

	/**
	 * Asks the thread to stop and waits up to 5 s; the field is cleared even if the thread is
	 * still alive, and that thread then closes its consumer when it leaves its loop.
	 */
	private void closeConsumer() {
		if (consumerThread != null) {
			consumerThread.shutdownConsumerThread();
			try {
				consumerThread.join(Duration.ofSeconds(EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS).toMillis());
				if (consumerThread.isAlive()) {
					logger.warn("KafkaConsumerThread (app {}) did not terminate in time.", APP_IDENTIFIER);
				}
			} catch (InterruptedException e) {
				logger.warn("Interrupted while waiting for consumer thread (app {}) to shut down.", APP_IDENTIFIER, e);
				Thread.currentThread().interrupt();
			}
			consumerThread = null;
		}
	}

	/**
	 * Guards consumerThread in the add, remove and set methods.
	 */
	private final Object consumerThreadLock = new Object();

	/**
	 * A null listener is ignored, and only one consumer thread runs at a time, so a call while it
	 * runs keeps the first listener. Once the thread has ended, a new call builds a fresh consumer
	 * and thread with the new listener.
	 */
	@Override
	public void setOnMessageReceived(MessageBrokerInterface.OnMessageReceived onMessageReceived) {
		if (onMessageReceived == null) {
			logger.warn("OnMessageReceived listener is null. Consumer will not be started for app: {}", APP_IDENTIFIER);
			return;
		}

		synchronized (consumerThreadLock) {
			if (consumerThread != null && consumerThread.isAlive()) {
				logger.warn("Consumer thread (app {}) already running. Call to setOnMessageReceived ignored. To change listener, stop the broker or implement listener replacement logic.", APP_IDENTIFIER);
				return;
			}
			logger.info("Initializing and starting Kafka consumer thread for app: {}", APP_IDENTIFIER);
			consumerThread = new KafkaConsumerThread(onMessageReceived);
			consumerThread.start();
		}
	}

	/**
	 * Sends asynchronously and returns at once; success or failure reaches only the log, via the
	 * producer callback, never the caller. With the default partitioner, equal keys land on the
	 * same partition. The elapsed time is measured from just before send, so it includes the
	 * batching wait of up to 50 ms under the default settings.
	 */
	private void sendDataToTopicInternal(String topicName, String key, String data, String logContext) {
		if (kafkaProducer == null) {
			logger.error("KafkaProducer is not initialized for app {}. Cannot send message to {}", APP_IDENTIFIER, topicName);
			return;
		}
		long time = System.currentTimeMillis();
		kafkaProducer.send(new ProducerRecord<>(topicName, key, data), (metadata, exception) -> {
			if (exception == null) {
				logger.info("{} {} successful in {} ms. Topic: {}, Partition: {}, Offset: {}, Timestamp: {}",
						APP_IDENTIFIER, logContext, System.currentTimeMillis() - time,
						metadata.topic(), metadata.partition(), metadata.offset(), metadata.timestamp());
			} else {
				logger.error("{} Error producing for {}. Topic: {}. Key: {}. Error: {}",
						APP_IDENTIFIER, logContext, topicName, key, exception.getMessage(), exception);
			}
		});
	}

	@Override
	public void produceData(String topicName, String key, String data) {
		sendDataToTopicInternal(topicName, key, data, "GenericProduce");
	}

	/**
	 * Works on a deep copy so the caller's object is unchanged: e.g. {"a":1,"rhTopicName":"t"} for
	 * user "u" and IMEI "i" is sent keyed by "u" as {"a":1,"recvr":"u","imei":"i"}. Any existing
	 * recvr or imei values are overwritten. Exceptions, such as from a null message, are logged
	 * rather than thrown.
	 */
	@Override
	public void sendDataToRequestHandlerModule(String topicName, String toUser, String toIMEI, JsonObject message) {
		try {
			final JsonObject messageToSend = message.deepCopy();
			messageToSend.addProperty(RECEIVER, toUser);
			messageToSend.addProperty(IMEI, toIMEI);
			messageToSend.remove(RH_TOPIC_NAME); // Ensure this field is not part of the final data
			sendDataToTopicInternal(topicName, toUser, messageToSend.toString(), "RequestHandlerModule");
		} catch (Exception e) {
			logger.error("Exception at sending message to RequestHandlerModule (app {}): {}", APP_IDENTIFIER, message, e);
		}
	}

	/**
	 * Each fixed-topic sender differs only in its topic constant and the log label passed to the
	 * shared send path.
	 */
	@Override
	public void sendDataToPresenceModule(String key, String data) {
		sendDataToTopicInternal(MessageBrokerTopics.TOPIC_PRESENCE, key, data, "PresenceModule");
	}

	@Override
	public void sendDataToSubscriptionModule(String key, String data) {
		sendDataToTopicInternal(MessageBrokerTopics.TOPIC_SUBSCRIPTION, key, data, "SubscriptionModule");
	}

	@Override
	public void sendDataToGroupModule(String key, String data) {
		sendDataToTopicInternal(MessageBrokerTopics.TOPIC_GROUP, key, data, "GroupModule");
	}

	@Override
	public void sendDataToMessageModule(String key, String data) {
		sendDataToTopicInternal(MessageBrokerTopics.TOPIC_MESSAGE, key, data, "MessageModule");
	}


	@Override
	public void sendDataToVideoCallModule(String key, String data) {
		sendDataToTopicInternal(MessageBrokerTopics.TOPIC_VIDEO_CALL, key, data, "VideoCallModule");
	}

	@Override
	public void sendDataToPushSenderModule(String key, String data) {
		sendDataToTopicInternal(MessageBrokerTopics.TOPIC_SEND_PUSH_MESSAGE, key, data, "PushSenderModule");
	}

	@Override
	public void sendDataToEmailSenderModule(String key, String data) {
		sendDataToTopicInternal(MessageBrokerTopics.TOPIC_SEND_EMAIL_MESSAGE, key, data, "EmailSenderModule");
	}

	@Override
	public void sendSystemMessage(String key, String data) {
		sendDataToTopicInternal(MessageBrokerTopics.TOPIC_SYSTEM_MESSAGE, key, data, "SystemMessage");
	}

	/**
	 * Blocking; unlike deleteTopic it needs the shared admin client, so after stopBroker or a
	 * failed admin creation it throws IllegalStateException. A missing future becomes an
	 * ExecutionException, and broker-side failures surface through future.get.
	 */
	@Override
	public void deleteGroup(String groupName) throws ExecutionException, InterruptedException {
		if (kafkaAdmin == null) {
			logger.error("KafkaAdmin not available for app {}. Cannot delete group {}.", APP_IDENTIFIER, groupName);
			throw new IllegalStateException("KafkaAdmin is not initialized.");
		}
		logger.warn("Trying to delete Consumer Group: {} for app {}", groupName, APP_IDENTIFIER);
		DeleteConsumerGroupsResult result = kafkaAdmin.deleteConsumerGroups(Collections.singleton(groupName));
		KafkaFuture<Void> future = result.deletedGroups().get(groupName);
		if (future == null) {
			logger.error("No future returned for deleting group {}, it might not exist or an issue occurred.", groupName);
			throw new ExecutionException("Future for group deletion was null.", new NullPointerException());
		}
		future.get(); // Throws if deletion fails
		logger.info("Consumer group {} (app {}) deleted successfully or did not exist.", groupName, APP_IDENTIFIER);
	}

	/**
	 * Uses its own short-lived admin client instead of the shared one, so it still works after
	 * stopBroker; the client is closed when the block exits, including when get throws.
	 */
	@Override
	public void deleteTopic(String topicName) throws ExecutionException, InterruptedException {
		logger.warn("Trying to delete Topic: {} for app {}", topicName, APP_IDENTIFIER);
		Properties properties = new Properties();
		properties.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);
		try (Admin admin = Admin.create(properties)) { // Use try-with-resources
			DeleteTopicsResult result = admin.deleteTopics(Collections.singleton(topicName));
			KafkaFuture<Void> future = result.topicNameValues().get(topicName);
			if (future == null) {
				logger.error("No future returned for deleting topic {}, it might not exist or an issue occurred.", topicName);
				throw new ExecutionException("Future for topic deletion was null.", new NullPointerException());
			}
			future.get(); // Throws if deletion fails
			logger.info("Topic {} (app {}) deleted successfully or did not exist.", topicName, APP_IDENTIFIER);
		}
		// Admin client is closed automatically by try-with-resources
	}
}
