/*
 * Holds the tests that a RedisConnectorInterface must pass against a Redis cluster, with each
 * subclass supplying the connector. Each class run gets a unique key prefix. Writes go through the
 * connector under test and reads go through eventually, which polls until the value matches, so a
 * write finishing late on another thread does not fail a test. assertCloses, called by the
 * subclasses after all tests, queues async writes, closes the connector, then checks with a new
 * Jedis connector that every queued write reached the server.
 */
package com.solnetro.srk.connector.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnetro.srk.connector.Output;
import com.solnetro.srk.connector.config.ConfigLoader;
import com.solnetro.srk.connector.config.Redis;
import com.solnetro.srk.connector.config.YamlConfig;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * The jobs of a RedisConnectorInterface, against the Redis cluster that scripts/services.sh starts.
 * The async forms write on another thread, so reads poll briefly.
 */
abstract class RedisConnectorContract {
    /**
     * Class name plus nanoTime, ended by a colon, gives keys like
     * JedisRedisConnectorTest-123:kept, so runs and classes never share a key.
     */
    protected final String prefix = getClass().getSimpleName() + "-" + System.nanoTime() + ":";

    protected abstract RedisConnectorInterface connector();

    protected static Redis config() throws Exception {
        return ConfigLoader.readYaml(new File("example/kafka.yaml"), YamlConfig.class).getRedis();
    }

    /**
     * Reads up to 250 times, 20 ms apart, about 5 seconds in all, and stops early on a match. The
     * last assert reports the final value. Objects.equals lets null stand for a missing key.
     */
    protected static <T> void eventually(T expected, Supplier<T> read) throws InterruptedException {
        for (int i = 0; i < 250 && !Objects.equals(expected, read.get()); i++) {
            Thread.sleep(20);
        }
        assertEquals(expected, read.get());
    }

    @Test
    void stringsAreSetWithAndWithoutExpiry() throws Exception {
        RedisConnectorInterface redis = connector();
        redis.set(prefix + "kept", "v1");
        // An expiry of 0 is expected to store the key with no expiry, as the last assert of this
        // test shows.
        redis.setWithExpirationTime(prefix + "no-expiry", "v2", 0);
        // Expiries are in milliseconds: this key must vanish within the roughly 5 seconds that
        // eventually waits.
        redis.setWithExpirationTime(prefix + "expiring", "v3", 500);
        eventually("v1", () -> redis.get(prefix + "kept"));
        eventually("v3", () -> redis.get(prefix + "expiring"));

        // Adding an expiry to an existing key that had none makes it vanish as well.
        redis.addExpirationTimeToKey(prefix + "kept", 500);
        eventually(null, () -> redis.get(prefix + "expiring"));
        eventually(null, () -> redis.get(prefix + "kept"));
        assertEquals("v2", redis.get(prefix + "no-expiry"));
    }

    @Test
    void setsTakeOneValueASetOrAnArrayAndRemoveThem() throws Exception {
        RedisConnectorInterface redis = connector();
        String key = prefix + "set";
        // sadd accepts one value, a Set or an array, and all three calls add to the same set.
        redis.sadd(key, "a");
        redis.sadd(key, Set.of("b", "c"));
        redis.sadd(key, new String[]{"d", "e"});
        eventually(Set.of("a", "b", "c", "d", "e"), () -> redis.smembers(key));

        redis.srem(key, "a");
        redis.srem(key, new String[]{"b", "c"});
        eventually(Set.of("d", "e"), () -> redis.smembers(key));

        // The array-form set is read before its 500 ms run out; then both sets must read as empty.
        redis.saddWithExpiry(prefix + "expiring-set", Set.of("x"), 500);
        redis.saddWithExpiry(prefix + "expiring-array", new String[]{"y"}, 500);
        eventually(Set.of("y"), () -> redis.smembers(prefix + "expiring-array"));
        // smembers is expected to return an empty set, not null, for a key that no longer exists.
        eventually(Set.of(), () -> redis.smembers(prefix + "expiring-set"));
        eventually(Set.of(), () -> redis.smembers(prefix + "expiring-array"));
    }

    @Test
    void hashesAreSetReadAndDeleted() throws Exception {
        RedisConnectorInterface redis = connector();
        String key = prefix + "hash";
        // The map form of hset, the single-field hset and hmset all add fields, giving five.
        redis.hset(key, Map.of("a", "1", "b", "2"));
        redis.hset(key, "c", "3");
        redis.hmset(key, Map.of("d", "4", "e", "5"));
        eventually(Map.of("a", "1", "b", "2", "c", "3", "d", "4", "e", "5"), () -> redis.hgetAll(key));
        assertEquals("3", redis.hget(key, "c"));
        assertTrue(redis.hexists(key, "d"));

        redis.hdel(key, "a");
        redis.hdel(key, "b", "c");
        eventually(Map.of("d", "4", "e", "5"), () -> redis.hgetAll(key));
        assertFalse(redis.hexists(key, "a"));
        // hget on a deleted field returns null.
        assertNull(redis.hget(key, "b"));
    }

    @Test
    void listsArePushedAtBothEndsAndPopped() {
        RedisConnectorInterface redis = connector();
        String key = prefix + "list";
        assertEquals(2, redis.lpush(key, "b", "a"));
        assertEquals(3, redis.rpush(key, "c"));
        assertEquals(3, redis.llen(key));
        assertEquals("a", redis.lpop(key));
        assertEquals(2, redis.llen(key));
    }

    @Test
    void oneKeyOrSeveralAreDeleted() throws Exception {
        RedisConnectorInterface redis = connector();
        redis.set(prefix + "one", "1");
        // The braces form a hash tag: both keys hash only on the prefix, so they share a slot and
        // one command can delete both.
        redis.set("{" + prefix + "}a", "2");
        redis.set("{" + prefix + "}b", "3");
        eventually("1", () -> redis.get(prefix + "one"));
        eventually("2", () -> redis.get("{" + prefix + "}a"));
        eventually("3", () -> redis.get("{" + prefix + "}b"));

        redis.del(prefix + "one");
        redis.del("{" + prefix + "}a", "{" + prefix + "}b");
        eventually(null, () -> redis.get(prefix + "one"));
        eventually(null, () -> redis.get("{" + prefix + "}a"));
        // This key was deleted in the same call as the one just awaited, so one direct read is
        // enough.
        assertNull(redis.get("{" + prefix + "}b"));

        redis.set(prefix + "slot-1", "4"); // keys in other hash slots
        redis.set(prefix + "slot-2", "5");
        eventually("5", () -> redis.get(prefix + "slot-2"));
        // Deleting several keys that sit in different slots is expected to work as well.
        redis.del(prefix + "slot-1", prefix + "slot-2");
        eventually(null, () -> redis.get(prefix + "slot-1"));
        // slot-2 was deleted in the same call as the key just awaited, so one direct read is
        // enough.
        assertNull(redis.get(prefix + "slot-2"));
    }

    @Test
    void writesThatTheServerRefusesAreLogged() throws Exception {
        RedisConnectorInterface redis = connector();
        String key = prefix + "a-string";
        // The key holds a string, so the hash and set commands below hit a type error on the
        // server.
        redis.set(key, "text");
        eventually("text", () -> redis.get(key));
        // Each write must be refused by the server: hset, hdel and srem because the key holds a
        // string, and the last two because an expiry of Long.MAX_VALUE milliseconds is out of
        // range.
        Map<String, Output.Action> refused = Map.of(
                "hset", () -> redis.hset(key, "field", "value"),
                "hdel", () -> redis.hdel(key, "field"),
                "srem", () -> redis.srem(key, "value"),
                "set with an expiry out of range", () -> redis.setWithExpirationTime(key, "text", Long.MAX_VALUE),
                "expiry out of range", () -> redis.addExpirationTimeToKey(key, Long.MAX_VALUE));

        for (Map.Entry<String, Output.Action> write : refused.entrySet()) {
            String log = Output.of(write.getValue());
            // The action must log a line containing ERROR and return normally, since an exception
            // would be rethrown by Output.of and fail the test.
            assertTrue(log.contains("ERROR"), write.getKey() + " logged: " + log);
        }
        // None of the refused writes changed the stored string.
        assertEquals("text", redis.get(key));
    }

    @Test
    void asyncFormsDoTheirWork() throws Exception {
        RedisConnectorInterface redis = connector();
        redis.setAsync(prefix + "async", "v");
        // An expiry of 60,000 ms keeps the key alive for the whole test.
        redis.setWithExpirationTimeAsync(prefix + "async-expiring", "v", 60_000);
        redis.saddAsync(prefix + "async-set", "a");
        redis.saddAsync(prefix + "async-set", Set.of("b"));
        redis.saddAsync(prefix + "async-set", new String[]{"c", "d"});
        redis.saddWithExpiryAsync(prefix + "async-set-expiring", Set.of("x"), 60_000);
        redis.saddWithExpiryAsync(prefix + "async-set-expiring", new String[]{"y"}, 60_000);
        redis.hsetAsync(prefix + "async-hash", Map.of("a", "1"));
        redis.hsetAsync(prefix + "async-hash", "b", "2");
        redis.hmsetAsync(prefix + "async-hash", Map.of("c", "3"));
        redis.lpushAsync(prefix + "async-list", "b");
        redis.rpushAsync(prefix + "async-list", "c");
        eventually("v", () -> redis.get(prefix + "async"));
        eventually("v", () -> redis.get(prefix + "async-expiring"));
        eventually(Set.of("a", "b", "c", "d"), () -> redis.smembers(prefix + "async-set"));
        eventually(Set.of("x", "y"), () -> redis.smembers(prefix + "async-set-expiring"));
        eventually(Map.of("a", "1", "b", "2", "c", "3"), () -> redis.hgetAll(prefix + "async-hash"));
        eventually(2L, () -> redis.llen(prefix + "async-list"));

        // An expiry of 100 ms on an existing key lets the read below turn null quickly.
        redis.addExpirationTimeToKeyAsync(prefix + "async", 100);
        redis.sremAsync(prefix + "async-set", "a");
        redis.sremAsync(prefix + "async-set", new String[]{"b"});
        redis.hdelAsync(prefix + "async-hash", "a");
        redis.hdelAsync(prefix + "async-hash", "b", "c");
        redis.delAsync(prefix + "async-expiring");
        // The same key is passed twice; the list must still end up gone.
        redis.delAsync(prefix + "async-list", prefix + "async-list");
        eventually(null, () -> redis.get(prefix + "async"));
        eventually(null, () -> redis.get(prefix + "async-expiring"));
        eventually(Set.of("c", "d"), () -> redis.smembers(prefix + "async-set"));
        eventually(Map.of(), () -> redis.hgetAll(prefix + "async-hash"));
        // llen of a missing key is 0, not an error.
        eventually(0L, () -> redis.llen(prefix + "async-list"));
    }

    @Test
    void keysAreFoundByPattern() throws Exception {
        RedisConnectorInterface redis = connector();
        // Of the five keys, only the four that end in 1 match *1, one of each type, while k2 does
        // not match.
        redis.set(prefix + "k1", "v");
        redis.hset(prefix + "h1", "f", "v");
        redis.sadd(prefix + "s1", "v");
        redis.rpush(prefix + "l1", "v");
        redis.set(prefix + "k2", "v");

        // Set.copyOf compares the found keys without regard to order or repeats.
        eventually(Set.of(prefix + "k1", prefix + "h1", prefix + "s1", prefix + "l1"),
                () -> Set.copyOf(redis.getKeyListByPattern(prefix + "*1")));
    }

    /** Closes the connector within seconds, once the async writes queued before are done; afterwards it serves nothing. */
    protected static void assertCloses(RedisConnectorInterface redis, String key) throws Exception {
        // Queues 100 async writes just before closing, so close runs while that work is still
        // pending.
        for (int i = 0; i < 100; i++) {
            redis.setAsync(key + "-queued-" + i, "v");
        }
        // close has to finish within 10 seconds or the test fails.
        assertTimeoutPreemptively(Duration.ofSeconds(10), redis::close);
        // After close the connector returns null, even for a key that was written earlier.
        assertNull(redis.get(key));

        // A separate Jedis connector checks that each of the 100 queued writes reached the server.
        RedisConnectorInterface reader = RedisConnectorFactory.createConnector(config(), RedisConnectorFactory.RedisClientType.JEDIS);
        try {
            for (int i = 0; i < 100; i++) {
                assertEquals("v", reader.get(key + "-queued-" + i), "queued write " + i);
            }
        } finally {
            // The reader is closed even when a read fails.
            reader.close();
        }
    }
}
