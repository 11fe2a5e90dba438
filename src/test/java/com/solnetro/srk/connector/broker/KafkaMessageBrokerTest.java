package com.solnetro.srk.connector.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.errors.GroupIdNotFoundException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** MessageBroker with brokerType kafka, against the Kafka that scripts/services.sh starts. */
class KafkaMessageBrokerTest {
    private static MessageBrokerConfig config;
    private static Admin admin;

    private final String name = "kafka-test-" + System.nanoTime();
    private final Inbox inbox = new Inbox();
    private MessageBroker broker;

    @BeforeAll
    static void loadConfig() throws Exception {
        config = ConfigLoader.readYaml(new File("example/kafka.yaml"), YamlConfig.class).getMessageBroker();
        admin = Admin.create(Map.of(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, config.getAllServers()));
    }

    @BeforeEach
    void startBroker() {
        broker = new MessageBroker(config, name, new ConsumerTopic(name, name, 1, (short) 1));
    }

    @AfterEach
    void stopBroker() throws Exception {
        broker.stopBroker();
        broker.deleteTopic(name);
    }

    private static int partitions(String topic) throws Exception {
        return admin.describeTopics(List.of(topic)).allTopicNames().get().get(topic).partitions().size();
    }

    @Test
    void topicsAreCreatedAndTheirPartitionsRaisedButNeverLowered() throws Exception {
        assertEquals(1, partitions(name));

        broker.createTopicsIfNotExists(List.of(new ConsumerTopic(name, name, 3, (short) 1),
                new ConsumerTopic(name + "-new", name, 2, (short) 1)));
        assertEquals(3, partitions(name));
        assertEquals(2, partitions(name + "-new"));

        broker.createTopicsIfNotExists(List.of(new ConsumerTopic(name, name, 2, (short) 1)));
        assertEquals(3, partitions(name));
        broker.deleteTopic(name + "-new");
    }

    @Test
    void producedDataIsConsumedWithItsKey() throws Exception {
        broker.setOnMessageReceived(inbox::add);

        assertEquals("hello", inbox.awaitDelivery(() -> broker.produceData(name, "produced", "hello"), "produced"));
    }

    @Test
    void moduleSendsReachTheirTopicsWithTheKey() throws Exception {
        Map<String, BiConsumer<String, String>> sends = Map.of(
                MessageBrokerTopics.TOPIC_PRESENCE, broker::sendDataToPresenceModule,
                MessageBrokerTopics.TOPIC_SUBSCRIPTION, broker::sendDataToSubscriptionModule,
                MessageBrokerTopics.TOPIC_GROUP, broker::sendDataToGroupModule,
                MessageBrokerTopics.TOPIC_MESSAGE, broker::sendDataToMessageModule,
                MessageBrokerTopics.TOPIC_VIDEO_CALL, broker::sendDataToVideoCallModule,
                MessageBrokerTopics.TOPIC_SEND_PUSH_MESSAGE, broker::sendDataToPushSenderModule,
                MessageBrokerTopics.TOPIC_SEND_EMAIL_MESSAGE, broker::sendDataToEmailSenderModule,
                MessageBrokerTopics.TOPIC_SYSTEM_MESSAGE, broker::sendSystemMessage);
        broker.createTopicsIfNotExists(sends.keySet().stream().map(topic -> new ConsumerTopic(topic, name, 1, (short) 1)).toList());
        broker.setOnMessageReceived(inbox::add);
        sends.keySet().forEach(broker::addAdditionalTopicInConsumer);

        for (Map.Entry<String, BiConsumer<String, String>> send : sends.entrySet()) {
            String key = name + "@" + send.getKey();
            assertEquals("to " + send.getKey(), inbox.awaitDelivery(() -> send.getValue().accept(key, "to " + send.getKey()), key));
        }
    }

    @Test
    void anUnsubscribedTopicIsNoLongerConsumed() throws Exception {
        String extra = name + "-extra";
        broker.createTopicsIfNotExists(List.of(new ConsumerTopic(extra, name, 1, (short) 1)));
        broker.setOnMessageReceived(inbox::add);
        broker.addAdditionalTopicInConsumer(extra);
        inbox.awaitDelivery(() -> broker.produceData(extra, "subscribed", "1"), "subscribed");

        broker.unsubscribeAdditionalTopicInConsumer(extra);
        inbox.awaitDelivery(() -> {
            broker.produceData(extra, "unsubscribed", "2");
            broker.produceData(name, "still-consumed", "3");
        }, "still-consumed");
        Thread.sleep(1000);
        assertFalse(inbox.has("unsubscribed"));
        broker.deleteTopic(extra);
    }

    @Test
    void requestHandlerSendAddsReceiverAndImeiAndLeavesTheCallersObject() throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("text", "hi");
        message.addProperty(MessageBrokerKafka.RH_TOPIC_NAME, name);
        broker.setOnMessageReceived(inbox::add);

        JsonObject sent = JsonParser.parseString(inbox.awaitDelivery(
                () -> broker.sendDataToRequestHandlerModule(name, "user-7", "imei-7", message), "user-7")).getAsJsonObject();

        assertEquals("hi", sent.get("text").getAsString());
        assertEquals("user-7", sent.get(MessageBrokerKafka.RECEIVER).getAsString());
        assertEquals("imei-7", sent.get(MessageBrokerKafka.IMEI).getAsString());
        assertFalse(sent.has(MessageBrokerKafka.RH_TOPIC_NAME));
        assertEquals(2, message.size());
        assertTrue(message.has(MessageBrokerKafka.RH_TOPIC_NAME));
    }

    @Test
    void aStoppedBrokerHasLeftItsGroupSoTheGroupAndTopicCanBeDeleted() throws Exception {
        String stopped = name + "-stopped";
        MessageBroker consumer = new MessageBroker(config, stopped, new ConsumerTopic(stopped, stopped, 1, (short) 1));
        consumer.setOnMessageReceived(inbox::add);
        inbox.awaitDelivery(() -> broker.produceData(stopped, "before-stop", "1"), "before-stop");

        consumer.stopBroker();
        broker.deleteGroup(stopped);
        broker.deleteTopic(stopped);

        assertFalse(admin.listTopics().names().get().contains(stopped));
        ExecutionException missing = assertThrows(ExecutionException.class, () -> broker.deleteGroup(stopped));
        assertInstanceOf(GroupIdNotFoundException.class, missing.getCause());
    }
}
