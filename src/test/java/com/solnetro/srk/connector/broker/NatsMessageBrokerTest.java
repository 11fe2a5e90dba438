package com.solnetro.srk.connector.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnetro.srk.connector.config.ConfigLoader;
import com.solnetro.srk.connector.config.MessageBrokerConfig;
import com.solnetro.srk.connector.config.YamlConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** MessageBroker with brokerType nats, against the NATS that scripts/services.sh starts. */
class NatsMessageBrokerTest {
    private static MessageBrokerConfig config;

    private final String name = "nats-test-" + System.nanoTime();
    private final Inbox inbox = new Inbox();
    private MessageBroker broker;

    @BeforeAll
    static void loadConfig() throws Exception {
        config = ConfigLoader.readYaml(new File("example/nats.yaml"), YamlConfig.class).getMessageBroker();
    }

    @BeforeEach
    void startBroker() {
        broker = new MessageBroker(config, name, new ConsumerTopic(name, name, 1, (short) 1));
    }

    @AfterEach
    void stopBroker() {
        broker.stopBroker();
    }

    @Test
    void producedDataAndModuleSendsArriveWithTheirKey() throws Exception {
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
        broker.setOnMessageReceived(inbox::add);
        sends.keySet().forEach(broker::addAdditionalTopicInConsumer);

        for (Map.Entry<String, BiConsumer<String, String>> send : sends.entrySet()) {
            String key = name + "@" + send.getKey();
            assertEquals("to " + send.getKey(), inbox.awaitDelivery(() -> send.getValue().accept(key, "to " + send.getKey()), key));
        }

        JsonObject message = new JsonObject();
        message.addProperty("rhTopicName", name);
        JsonObject sent = JsonParser.parseString(inbox.awaitDelivery(
                () -> broker.sendDataToRequestHandlerModule(name, "user-9", "imei-9", message), "user-9")).getAsJsonObject();
        assertEquals("imei-9", sent.get("imei").getAsString());
        assertFalse(sent.has("rhTopicName"));
    }

    @Test
    void brokersInOneGroupShareTheMessagesSoEachArrivesOnce() throws Exception {
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        MessageBroker secondBroker = new MessageBroker(config, name + "-second", new ConsumerTopic(name, name, 1, (short) 1));
        broker.setOnMessageReceived((key, message) -> first.incrementAndGet());
        secondBroker.setOnMessageReceived((key, message) -> second.incrementAndGet());
        for (int i = 0; first.get() == 0 || second.get() == 0; i++) {
            assertTrue(i < 600, "both brokers of the group receive within 30 seconds");
            broker.produceData(name, "ready", "1");
            Thread.sleep(50);
        }
        Thread.sleep(200);

        int before = first.get() + second.get();
        for (int i = 0; i < 20; i++) {
            broker.produceData(name, "shared", "2");
        }
        Thread.sleep(1000);
        secondBroker.stopBroker();
        assertEquals(20, first.get() + second.get() - before);
    }

    @Test
    void anAdditionalSubjectIsConsumedUntilUnsubscribed() throws Exception {
        String extra = name + "-extra";
        broker.addAdditionalTopicInConsumer(extra); // no consumer runs yet: only a warning
        broker.setOnMessageReceived(inbox::add);
        broker.addAdditionalTopicInConsumer(extra);
        inbox.awaitDelivery(() -> broker.produceData(extra, "subscribed", "1"), "subscribed");

        broker.unsubscribeAdditionalTopicInConsumer(extra);
        inbox.awaitDelivery(() -> {
            broker.produceData(extra, "unsubscribed", "2");
            broker.produceData(name, "still-consumed", "3");
        }, "still-consumed");
        Thread.sleep(500);
        assertFalse(inbox.has("unsubscribed"));
    }

    @Test
    void stopBrokerUnsubscribesWithoutAnError() throws Exception {
        broker.setOnMessageReceived(inbox::add);
        inbox.awaitDelivery(() -> broker.produceData(name, "before-stop", "1"), "before-stop");

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            broker.stopBroker();
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString().contains("Error unsubscribing"), log.toString());
    }
}
