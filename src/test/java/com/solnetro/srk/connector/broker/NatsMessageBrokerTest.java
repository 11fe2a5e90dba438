/*
 * Runs the shared contract against the NATS example config and adds checks that only NATS needs.
 * Two brokers in one group split the messages so that each arrives exactly once. Stopping prints
 * no unsubscribe error. A send after the live connection has been closed reopens it with the extra
 * subject subscribed again. A broker built while no server listens connects once a server starts
 * and a send is made.
 */
package com.solnetro.srk.connector.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnetro.srk.connector.Output;
import com.solnetro.srk.connector.broker.impl.MessageBrokerNATS;
import com.solnetro.srk.connector.config.MessageBrokerConfig;

import io.nats.client.Connection;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** MessageBroker with brokerType nats, as MessageBrokerFactory joins it to MessageBrokerNATS. */
class NatsMessageBrokerTest extends MessageBrokerContract {

    @Override
    protected String configFile() {
        return "example/nats.yaml";
    }

    @Test
    void brokersInOneGroupShareTheMessagesSoEachArrivesOnce() throws Exception {
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        // Same group and topic as the fixture broker but another client name, so the two brokers
        // share the group's messages.
        MessageBroker secondBroker = new MessageBroker(config, name + "-second", new ConsumerTopic(name, name, 1, (short) 1));
        broker.setOnMessageReceived((key, message) -> first.incrementAndGet());
        secondBroker.setOnMessageReceived((key, message) -> second.incrementAndGet());
        // Keeps producing every 50 ms until both brokers have received something, failing after
        // 600 rounds, about 30 seconds.
        for (int i = 0; first.get() == 0 || second.get() == 0; i++) {
            assertTrue(i < 600, "both brokers of the group receive within 30 seconds");
            broker.produceData(name, "ready", "1");
            Thread.sleep(50);
        }
        // Lets warm-up messages that are still in flight land before the baseline count is taken.
        Thread.sleep(200);

        int before = first.get() + second.get();
        for (int i = 0; i < 20; i++) {
            broker.produceData(name, "shared", "2");
        }
        Thread.sleep(1000);
        secondBroker.stopBroker();
        // The 20 sends must count 20 across both brokers: a lost message would give fewer, a
        // message delivered to both would give more.
        assertEquals(20, first.get() + second.get() - before);
    }

    @Test
    void stopBrokerUnsubscribesWithoutAnError() throws Exception {
        broker.setOnMessageReceived(inbox::add);
        inbox.awaitDelivery(() -> broker.produceData(name, "before-stop", "1"), "before-stop");

        String log = Output.of(broker::stopBroker);
        assertFalse(log.contains("Error unsubscribing"), log);
    }

    @Test
    void aSendAfterTheConnectionClosedReopensItWithTheAdditionalSubjects() throws Exception {
        String extra = name + "-extra";
        broker.setOnMessageReceived(inbox::add);
        broker.addAdditionalTopicInConsumer(extra);
        inbox.awaitDelivery(() -> broker.produceData(extra, "before-close", "1"), "before-close");

        // Reflection reaches the private implementation and natsConnection fields, so the test can
        // close the live connection from outside.
        Field implementation = MessageBroker.class.getDeclaredField("implementation");
        Field connection = MessageBrokerNATS.class.getDeclaredField("natsConnection");
        implementation.setAccessible(true);
        connection.setAccessible(true);
        ((Connection) connection.get(implementation.get(broker))).close();
        // This message arrives only if the send reopens the connection and the extra subject is
        // subscribed again.
        assertEquals("2", inbox.awaitDelivery(() -> broker.produceData(extra, "after-close", "2"), "after-close"));
    }

    @Test
    void aBrokerBuiltWhileNatsIsDownConnectsOnALaterSend() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port; closing the socket leaves nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MessageBrokerConfig down = new MessageBrokerConfig("nats", List.of("nats://127.0.0.1:" + port), 1, 1);
        MessageBroker late = new MessageBroker(down, name + "-late", new ConsumerTopic(name, name, 1, (short) 1));
        late.setOnMessageReceived(inbox::add);
        // Starts a local nats-server on that port only after the broker exists, with its output
        // discarded; nats-server must be on the path.
        Process server = new ProcessBuilder("nats-server", "-a", "127.0.0.1", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            assertEquals("1", inbox.awaitDelivery(() -> late.produceData(name, "late", "1"), "late"));
        } finally {
            // Stops the broker and the server even when the wait fails.
            late.stopBroker();
            server.destroy();
        }
    }
}
