/*
 * Runs the shared MessageBroker contract against the Kafka example config and adds two checks that
 * only Kafka supports, both read back through a Kafka Admin client. The first shows that asking to
 * create topics raises an existing topic's partition count to the requested number but never
 * lowers a higher one, while new topics get exactly what they ask for. The second shows that once
 * a broker has stopped, its consumer group and topic can be deleted, and that deleting the same
 * group a second time fails.
 */
package com.solnetro.srk.connector.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.errors.GroupIdNotFoundException;
import org.junit.jupiter.api.Test;

/** MessageBroker with brokerType kafka, as MessageBrokerFactory joins it to MessageBrokerKafka. */
class KafkaMessageBrokerTest extends MessageBrokerContract {

    @Override
    protected String configFile() {
        return "example/kafka.yaml";
    }

    /**
     * Builds a new Admin from the config's joined server list on each call; callers close it with
     * try-with-resources.
     */
    private Admin admin() {
        return Admin.create(Map.of(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, config.getAllServers()));
    }

    /**
     * Describes the one topic, blocks on the future and counts its partitions; a topic that does
     * not exist makes the get throw.
     */
    private static int partitions(Admin admin, String topic) throws Exception {
        return admin.describeTopics(List.of(topic)).allTopicNames().get().get(topic).partitions().size();
    }

    @Test
    void topicsAreCreatedAndTheirPartitionsRaisedButNeverLowered() throws Exception {
        try (Admin admin = admin()) {
            // The topic made in the contract's setup starts with the single partition its
            // ConsumerTopic asks for.
            assertEquals(1, partitions(admin, name));

            broker.createTopicsIfNotExists(List.of(new ConsumerTopic(name, name, 3, (short) 1),
                    new ConsumerTopic(name + "-new", name, 2, (short) 1)));
            assertEquals(3, partitions(admin, name));
            assertEquals(2, partitions(admin, name + "-new"));

            // Asking for 2 partitions where 3 already exist leaves 3, because counts are only
            // raised.
            broker.createTopicsIfNotExists(List.of(new ConsumerTopic(name, name, 2, (short) 1)));
            assertEquals(3, partitions(admin, name));
        }
        broker.deleteTopic(name + "-new");
    }

    @Test
    void aStoppedBrokerHasLeftItsGroupSoTheGroupAndTopicCanBeDeleted() throws Exception {
        String stopped = name + "-stopped";
        MessageBroker consumer = new MessageBroker(config, stopped, new ConsumerTopic(stopped, stopped, 1, (short) 1));
        consumer.setOnMessageReceived(inbox::add);
        // A delivery proves the consumer has joined its group, so there is a group for the deletes
        // below to find.
        inbox.awaitDelivery(() -> broker.produceData(stopped, "before-stop", "1"), "before-stop");

        consumer.stopBroker();
        broker.deleteGroup(stopped);
        broker.deleteTopic(stopped);

        try (Admin admin = admin()) {
            assertFalse(admin.listTopics().names().get().contains(stopped));
        }
        // The group is already gone, so the admin future fails and the Kafka error arrives wrapped
        // in an ExecutionException.
        ExecutionException missing = assertThrows(ExecutionException.class, () -> broker.deleteGroup(stopped));
        assertInstanceOf(GroupIdNotFoundException.class, missing.getCause());
    }
}
