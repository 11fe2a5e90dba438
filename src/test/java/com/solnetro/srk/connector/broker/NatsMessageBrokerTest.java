package com.solnetro.srk.connector.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    void stopBrokerUnsubscribesWithoutAnError() throws Exception {
        broker.setOnMessageReceived(inbox::add);
        inbox.awaitDelivery(() -> broker.produceData(name, "before-stop", "1"), "before-stop");

        String log = errorOutputOf(broker::stopBroker);
        assertFalse(log.contains("Error unsubscribing"), log);
    }
}
