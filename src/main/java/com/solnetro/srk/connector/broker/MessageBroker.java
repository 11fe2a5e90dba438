/*
 * Chooses one broker implementation when constructed, from the broker configuration, app
 * identifier, consumer topic and optional producer and consumer properties, and keeps it for the
 * object's whole life. Every interface call, from message callbacks and topic setup to
 * module-specific sends and deletions, goes straight to that implementation with its arguments
 * unchanged. The class keeps no state of its own beyond that reference, so what a call does,
 * including ordering and threading, depends on the chosen implementation. Moving to another broker
 * type means building a new MessageBroker.
 */
package com.solnetro.srk.connector.broker;

import com.google.gson.JsonObject;
import com.solnetro.srk.connector.config.MessageBrokerConfig;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade that delegates every call to a broker implementation
 * created by MessageBrokerFactory from the configuration
 */
public class MessageBroker implements MessageBrokerInterface {
    private static final Logger logger = LoggerFactory.getLogger(MessageBroker.class);

    /**
     * Assigned once by the factory and never reassigned, so every forwarded call reaches the same
     * backend.
     */
    private final MessageBrokerInterface implementation;

    /**
     * Constructor using factory to create appropriate implementation
     */
    public MessageBroker(MessageBrokerConfig messageBroker, String appIdentifier, ConsumerTopic consumerTopic) {
        // Passes null for both property sets; MessageBrokerFactory decides how those nulls are
        // handled.
        this(messageBroker, appIdentifier, consumerTopic, null, null);
    }

    /**
     * Constructor using factory to create appropriate implementation with custom properties
     */
    public MessageBroker(MessageBrokerConfig messageBroker, String appIdentifier, ConsumerTopic consumerTopic,
                        Properties producerProperties, Properties consumerProperties) {
        // getBrokerType is called before the factory runs, so a null configuration fails here with
        // a NullPointerException.
        logger.info("Initializing MessageBroker for app: {} with broker type: {}", appIdentifier, messageBroker.getBrokerType());
        // If the factory throws, construction fails and no MessageBroker exists to use.
        this.implementation = MessageBrokerFactory.createMessageBroker(messageBroker, appIdentifier, consumerTopic, producerProperties, consumerProperties);
    }

    @Override
    public void setOnMessageReceived(OnMessageReceived onMessageReceived) {
        // The callback is registered on the delegate, which is what delivers incoming messages to
        // the caller.
        implementation.setOnMessageReceived(onMessageReceived);
    }

    @Override
    public void stopBroker() {
        implementation.stopBroker();
    }

    @Override
    public void createTopicsIfNotExists(List<ConsumerTopic> topicsToEnsure) {
        implementation.createTopicsIfNotExists(topicsToEnsure);
    }

    @Override
    public void produceData(String topicName, String key, String data) {
        implementation.produceData(topicName, key, data);
    }

    @Override
    public void sendDataToRequestHandlerModule(String topicName, String toUser, String toIMEI, JsonObject message) {
        implementation.sendDataToRequestHandlerModule(topicName, toUser, toIMEI, message);
    }

    @Override
    public void sendDataToPresenceModule(String key, String data) {
        implementation.sendDataToPresenceModule(key, data);
    }

    @Override
    public void sendDataToSubscriptionModule(String key, String data) {
        implementation.sendDataToSubscriptionModule(key, data);
    }

    @Override
    public void sendDataToGroupModule(String key, String data) {
        implementation.sendDataToGroupModule(key, data);
    }

    @Override
    public void sendDataToMessageModule(String key, String data) {
        implementation.sendDataToMessageModule(key, data);
    }

    @Override
    public void sendDataToVideoCallModule(String key, String data) {
        implementation.sendDataToVideoCallModule(key, data);
    }

    @Override
    public void sendDataToPushSenderModule(String key, String data) {
        implementation.sendDataToPushSenderModule(key, data);
    }

    @Override
    public void sendDataToEmailSenderModule(String key, String data) {
        implementation.sendDataToEmailSenderModule(key, data);
    }

    @Override
    public void sendSystemMessage(String key, String data) {
        implementation.sendSystemMessage(key, data);
    }

    @Override
    public void deleteGroup(String groupName) throws ExecutionException, InterruptedException {
        // ExecutionException and InterruptedException from the delegate are declared here and pass
        // through unwrapped.
        implementation.deleteGroup(groupName);
    }

    @Override
    public void deleteTopic(String topicName) throws ExecutionException, InterruptedException {
        implementation.deleteTopic(topicName);
    }

    @Override
    public void addAdditionalTopicInConsumer(String newTopicName) {
        // Subscription changes act on the delegate's consumer; this class keeps no record of added
        // or removed topics.
        implementation.addAdditionalTopicInConsumer(newTopicName);
    }

    @Override
    public void unsubscribeAdditionalTopicInConsumer(String newTopicName) {
        implementation.unsubscribeAdditionalTopicInConsumer(newTopicName);
    }
}
