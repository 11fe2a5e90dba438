/*
 * Runs the three connectors in turn from one YAML file whose path is the first argument: the
 * broker, then Redis, then Cassandra, each built from its own section of the loaded config. The
 * broker step must come first and blocks on a latch until both sent messages are seen or 30
 * seconds pass. The Redis and Cassandra steps write values and then read them back and print them.
 * All three clients are closed at the end.
 */
package com.solnetro.srk.connector.example;

import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.solnetro.srk.connector.broker.ConsumerTopic;
import com.solnetro.srk.connector.broker.MessageBroker;
import com.solnetro.srk.connector.broker.MessageBrokerTopics;
import com.solnetro.srk.connector.cassandra.CassandraConnector;
import com.solnetro.srk.connector.config.ConfigLoader;
import com.solnetro.srk.connector.config.YamlConfig;
import com.solnetro.srk.connector.redis.RedisConnector;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's short example: reads the YAML config named by its argument (example/kafka.yaml or
 * example/nats.yaml), sends two messages through the MessageBroker and prints them as they arrive,
 * writes and reads back Redis values and Cassandra rows, then stops and closes all three.
 */
public class ConnectorExample {
    private static final String APP = "connector-example";

    public static void main(String[] args) throws Exception {
        // With no argument, args[0] throws before any connection is made.
        YamlConfig config = ConfigLoader.readYaml(new File(args[0]), YamlConfig.class);

        // The count of 2 matches the two sends below, and each arrival counts it down once.
        CountDownLatch received = new CountDownLatch(2);
        MessageBroker broker = new MessageBroker(config.getMessageBroker(), APP,
                new ConsumerTopic(MessageBrokerTopics.TOPIC_PRESENCE, APP, 1, (short) 1));
        // The callback is set before anything is sent, so both messages can reach it.
        broker.setOnMessageReceived((key, message) -> {
            System.out.println("Received key=" + key + " message=" + message);
            received.countDown();
        });
        Thread.sleep(5000); // the consumer starts from the latest message: let it join before sending
        broker.produceData(MessageBrokerTopics.TOPIC_PRESENCE, "user-1", "hello through produceData");
        broker.sendDataToPresenceModule("user-2", "hello through sendDataToPresenceModule");
        // A false result means the wait timed out, but the program still goes on to the storage
        // steps.
        if (!received.await(30, TimeUnit.SECONDS)) {
            System.out.println("Not every message arrived within 30 seconds");
        }

        RedisConnector redis = RedisConnector.getConnector(config.getRedis());
        redis.set("example:string", "a string");
        redis.hset("example:hash", Map.of("name", "Alice", "city", "Dhaka"));
        redis.sadd("example:set", new String[]{"red", "green"});
        System.out.println("Redis string: " + redis.get("example:string"));
        System.out.println("Redis hash: " + redis.hgetAll("example:hash"));
        System.out.println("Redis set: " + redis.smembers("example:set"));
        // The pattern covers the three example: keys written above, and any left from earlier
        // runs.
        System.out.println("Redis keys example:*: " + redis.getKeyListByPattern("example:*"));

        CassandraConnector cassandra = CassandraConnector.getConnector(config.getCassandra());
        // IF NOT EXISTS lets reruns reuse the table, and because id is the primary key, repeated
        // inserts overwrite rows 1 and 2.
        cassandra.executeSimpleStatement(SimpleStatement.newInstance(
                "CREATE TABLE IF NOT EXISTS example_user (id int PRIMARY KEY, name text)"));
        cassandra.executeSimpleStatement(SimpleStatement.newInstance("INSERT INTO example_user (id, name) VALUES (?, ?)", 1, "Alice"));
        cassandra.executeSimpleStatement(SimpleStatement.newInstance("INSERT INTO example_user (id, name) VALUES (?, ?)", 2, "Bob"));
        // The for loop takes the call's result as rows, reading each column by name.
        for (Row row : cassandra.executeSimpleStatement(SimpleStatement.newInstance("SELECT id, name FROM example_user"))) {
            System.out.println("Cassandra row: id=" + row.getInt("id") + " name=" + row.getString("name"));
        }

        // The clients are closed in the same order they were opened.
        broker.stopBroker();
        redis.close();
        cassandra.close();
    }
}
