/*
 * Checks ConfigLoader.readYaml and the YamlConfig it returns. The example Kafka config must read
 * the same from a file and from a stream. Reading it must print no password, and the config's
 * toString must not show one either. For a hand-written YAML, fields the loader ignores keep their
 * defaults, while the Cassandra datacenter is read and the broker server list is joined with
 * commas.
 */
package com.solnetro.srk.connector.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnetro.srk.connector.Output;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigLoaderTest {

    @Test
    void readsTheExampleConfigFromAFileAndFromAStream() throws Exception {
        File file = new File("example/kafka.yaml");
        YamlConfig fromStream;
        try (InputStream in = new FileInputStream(file)) {
            fromStream = ConfigLoader.readYaml(in, YamlConfig.class);
        }

        // Both configs are checked against the same values, so the file path and the stream path
        // must parse alike.
        for (YamlConfig config : List.of(ConfigLoader.readYaml(file, YamlConfig.class), fromStream)) {
            assertTrue(config.getMessageBroker().isKafka());
            assertEquals("127.0.0.1:9092", config.getMessageBroker().getAllServers());
            assertEquals(List.of("127.0.0.1:7000"), config.getRedis().getServers());
            assertEquals("connector-secret", config.getRedis().getPassword());
            // With a single Cassandra server in the example, the random pick can only return that
            // address.
            assertEquals(new InetSocketAddress("127.0.0.1", 9042), config.getCassandra().getRandomServerAddress());
            assertEquals("connector", config.getCassandra().getDatabase());
        }
    }

    @Test
    void passwordsAreNeitherPrintedWhileReadingNorShownByTheConfig() throws Exception {
        File file = new File("example/kafka.yaml");
        // Captures everything printed while the config is read from a stream and from a file.
        String printed = Output.of(() -> {
            try (InputStream in = new FileInputStream(file)) {
                ConfigLoader.readYaml(in, YamlConfig.class);
            }
            ConfigLoader.readYaml(file, YamlConfig.class);
        });

        // Appends the config's toString to the captured output, so one set of checks covers what
        // was printed and what the config shows.
        String shown = printed + "\n" + ConfigLoader.readYaml(file, YamlConfig.class);
        // The server key showing up proves that toString printed the config at all, so the
        // password checks are not passing on empty text.
        assertTrue(shown.contains("bootstrapServers"), shown);
        // The example Redis password must not appear anywhere.
        assertFalse(shown.contains("connector-secret"), shown);
        // A Cassandra password line must not appear either.
        assertFalse(shown.contains("password: cassandra"), shown);
    }

    @Test
    void ignoredFieldsKeepTheirDefaultsTheDatacenterIsReadAndServersJoinForKafka() throws Exception {
        // The YAML sets the nats type, two servers, partitionCount 3 and replicationFactor 1; the
        // asserts below expect the two counts to be ignored.
        String yaml = """
                messageBroker:
                  brokerType: nats
                  bootstrapServers: [broker-a:9092, broker-b:9092]
                  partitionCount: 3
                cassandra:
                  servers: [127.0.0.1:9042]
                  datacenter: DC9
                  replicationFactor: 1
                """;
        YamlConfig config = ConfigLoader.readYaml(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)), YamlConfig.class);

        assertTrue(config.getMessageBroker().isNats());
        // The servers are joined with a comma even though the type is nats.
        assertEquals("broker-a:9092,broker-b:9092", config.getMessageBroker().getAllServers());
        // partitionCount from the YAML is ignored, so the default of 50 stays.
        assertEquals(50, config.getMessageBroker().getPartitionCount());
        assertEquals("DC9", config.getCassandra().getDatacenter());
        // The replicationFactor of 1 is ignored in the same way, so the default of 2 stays.
        assertEquals(2, config.getCassandra().getReplicationFactor());
    }
}
