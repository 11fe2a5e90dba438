package com.solnetro.srk.connector.broker;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Collects what a broker's listener receives, by key. */
public class Inbox {
    private final Map<String, String> messages = new ConcurrentHashMap<>();

    public void add(String key, String message) {
        messages.put(key, message);
    }

    public boolean has(String key) {
        return messages.containsKey(key);
    }

    /**
     * Sends once a second until a message with the key arrives, for at most a minute, and returns that message:
     * a consumer starts from the latest message, so what is sent before it has joined never reaches it.
     */
    public String awaitDelivery(Runnable send, String key) throws InterruptedException {
        for (int second = 0; second < 60; second++) {
            send.run();
            for (int poll = 0; poll < 20; poll++) {
                String message = messages.get(key);
                if (message != null) {
                    return message;
                }
                Thread.sleep(50);
            }
        }
        return fail("No message with key " + key + " arrived within a minute");
    }
}
