/*
 * Wraps one application's Kafka traffic: an admin client for creating and deleting topics and
 * groups, one shared producer for outgoing string records, and an optional consumer thread for a
 * single incoming topic. Construction builds the admin, asks it to create the consumer topic, then
 * builds the producer and a pool of five worker threads; nothing is consumed until
 * setOnMessageReceived starts the consumer thread. That thread polls the topic and hands each
 * record's key and value to the callback on the pool, so callbacks can run concurrently and out of
 * order. stopBroker closes the producer, stops and joins the consumer, deletes the consumer topic
 * and its group, then releases the pool and the admin.
 */
package com.solnetro.srk.connector.broker;

import com.google.gson.JsonObject;
import com.solnetro.srk.connector.config.MessageBrokerConfig;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DeleteConsumerGroupsResult;
import org.apache.kafka.clients.admin.DeleteTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageBrokerBack
{
	/**
	 * JSON property names that sendDataToRequestHandlerModule sets or removes on the outgoing
	 * message.
	 */
	public static final String RECEIVER = "recvr";
	public static final String IMEI = "imei";
	public static final String RH_TOPIC_NAME = "rhTopicName";

	/**
	 * The consumer loop rechecks its running flag after each poll, so with no traffic a shutdown
	 * request is seen about this many milliseconds later.
	 */
	private static final int POLL_TIMEOUT_MS = 100;
	private static Logger logger = LoggerFactory.getLogger(MessageBrokerBack.class);

	/**
	 * Bootstrap server list from the config, shared by the admin, the default producer and
	 * consumer settings, and the short-lived admin in deleteTopic.
	 */
	private final String BOOTSTRAP_SERVER_ADDRESS;
	private final String APP_IDENTIFIER;

	/**
	 * Supplies the topic name, partition count and replication factor used at construction, and
	 * the group id used by the consumer and deleted again in stopBroker.
	 */
	private final ConsumerTopic consumerTopic;
	/**
	 * Null when creation failed; createTopicsIfNotExists tries to build it again, while
	 * deleteGroup uses it as is.
	 */
	private Admin kafkaAdmin;
	private KafkaProducer<String, String> kafkaProducer;
	/**
	 * Null until setOnMessageReceived runs, and set back to null by closeConsumer after the thread
	 * has finished.
	 */
	private KafkaConsumerThread consumerThread;
	private ExecutorService executor;

	private Properties producerProperties = null;
	private Properties consumerProperties = null;

	/**
	 * Uses the built-in producer and consumer settings, since both property sets stay null.
	 */
	public MessageBrokerBack(MessageBrokerConfig messageBroker, String appIdentifier, ConsumerTopic consumerTopic)
	{
		BOOTSTRAP_SERVER_ADDRESS = messageBroker.getAllServers();
		APP_IDENTIFIER = appIdentifier;
		this.consumerTopic = consumerTopic;
		this.producerProperties = null;
		this.consumerProperties = null;
		// The admin must exist before topic creation below; topic creation only starts an
		// asynchronous request, so the constructor does not wait for the topic to exist.
		kafkaAdmin = createKafkaAdmin();
		createTopicsIfNotExists(List.of(consumerTopic));
		init();
	}

	/**
	 * The given property sets replace the built-in settings only when they contain a key
	 * serializer or key deserializer respectively; otherwise they are ignored.
	 */
	public MessageBrokerBack(MessageBrokerConfig messageBroker, String appIdentifier, ConsumerTopic consumerTopic, Properties producerProperties, Properties consumerProperties)
	{
		BOOTSTRAP_SERVER_ADDRESS = messageBroker.getAllServers();
		APP_IDENTIFIER = appIdentifier;
		this.consumerTopic = consumerTopic;
		this.producerProperties = producerProperties;
		this.consumerProperties = consumerProperties;
		kafkaAdmin = createKafkaAdmin();
		createTopicsIfNotExists(List.of(consumerTopic));
		init();
	}

	private void init()
	{
		kafkaProducer = createKafkaProducer();
		// Five workers run the message callbacks, so up to five records can be handled at once and
		// records for the same key may finish in a different order than they were polled.
		executor = Executors.newFixedThreadPool(5);
	}

	/**
	 * Returns null instead of throwing when the admin cannot be built, after logging the error.
	 */
	private Admin createKafkaAdmin()
	{
		Admin kafkaAdmin = null;
		try
		{
			Properties properties = new Properties();
			properties.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);
			kafkaAdmin = Admin.create(properties);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		return kafkaAdmin;
	}

	private KafkaProducer<String, String> createKafkaProducer()
	{
		// Caller properties are used unchanged and the bootstrap address is not merged in, so they
		// must name the servers themselves; without a key serializer every caller setting is
		// dropped.
		if (producerProperties != null && producerProperties.containsKey(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG))
		{
			logger.info("{} Kafka producer config configured by given producer properties", APP_IDENTIFIER);
			return new KafkaProducer<>(producerProperties);
		}

		Properties properties = new Properties();
		properties.setProperty(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);
		properties.setProperty(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		properties.setProperty(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());

		// Idempotence together with acks from all replicas and effectively unlimited retries keeps
		// retried sends from being written twice within one producer session.
		properties.setProperty(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, String.valueOf(true));
		properties.setProperty(ProducerConfig.ACKS_CONFIG, "all");
		properties.setProperty(ProducerConfig.RETRIES_CONFIG, String.valueOf(Integer.MAX_VALUE));
		properties.setProperty(ProducerConfig.COMPRESSION_TYPE_CONFIG, "snappy");
		// A send may wait up to 100 ms for its batch (64 * 1024 = 65536 bytes) to fill before it
		// goes out, which shows up in the logged send duration.
		properties.setProperty(ProducerConfig.LINGER_MS_CONFIG, String.valueOf(100));
		properties.setProperty(ProducerConfig.BATCH_SIZE_CONFIG, String.valueOf(64 * 1024));
		properties.setProperty(ProducerConfig.CLIENT_ID_CONFIG, "Producer-" + APP_IDENTIFIER);
		logger.info("Health:: {} Kafka producer config configured", APP_IDENTIFIER);
		return new KafkaProducer<>(properties);
	}


	private KafkaConsumer<String, String> createKafkaConsumer()
	{
		// Same rule as the producer: custom properties apply only when they set a key
		// deserializer, and then they must carry their own servers and group id.
		if (consumerProperties != null && consumerProperties.containsKey(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG))
		{
			logger.info("{} Kafka consumer configuration configured by given consumer properties", APP_IDENTIFIER);
			return new KafkaConsumer<>(consumerProperties);
		}

		Properties properties = new Properties();
		properties.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);
		properties.setProperty(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		properties.setProperty(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		properties.setProperty(ConsumerConfig.GROUP_ID_CONFIG, consumerTopic.getGroupId());
		// A group with no committed offsets starts at the end of the topic, so records written
		// before the first subscription are not delivered.
		properties.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");

		// Offsets are committed every 50 ms during polling, independently of the pool, so a record
		// can be committed before its callback has run.
		properties.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, String.valueOf(true));
		properties.setProperty(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, String.valueOf(50));
		properties.setProperty(ConsumerConfig.CLIENT_ID_CONFIG, "Consumer-" + APP_IDENTIFIER);
		properties.setProperty(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, "100");
		properties.setProperty(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, "20");
		properties.setProperty(ConsumerConfig.FETCH_MAX_BYTES_CONFIG, String.valueOf(512 * 1024));
		// The broker answers a fetch once 20 bytes are ready or 500 ms have passed, whichever is
		// first.
		properties.setProperty(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, "500");
		properties.setProperty(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "45000");
		properties.setProperty(ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG, "10000");
		// Five minutes between polls is allowed, which the loop keeps easily because it hands
		// records to the pool instead of processing them inline.
		properties.setProperty(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, "300000");
		logger.info("Health:: {} Kafka consumer configuration configured", APP_IDENTIFIER);
		return new KafkaConsumer<>(properties);
	}

	/**
	 * Owns one consumer for its whole life and starts itself from its constructor, so creating an
	 * instance is what begins consumption.
	 */
	private class KafkaConsumerThread extends Thread
	{
		/**
		 * Written by shutdownConsumerThread from another thread and read by the loop, so an atomic
		 * flag is used for visibility.
		 */
		AtomicBoolean consumerRunning = new AtomicBoolean(true);
		private final KafkaConsumer<String, String> kafkaConsumer;
		private final OnMessageReceived onMessageReceived;

		private KafkaConsumerThread(OnMessageReceived onMessageReceived)
		{
			// Class.toString yields "class " plus the nested class's full name, so the thread name
			// starts with that text followed by a dash and the app identifier.
			setName(KafkaConsumerThread.class + "-" + APP_IDENTIFIER);
			this.kafkaConsumer = createKafkaConsumer();
			this.consumerRunning.set(true);
			this.onMessageReceived = onMessageReceived;
			// All fields are assigned before start, which is why start has to stay the last
			// assignment-related step; the new thread then sees them fully set.
			start();
			logger.info(APP_IDENTIFIER + " Kafka consumer thread started");
		}

		/**
		 * Only asks the loop to stop; the caller must join the thread to know the consumer has
		 * been closed.
		 */
		public void shutdownConsumerThread()
		{
			consumerRunning.set(false);
		}

		@Override
		public void run()
		{
			// Subscribing inside run keeps every use of the consumer on this one thread after
			// construction.
			kafkaConsumer.subscribe(Collections.singleton(consumerTopic.getTopicName()));
			try
			{
				while (consumerRunning.get())
				{
					ConsumerRecords<String, String> records = kafkaConsumer.poll(Duration.ofMillis(POLL_TIMEOUT_MS));
					if (records.isEmpty())
						continue;
					logger.info("Health:: {} received record count in consumer : {}", APP_IDENTIFIER, records.count());
					for (ConsumerRecord<String, String> record : records)
					{
						logger.info(
								"{} Received new data from Kafka: Topic: {} Partition: {} Offset: {} Key: {} Value: {}",
								APP_IDENTIFIER, record.topic(), record.partition(), record.offset(), record.key(),
								record.value());
						// Copied into locals so the task handed to the pool captures fixed values.
						String key = record.key();
						String message = record.value();

						// If the pool has been shut down, execute throws, which ends the loop
						// through the catch below.
						executor.execute(() ->
						{
							onMessageReceived.onMessageReceived(key, message);
						});
					}
				}
			}
			catch (Exception e)
			{
				// Any exception ends the loop and the thread; setOnMessageReceived will then start
				// a fresh thread because this one is no longer alive.
				logger.error("{} Exception in Consumer:", APP_IDENTIFIER, e);
			}
			finally
			{
				kafkaConsumer.close();
			}
		}
	}

	/**
	 * Separate from MessageBrokerInterface.OnMessageReceived although the signature matches, so an
	 * implementation of one cannot be passed where the other is expected.
	 */
	public interface OnMessageReceived
	{
		void onMessageReceived(String key, String message);
	}

	/**
	 * Blocks until the loop has exited and the consumer is closed; callbacks already queued on the
	 * pool may still be running afterwards.
	 */
	private void closeConsumer() throws InterruptedException
	{
		if (consumerThread != null)
		{
			consumerThread.shutdownConsumerThread();
			consumerThread.join();
			consumerThread = null;
		}
	}

	/**
	 * While a consumer thread is alive the call does nothing, so the earlier callback stays in use
	 * and the new one is ignored.
	 */
	public void setOnMessageReceived(OnMessageReceived onMessageReceived) throws Exception
	{
		if (consumerThread == null || !consumerThread.isAlive())
		{
			consumerThread = new KafkaConsumerThread(onMessageReceived);
		}
	}

	/**
	 * Returns as soon as the record is queued; the completion callback runs later on the
	 * producer's I/O thread, and the logged time includes batching delay and replica
	 * acknowledgements.
	 */
	public void produceData(String topicName, String key, String data)
	{
		long time = System.currentTimeMillis();
		kafkaProducer.send(new ProducerRecord<>(topicName, key, data), ((metadata, exception) ->
		{
			if (exception == null)
			{
				logger.info(APP_IDENTIFIER + " produced data in " + (System.currentTimeMillis() - time)
						+ " ms  Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: "
						+ metadata.timestamp() + " Offset: " + metadata.offset());
			}
			else
			{
				logger.error(APP_IDENTIFIER + " Error while producing", exception);
			}
		}));
	}

	/**
	 * Changes the caller's JsonObject in place: receiver and IMEI are added, the topic-name
	 * property is removed, and toUser becomes the key so records for one user share a partition.
	 */
	public void sendDataToRequestHandlerModule(String topicName, String toUser, String toIMEI, JsonObject message)
	{
		try
		{
			message.addProperty(RECEIVER, toUser);
			message.addProperty(IMEI, toIMEI);
			message.remove(RH_TOPIC_NAME);
			produceData(topicName, toUser, message.toString());
		}
		catch (Exception e)
		{
			// Failures are only logged; the caller gets no sign that nothing was sent.
			logger.error("Exception at sending message : {}", message, e);
		}
	}

	/**
	 * Same asynchronous pattern as produceData, but with the topic fixed to the presence topic and
	 * the key and payload logged before sending.
	 */
	public void sendDataToPresenceModule(String key, String data)
	{
		logger.info("sendDataToPresenceModule key: {} data: {}", key, data);
		long time = System.currentTimeMillis();
		kafkaProducer.send(new ProducerRecord<>(MessageBrokerTopics.TOPIC_PRESENCE, key, data), ((metadata, exception) ->
		{
			if (exception == null)
			{
				logger.info(APP_IDENTIFIER + " sendDataToPresenceModule done in " + (System.currentTimeMillis() - time)
						+ " ms  Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: "
						+ metadata.timestamp() + " Offset: " + metadata.offset());
			}
			else
			{
				logger.error(APP_IDENTIFIER + " Error while producing", exception);
			}
		}));
	}

	/**
	 * Fixed to the subscription topic; otherwise identical to sendDataToPresenceModule.
	 */
	public void sendDataToSubscriptionModule(String key, String data)
	{
		logger.info("sendDataToSubscriptionModule : key : " + key + " data: " + data);
		long time = System.currentTimeMillis();
		kafkaProducer.send(new ProducerRecord<>(MessageBrokerTopics.TOPIC_SUBSCRIPTION, key, data), ((metadata, exception) ->
		{
			if (exception == null)
			{
				logger.info(APP_IDENTIFIER + " sendDataToSubscriptionModule done in "
						+ (System.currentTimeMillis() - time) + " ms  Topic: " + metadata.topic() + " Partition: "
						+ metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
			}
			else
			{
				logger.error(APP_IDENTIFIER + " Error while producing", exception);
			}
		}));
	}

	/**
	 * Fixed to the group topic; delivery errors reach only the log.
	 */
	public void sendDataToGroupModule(String key, String data)
	{
		logger.info("sendDataToGroupModule : key : " + key + " data: " + data);
		long time = System.currentTimeMillis();
		kafkaProducer.send(new ProducerRecord<>(MessageBrokerTopics.TOPIC_GROUP, key, data), ((metadata, exception) ->
		{
			if (exception == null)
			{
				logger.info(APP_IDENTIFIER + " sendDataToGroupModule done in " + (System.currentTimeMillis() - time)
						+ " ms  Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: "
						+ metadata.timestamp() + " Offset: " + metadata.offset());
			}
			else
			{
				logger.error(APP_IDENTIFIER + " Error while producing", exception);
			}
		}));
	}

	/**
	 * Fixed to the message topic; the key decides the partition, so records with equal keys stay
	 * in order on the broker.
	 */
	public void sendDataToMessageModule(String key, String data)
	{
		logger.info("sendDataToMessageModule : key : " + key + " data: " + data);
		long time = System.currentTimeMillis();
		kafkaProducer.send(new ProducerRecord<>(MessageBrokerTopics.TOPIC_MESSAGE, key, data), ((metadata, exception) ->
		{
			if (exception == null)
			{
				logger.info(APP_IDENTIFIER + " sendDataToMessageModule done in " + (System.currentTimeMillis() - time)
						+ " ms  Topic: " + metadata.topic() + " Partition: " + metadata.partition() + " timestamp: "
						+ metadata.timestamp() + " Offset: " + metadata.offset());
			}
			else
			{
				logger.error(APP_IDENTIFIER + " Error while producing", exception);
			}
		}));
	}

	/**
	 * Fixed to the video call topic; timing starts before send, so it covers queueing and
	 * acknowledgement.
	 */
	public void sendDataToVideoCallModule(String key, String data)
	{
		logger.info("sendDataToVideoCallModule : key : " + key + " data: " + data);
		long time = System.currentTimeMillis();
		kafkaProducer.send(new ProducerRecord<>(MessageBrokerTopics.TOPIC_VIDEO_CALL, key, data),
				((metadata, exception) ->
				{
					if (exception == null)
					{
						logger.info(APP_IDENTIFIER + " sendDataToVideoCallModule done in "
								+ (System.currentTimeMillis() - time) + " ms  Topic: " + metadata.topic() + " Partition: "
								+ metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: "
								+ metadata.offset());
					}
					else
					{
						logger.error(APP_IDENTIFIER + " Error while producing", exception);
					}
				}));
	}

	/**
	 * Fixed to the push message topic; errors are logged with the app identifier as a placeholder
	 * argument.
	 */
	public void sendDataToPushSenderModule(String key, String data)
	{
		logger.info("sendDataToPushSenderModule : key : " + key + " data: " + data);
		long time = System.currentTimeMillis();
		kafkaProducer.send(new ProducerRecord<String, String>(MessageBrokerTopics.TOPIC_SEND_PUSH_MESSAGE,
				key, data), (metadata, exception) ->
		{
			if (exception == null)
			{
				logger.info(APP_IDENTIFIER + " sendDataToPushSenderModule done in "
						+ (System.currentTimeMillis() - time) + " ms  Topic: " + metadata.topic() + " Partition: "
						+ metadata.partition() + " timestamp: " + metadata.timestamp() + " Offset: " + metadata.offset());
			}
			else
			{
				logger.error("{} Error while producing", APP_IDENTIFIER, exception);
			}
		});
	}

	/**
	 * Fixed to the email message topic; the log line has no space between the identifier and the
	 * method name.
	 */
	public void sendDataToEmailSenderModule(String key, String data)
	{
		logger.info("{}sendDataToEmailSenderModule : key : {} data: {}", APP_IDENTIFIER, key, data);
		long time = System.currentTimeMillis();
		kafkaProducer.send(new ProducerRecord<String, String>(MessageBrokerTopics.TOPIC_SEND_EMAIL_MESSAGE,
				key, data), (metadata, exception) ->
		{
			if (exception == null)
			{
				logger.info("{} sendDataToEmailSenderModule done in {} ms"
						+ "  Topic: {} Partition: {} timestamp: {} Offset: {}", APP_IDENTIFIER,
						System.currentTimeMillis() - time,
						metadata.topic(),
						metadata.partition(),
						metadata.timestamp(),
						metadata.offset());
			}
			else
			{
				logger.error("{} Error while producing", APP_IDENTIFIER, exception);
			}
		});
	}

	/**
	 * Fixed to the system message topic.
	 */
	public void sendSystemMessage(String key, String data)
	{
		logger.info("{} sendSystemMessage : key : {} data: {}", APP_IDENTIFIER, key, data);
		long time = System.currentTimeMillis();
		kafkaProducer.send(new ProducerRecord<String, String>(MessageBrokerTopics.TOPIC_SYSTEM_MESSAGE,
				key, data), (metadata, exception) ->
		{
			if (exception == null)
			{
				logger.info("{} sendSystemMessage done in {} ms"
								+ "  Topic: {} Partition: {} timestamp: {} Offset: {}",
						APP_IDENTIFIER, System.currentTimeMillis() - time, metadata.topic(),
						metadata.partition(), metadata.timestamp(), metadata.offset());
			}
			else
			{
				logger.error("{} Error while producing", APP_IDENTIFIER, exception);
			}
		});
	}

	/**
	 * Fixed to the retail switch topic.
	 */
	public void sendDataToRetailSwitchModule(String key, String data)
	{
		logger.info("{} sendDataToRetailSwitchModule : key : {} data: {}", APP_IDENTIFIER, key, data);
		long time = System.currentTimeMillis();
		kafkaProducer.send(new ProducerRecord<>(MessageBrokerTopics.TOPIC_SWITCH_MESSAGE, key, data), ((metadata, exception) ->
		{
			if (exception == null)
			{
				logger.info("{} sendDataToRetailSwitchModule done in {} ms"
						+ "  Topic: {} Partition: {} timestamp: {} Offset: {}", APP_IDENTIFIER, System.currentTimeMillis() - time,
						metadata.topic(),
						metadata.partition(),
						metadata.timestamp(),
						metadata.offset());
			}
			else
			{
				logger.error("{} Error while producing", APP_IDENTIFIER, exception);
			}
		}));
	}

	/**
	 * Fixed to the miscellaneous topic; the first log line omits the app identifier.
	 */
	public void sendDataToMiscellaneousModule(String key, String data)
	{
		logger.info("sendDataToMiscellaneousModule : key : {} data: {}", key, data);
		long time = System.currentTimeMillis();
		kafkaProducer.send(new ProducerRecord<>(MessageBrokerTopics.TOPIC_MISCELLANEOUS, key, data), ((metadata, exception) ->
		{
			if (exception == null)
			{
				logger.info("{} sendDataToMiscellaneousModule done in {} ms"
						+ "  Topic: {} Partition: {} timestamp: {} Offset: {}", APP_IDENTIFIER, System.currentTimeMillis() - time,
						metadata.topic(),
						metadata.partition(),
						metadata.timestamp(),
						metadata.offset());
			}
			else
			{
				logger.error("{} Error while producing", APP_IDENTIFIER, exception);
			}
		}));
	}

	/**
	 * Builds the admin first if it is missing; an exception for one topic stops the loop, so later
	 * topics in the list are not attempted.
	 */
	public void createTopicsIfNotExists(List<ConsumerTopic> topicList)
	{
		try
		{
			if (kafkaAdmin == null)
			{
				logger.warn("Kafka admin not initialized yet.");
				kafkaAdmin = createKafkaAdmin();
			}
			for (ConsumerTopic topic : topicList)
			{
				// Each request is only started here; a topic that already exists is reported by
				// createTopic's warning, not as an exception in this method.
				createTopic(kafkaAdmin, topic.getTopicName(), topic.getPartition(), topic.getReplicationFactor());
			}
		}
		catch (Exception e)
		{
			logger.error("trying to create topics", e);
		}
	}

	/**
	 * Starts an asynchronous creation and returns at once; the outcome is known only from the log
	 * line written when the future completes.
	 */
	public void createTopic(Admin admin, String topicName, int partitions, short replicationFactor)
	{
		logger.warn("Trying to create topicName: {} with {} partitions and replicationFactor: {}", topicName, partitions, replicationFactor);
		Map<String, String> newTopicConfig = new HashMap<>();
		// Compaction keeps the latest record per key, so older records for a key may later be
		// removed from these topics.
		newTopicConfig.put(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT);
		newTopicConfig.put(TopicConfig.COMPRESSION_TYPE_CONFIG, "lz4");
		NewTopic newTopic = new NewTopic(topicName, partitions, replicationFactor).configs(newTopicConfig);
		CreateTopicsResult result = admin.createTopics(Collections.singleton(newTopic));
		result.all().whenComplete((unused, exception) ->
		{
			if (exception != null)
			{
				logger.warn("Failed to create topic {}; Reason: {}", topicName, exception);
			}
			else
			{
				logger.info("Topic {} created successfully", topicName);
			}
		});
	}

	/**
	 * Waits for the broker's answer and throws if deletion fails, for example when the group still
	 * has active members.
	 */
	public void deleteGroup(String groupName) throws Exception
	{
		logger.warn("Trying to delete Consumer Group: {}", groupName);
		DeleteConsumerGroupsResult result = kafkaAdmin.deleteConsumerGroups(Collections.singleton(groupName));
		KafkaFuture<Void> future = result.deletedGroups().get(groupName);
		future.get();
		logger.info("Consumer group {} deleted successfully", groupName);
	}

	/**
	 * Uses its own admin, closed by try-with-resources, and logs and rethrows any failure so the
	 * caller still sees it.
	 */
	public void deleteTopic(String topicName) throws Exception
	{
		logger.warn("Trying to delete Topic: {}", topicName);
		Properties properties = new Properties();
		properties.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, BOOTSTRAP_SERVER_ADDRESS);
		try (Admin admin = Admin.create(properties))
		{
			DeleteTopicsResult result = admin.deleteTopics(Collections.singleton(topicName));
			KafkaFuture<Void> future = result.topicNameValues().get(topicName);
			future.get();
			logger.info("Topic {} deleted successfully", topicName);
		}
		catch (Exception err)
		{
			logger.error(err.getMessage(), err);
			throw err;
		}
	}

	/**
	 * The consumer is stopped before its group is deleted because a group with live members cannot
	 * be removed; any failure in that block skips the remaining steps, so a failed topic deletion
	 * also skips group deletion.
	 */
	public void stopBroker()
	{
		if (kafkaProducer != null)
			kafkaProducer.close();
		try
		{
			closeConsumer();
			deleteTopic(consumerTopic.getTopicName());
			deleteGroup(consumerTopic.getGroupId());
		}
		catch (Exception err)
		{
			logger.error(err.getMessage(), err);
		}
		// Stops the pool from taking new work without waiting for callbacks that are already
		// running.
		executor.shutdown();
		if (kafkaAdmin != null)
			kafkaAdmin.close();
	}

}
