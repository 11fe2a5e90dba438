/*
 * Holds the tests that a MessageBroker must pass with either broker type; each subclass only
 * chooses the example config to load. Each test gets a new broker whose unique name serves as
 * client name, group and its own topic: setup builds it, and teardown stops it and then deletes
 * that topic. Deliveries are checked through the Inbox, where the listener stores each key and
 * message and awaitDelivery resends until the expected key shows up.
 */
package com.solnetro.srk.connector.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnetro.srk.connector.broker.impl.MessageBrokerKafka;
import com.solnetro.srk.connector.config.ConfigLoader;
import com.solnetro.srk.connector.config.MessageBrokerConfig;
import com.solnetro.srk.connector.config.YamlConfig;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs that MessageBroker offers with either broker type, against the servers that scripts/services.sh starts. */
abstract class MessageBrokerContract {
    /**
     * Class name plus nanoTime keeps the topics and groups of different test classes and runs
     * apart.
     */
    protected final String name = getClass().getSimpleName() + "-" + System.nanoTime();
    protected final Inbox inbox = new Inbox();
    protected MessageBrokerConfig config;
    protected MessageBroker broker;

    /** The example config of the broker type under test. */
    protected abstract String configFile();

    @BeforeEach
    void startBroker() throws Exception {
        config = ConfigLoader.readYaml(new File(configFile()), YamlConfig.class).getMessageBroker();
        // The broker consumes its own topic with 1 partition and a replication factor of 1.
        broker = new MessageBroker(config, name, new ConsumerTopic(name, name, 1, (short) 1));
    }

    @AfterEach
    void stopBroker() throws Exception {
        // The broker is stopped before its topic is deleted.
        broker.stopBroker();
        broker.deleteTopic(name);
    }

    @Test
    void producedDataAndModuleSendsArriveWithTheirKey() throws Exception {
        // Maps each topic to the send that should reach it: one plain produce to the broker's own
        // topic and eight module sends to fixed topics.
        Map<String, BiConsumer<String, String>> sends = Map.of(
                name, (key, data) -> broker.produceData(name, key, data),
                MessageBrokerTopics.TOPIC_PRESENCE, broker::sendDataToPresenceModule,
                MessageBrokerTopics.TOPIC_SUBSCRIPTION, broker::sendDataToSubscriptionModule,
                MessageBrokerTopics.TOPIC_GROUP, broker::sendDataToGroupModule,
                MessageBrokerTopics.TOPIC_MESSAGE, broker::sendDataToMessageModule,
                MessageBrokerTopics.TOPIC_VIDEO_CALL, broker::sendDataToVideoCallModule,
                MessageBrokerTopics.TOPIC_SEND_PUSH_MESSAGE, broker::sendDataToPushSenderModule,
                MessageBrokerTopics.TOPIC_SEND_EMAIL_MESSAGE, broker::sendDataToEmailSenderModule,
                MessageBrokerTopics.TOPIC_SYSTEM_MESSAGE, broker::sendSystemMessage);
        // All nine topics are created first, so the consumer has each of them to subscribe to.
        broker.createTopicsIfNotExists(sends.keySet().stream().map(topic -> new ConsumerTopic(topic, name, 1, (short) 1)).toList());
        broker.setOnMessageReceived(inbox::add);
        // Subscribes to the extra topics only after the listener is set, since the next test shows
        // that no consumer runs before that.
        sends.keySet().forEach(broker::addAdditionalTopicInConsumer);

        for (Map.Entry<String, BiConsumer<String, String>> send : sends.entrySet()) {
            // The key joins name and topic, e.g. name@topic, so each send waits for its own
            // message and no other.
            String key = name + "@" + send.getKey();
            assertEquals("to " + send.getKey(), inbox.awaitDelivery(() -> send.getValue().accept(key, "to " + send.getKey()), key));
        }
    }

    @Test
    void anAdditionalTopicIsConsumedUntilUnsubscribed() throws Exception {
        String extra = name + "-extra";
        broker.createTopicsIfNotExists(List.of(new ConsumerTopic(extra, name, 1, (short) 1)));
        broker.addAdditionalTopicInConsumer(extra); // no consumer runs yet: only a warning
        broker.setOnMessageReceived(inbox::add);
        broker.addAdditionalTopicInConsumer(extra);
        inbox.awaitDelivery(() -> broker.produceData(extra, "subscribed", "1"), "subscribed");

        // After unsubscribing, every attempt sends one message to the extra topic and one to the
        // own topic; the own-topic message arriving shows the consumer is still running.
        broker.unsubscribeAdditionalTopicInConsumer(extra);
        inbox.awaitDelivery(() -> {
            broker.produceData(extra, "unsubscribed", "2");
            broker.produceData(name, "still-consumed", "3");
        }, "still-consumed");
        // Gives a late extra-topic message one more second to arrive before asserting that none
        // did.
        Thread.sleep(1000);
        assertFalse(inbox.has("unsubscribed"));
        broker.deleteTopic(extra);
    }

    @Test
    void requestHandlerSendAddsReceiverAndImeiAndLeavesTheCallersObject() throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("text", "hi");
        // The asserts below expect this property to be dropped from the delivered message but kept
        // in the caller's object.
        message.addProperty(MessageBrokerKafka.RH_TOPIC_NAME, name);
        broker.setOnMessageReceived(inbox::add);

        // The receiver id serves as the message key, so the inbox is awaited on it.
        JsonObject sent = JsonParser.parseString(inbox.awaitDelivery(
                () -> broker.sendDataToRequestHandlerModule(name, "user-7", "imei-7", message), "user-7")).getAsJsonObject();

        assertEquals("hi", sent.get("text").getAsString());
        assertEquals("user-7", sent.get(MessageBrokerKafka.RECEIVER).getAsString());
        assertEquals("imei-7", sent.get(MessageBrokerKafka.IMEI).getAsString());
        assertFalse(sent.has(MessageBrokerKafka.RH_TOPIC_NAME));
        // Two properties, the text and the topic name, show that the caller's object was left
        // unchanged.
        assertEquals(2, message.size());
        assertTrue(message.has(MessageBrokerKafka.RH_TOPIC_NAME));
    }
}
