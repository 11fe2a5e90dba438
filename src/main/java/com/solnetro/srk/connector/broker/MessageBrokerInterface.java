package com.solnetro.srk.connector.broker;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Common interface for message broker operations.
 * Implemented by both Kafka and NATS brokers.
 */
public interface MessageBrokerInterface
{
	/**
	 * This is a separate type from MessageBrokerBack.OnMessageReceived even though the shape is
	 * identical. A lambda or method reference fits either one, but an object built as one cannot
	 * be passed where the other is expected. Callers switching between the two broker classes must
	 * create their handlers against the matching type.
	 */
	interface OnMessageReceived
	{
		void onMessageReceived(String key, String message);
	}

	/**
	 * Set the callback for message reception
	 */
	void setOnMessageReceived(OnMessageReceived onMessageReceived);

	/**
	 * Stop the broker and cleanup resources
	 */
	void stopBroker();

	/**
	 * Create topics if they don't exist
	 */
	void createTopicsIfNotExists(List<ConsumerTopic> topicList);

	/**
	 * Produce data to a topic
	 */
	void produceData(String topicName, String key, String data);

	/**
	 * Send data to Request Handler module
	 */
	void sendDataToRequestHandlerModule(String topicName, String toUser, String toIMEI, JsonObject message);

	/**
	 * Send data to Presence module
	 */
	void sendDataToPresenceModule(String key, String data);

	/**
	 * Send data to Subscription module
	 */
	void sendDataToSubscriptionModule(String key, String data);

	/**
	 * Send data to Group module
	 */
	void sendDataToGroupModule(String key, String data);

	/**
	 * Send data to Message module
	 */
	void sendDataToMessageModule(String key, String data);

	/**
	 * Send data to Video Call module
	 */
	void sendDataToVideoCallModule(String key, String data);

	/**
	 * Send data to Push Sender module
	 */
	void sendDataToPushSenderModule(String key, String data);

	/**
	 * Send data to Email Sender module
	 */
	void sendDataToEmailSenderModule(String key, String data);

	/**
	 * Send system message
	 */
	void sendSystemMessage(String key, String data);

	/**
	 * Delete a consumer group
	 */
	void deleteGroup(String groupName) throws ExecutionException, InterruptedException;

	/**
	 * Delete a topic
	 */
	void deleteTopic(String topicName) throws ExecutionException, InterruptedException;

	/**
	 * Add an additional topic to consume from
	 */
	void addAdditionalTopicInConsumer(String topicName);

	/**
	 * Remove an additional topic from consumption
	 */
	void unsubscribeAdditionalTopicInConsumer(String topicName);
}
