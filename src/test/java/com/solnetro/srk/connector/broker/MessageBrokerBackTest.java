/*
 * Drives MessageBrokerBack end to end against a live Kafka. One broker consumes the switch-message
 * topic under a fresh group and must receive both a retail-switch send and a plain produce to that
 * topic. It is then stopped while its console output is captured, so the test can check that no
 * consumer exception was printed. Finally the test waits for the listener's thread to end and asks
 * an Admin client whether the topic and the group are both gone.
 */
package com.solnetro.srk.connector.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.solnetro.srk.connector.Output;
import com.solnetro.srk.connector.config.ConfigLoader;
import com.solnetro.srk.connector.config.MessageBrokerConfig;
import com.solnetro.srk.connector.config.YamlConfig;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.junit.jupiter.api.Test;

/** The older Kafka broker, against the Kafka that scripts/services.sh starts. */
class MessageBrokerBackTest {

    @Test
    void retailSwitchAndProducedDataAreReceivedAndStopDeletesTopicAndGroup() throws Exception {
        MessageBrokerConfig config = ConfigLoader.readYaml(new File("example/kafka.yaml"), YamlConfig.class).getMessageBroker();
        // nanoTime makes the group and the message keys unique to this run, so messages left over
        // from earlier runs cannot match.
        String group = "back-test-" + System.nanoTime();
        MessageBrokerBack broker = new MessageBrokerBack(config, group,
                new ConsumerTopic(MessageBrokerTopics.TOPIC_SWITCH_MESSAGE, group, 1, (short) 1));
        Inbox inbox = new Inbox();
        // The listener records the thread it runs on, so the test can later check that stopping
        // the broker ends that thread.
        AtomicReference<Thread> listenerThread = new AtomicReference<>();
        broker.setOnMessageReceived((key, message) -> {
            listenerThread.set(Thread.currentThread());
            inbox.add(key, message);
        });

        assertEquals("switch", inbox.awaitDelivery(() -> broker.sendDataToRetailSwitchModule(group + "-switch", "switch"), group + "-switch"));
        assertEquals("produced", inbox.awaitDelivery(
                () -> broker.produceData(MessageBrokerTopics.TOPIC_SWITCH_MESSAGE, group + "-produced", "produced"), group + "-produced"));

        // stopBroker has to finish within 30 seconds; whatever it prints is captured for the check
        // below.
        String log = Output.of(() -> assertTimeoutPreemptively(Duration.ofSeconds(30), broker::stopBroker));
        assertFalse(log.contains("Exception in Consumer"), log);
        // Waits up to 5 seconds; the two awaits above ensure the listener ran, so the reference is
        // already set.
        listenerThread.get().join(5000);
        assertFalse(listenerThread.get().isAlive(), "the listener's thread pool ends with the broker");
        try (Admin admin = Admin.create(Map.of(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, config.getAllServers()))) {
            assertFalse(admin.listTopics().names().get().contains(MessageBrokerTopics.TOPIC_SWITCH_MESSAGE));
            assertFalse(admin.listGroups().all().get().stream().anyMatch(listing -> listing.groupId().equals(group)));
        }
    }
}
