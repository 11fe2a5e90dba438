/*
 * Adapts the connector interface to a pool of Valkey GLIDE cluster clients. Every command borrows
 * a client from the holder's round-robin getConnection, blocks on the returned future with get(),
 * and turns any exception into a log entry plus a fallback result such as null, 0, false or
 * nothing. Each Async variant submits the matching blocking call to a virtual-thread executor and
 * returns at once, so its caller never learns the outcome. close should be the last call, because
 * it stops the executor before the holder closes the shared clients.
 */
package com.solnetro.srk.connector.redis;

import com.solnetro.srk.connector.config.Redis;

import glide.api.GlideClusterClient;
import glide.api.models.commands.SetOptions;
import glide.api.models.commands.scan.ClusterScanCursor;
import glide.api.models.commands.scan.ScanOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlideRedisConnector implements RedisConnectorInterface {

    private static final Logger logger = LoggerFactory.getLogger(GlideRedisConnector.class);
    @Getter
    private final GlideConnectionHolder connectionHolder;
    /**
     * Backs every Async method. newVirtualThreadPerTaskExecutor starts one virtual thread per
     * submitted task with no queue or thread cap, so each task in a burst of async writes blocks
     * on its own future instead of waiting for a free worker.
     */
    private final ExecutorService executorService;

    public GlideRedisConnector(Redis config) {
        // The pool size comes from getMaxConnectionSize. The holder constructor connects every
        // client synchronously and schedules its health check, so this constructor blocks while
        // clients connect. It throws if the primary client cannot be created, while a failed pool
        // slot is only left null for the health check to refill.
        this.connectionHolder = new GlideConnectionHolder(config, config.getMaxConnectionSize());
        this.executorService = Executors.newVirtualThreadPerTaskExecutor();

    }

    /**
     * Returns a shared client from the holder's rotation, not a newly created one. Callers use it
     * for a single command and must not close it, because other threads receive the same instance.
     * When every pool slot is null, the holder returns its primary client instead.
     */
    private GlideClusterClient getNewClusterClient() {
        return connectionHolder.getConnection();
    }


    @Override
    public void close() {
        try {
            if (executorService != null) {
                // After shutdown, further Async calls throw RejectedExecutionException from
                // submit, because the submit calls sit outside any try block.
                executorService.shutdown();
                executorService.awaitTermination(5, TimeUnit.SECONDS); // the queued async writes finish first
            }
            if (connectionHolder != null) {
                // Runs after the wait above. closeAll first waits up to 120 seconds for a running
                // health check, then closes the primary client and every pooled client.
                connectionHolder.closeAll();
            }
        } catch (Exception e) {
            logger.error("Error closing Redis connection", e);
        }
    }

    @Override
    public Set<String> smembers(String key) {
        Set<String> redisSet = null;
        try {
            // Yields null when the command fails, so callers must null-check the set.
            redisSet = getNewClusterClient().smembers(key).get();

        } catch (Exception e) {
            logger.error("", e);
        }

        return redisSet;
    }

    @Override
    public String get(String key) {
        String value = null;
        try {
            // Null means either a missing key or a failed command, and callers cannot tell the two
            // apart.
            value = getNewClusterClient().get(key).get();
        } catch (Exception e) {
            logger.error("", e);
        }
        return value;
    }

    @Override
    public void set(String key, String value) {
        try {
            getNewClusterClient().set(key, value).get();
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void setAsync(String key, String value) {
        // The task repeats set's body instead of calling set, and any error is logged on the
        // virtual thread rather than reaching the caller.
        executorService.submit(() -> {
            try {
                getNewClusterClient().set(key, value).get();
            } catch (Exception e) {
                logger.error("", e);
            }
        });
    }

    @Override
    public void setWithExpirationTime(String key, String value, long millisTime) {
        try {
            // Example: millisTime 30000 sends SET with a 30000 ms expiry, while 0 or a negative
            // value sends a plain SET, which stores the value with no expiry.
            if (millisTime > 0) {
                getNewClusterClient().set(key, value, SetOptions.builder().expiry(SetOptions.Expiry.Milliseconds(millisTime)).build()).get();
            } else {
                getNewClusterClient().set(key, value).get();
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void setWithExpirationTimeAsync(String key, String value, long millisTime) {
        executorService.submit(() -> setWithExpirationTime(key, value, millisTime));
    }

    @Override
    public void addExpirationTimeToKey(String key, long millisTime) {
        try {
            // The boolean result of pexpire is discarded, so on a missing key nothing is set and
            // nothing is reported.
            getNewClusterClient().pexpire(key, millisTime).get();
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void addExpirationTimeToKeyAsync(String key, long millisTime) {
        executorService.submit(() -> {
            try {
                getNewClusterClient().pexpire(key, millisTime).get();
            } catch (Exception e) {
                logger.error("", e);
            }
        });
    }

    @Override
    public void sadd(String key, String value) {
        try {
            getNewClusterClient().sadd(key, new String[]{value}).get();

        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void saddAsync(String key, String value) {
        executorService.submit(() -> sadd(key, value));
    }

    @Override
    public void sadd(String key, Set<String> valueSet) {
        try {
            // A null or empty set is skipped without a server call, because SADD needs at least
            // one member.
            if (valueSet != null && !valueSet.isEmpty()) {
                String[] valueArray = valueSet.toArray(new String[0]);
                getNewClusterClient().sadd(key, valueArray).get(); // done before saddWithExpiry sets the expiry
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void saddAsync(String key, Set<String> valueSet) {
        executorService.submit(() -> sadd(key, valueSet));
    }

    @Override
    public void sadd(String key, String[] valueSet) {
        try {

            getNewClusterClient().sadd(key, valueSet).get(); // done before saddWithExpiry sets the expiry

        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void saddAsync(String key, String[] valueSet) {
        executorService.submit(() -> sadd(key, valueSet));
    }

    @Override
    public void saddWithExpiry(String key, Set<String> valueSet, long millisTime) {
        // These are two separate commands, not one atomic step. If valueSet is empty, sadd sends
        // nothing but pexpire still runs and resets the expiry of an existing key. If sadd fails,
        // it logs its own error and the expiry is still applied.
        sadd(key, valueSet);
        addExpirationTimeToKey(key, millisTime);
    }

    @Override
    public void saddWithExpiryAsync(String key, Set<String> valueSet, long millisTime) {
        executorService.submit(() -> saddWithExpiry(key, valueSet, millisTime));
    }

    @Override
    public void saddWithExpiry(String key, String[] valueSet, long millisTime) {
        // Same order and failure behaviour as the Set overload, except that sadd here does not
        // skip an empty array.
        sadd(key, valueSet);
        addExpirationTimeToKey(key, millisTime);
    }

    @Override
    public void saddWithExpiryAsync(String key, String[] valueSet, long millisTime) {
        executorService.submit(() -> saddWithExpiry(key, valueSet, millisTime));
    }

    @Override
    public void srem(String key, String value) {
        try {
            getNewClusterClient().srem(key, new String[]{value}).get();
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void sremAsync(String key, String value) {
        executorService.submit(() -> srem(key, value));
    }

    @Override
    public void srem(String key, String[] valueArray) {
        try {
            getNewClusterClient().srem(key, valueArray).get();
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void sremAsync(String key, String[] valueArray) {
        executorService.submit(() -> srem(key, valueArray));
    }

    @Override
    public void del(String key) {
        try {
            // Wraps the single key in an array because the client's del takes an array of keys.
            getNewClusterClient().del(new String[]{key}).get();
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void delAsync(String key) {
        executorService.submit(() -> del(key));
    }

    @Override
    public void del(String... key) {
        try {
            getNewClusterClient().del(key).get();
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void delAsync(String... key) {
        executorService.submit(() -> del(key));
    }

    @Override
    public void hset(String key, Map<String, String> map) {
        try {
            getNewClusterClient().hset(key, map).get();
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void hsetAsync(String key, Map<String, String> map) {
        executorService.submit(() -> hset(key, map));
    }

    @Override
    public void hmset(String key, Map<String, String> map) {
        try {
            // Sends exactly the same hset call as hset(key, map), since HSET accepts several
            // field-value pairs in one command.
            getNewClusterClient().hset(key, map).get();
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void hmsetAsync(String key, Map<String, String> map) {
        executorService.submit(() -> hmset(key, map));
    }

    @Override
    public void hset(String key, String field, String value) {
        try {
            // A one-entry map carries the single pair, because the client's hset takes a map.
            Map<String, String> map = new HashMap<>();
            map.put(field, value);
            getNewClusterClient().hset(key, map).get();
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void hsetAsync(String key, String field, String value) {
        executorService.submit(() -> hset(key, field, value));
    }

    @Override
    public void hdel(String key, String field) {
        try {
            getNewClusterClient().hdel(key, new String[]{field}).get();
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void hdelAsync(String key, String field) {
        executorService.submit(() -> hdel(key, field));
    }

    @Override
    public void hdel(String key, String... field) {
        try {
            getNewClusterClient().hdel(key, field).get();
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    @Override
    public void hdelAsync(String key, String... field) {
        executorService.submit(() -> hdel(key, field));
    }

    @Override
    public long lpush(String key, String... field) {
        long result = 0;
        try {
            // The result is the list length after the push. A successful push of at least one
            // element never yields 0, so the initial 0 stays only on failure.
            result = getNewClusterClient().lpush(key, field).get();
        } catch (Exception e) {
            logger.error("", e);
        }
        return result;
    }

    @Override
    public String lpop(String key) {
        String result = null;
        try {
            result = getNewClusterClient().lpop(key).get();
        } catch (Exception e) {
            logger.error("", e);
        }
        return result;
    }

    @Override
    public long llen(String key) {
        long result = 0;
        try {
            // A result of 0 covers an empty list, a missing key and a failed command alike.
            result = getNewClusterClient().llen(key).get();
        } catch (Exception e) {
            logger.error("", e);
        }
        return result;
    }

    @Override
    public void lpushAsync(String key, String... field) {
        // The length returned by lpush is dropped inside the task.
        executorService.submit(() -> lpush(key, field));
    }

    @Override
    public long rpush(String key, String... field) {
        long result = 0;
        try {
            result = getNewClusterClient().rpush(key, field).get();
        } catch (Exception e) {
            logger.error("", e);
        }
        return result;
    }

    @Override
    public void rpushAsync(String key, String... field) {
        executorService.submit(() -> rpush(key, field));
    }

    @Override
    public boolean hexists(String key, String field) {
        boolean exists = false;
        try {
            // Stays false when the command fails, the same as for an absent field.
            exists = getNewClusterClient().hexists(key, field).get();
        } catch (Exception e) {
            logger.error("", e);
        }
        return exists;
    }

    @Override
    public String hget(String key, String field) {
        String value = null;
        try {
            value = getNewClusterClient().hget(key, field).get();
        } catch (Exception e) {
            logger.error("", e);
        }
        return value;
    }

    @Override
    public Map<String, String> hgetAll(String key) {
        Map<String, String> map = null;
        try {
            map = getNewClusterClient().hgetall(key).get();
        } catch (Exception e) {
            logger.error("", e);
        }
        return map;
    }

    @Override
    public List<String> getKeyListByPattern(String matchPattern) {
        List<String> keys = new ArrayList<>();
        logger.debug("Get keys for pattern: {}", matchPattern);
        try {
            // count(100) is a per-step hint for how many keys to examine, not a cap on the total
            // returned. The match pattern filters keys on the server.
            ScanOptions scanOptions = ScanOptions.builder().matchPattern(matchPattern).count(100L).build();
            ClusterScanCursor cursor = ClusterScanCursor.initalCursor();
            // The cursor object carries scan progress across cluster nodes, so each iteration may
            // borrow a different pooled client from the rotation.
            while (!cursor.isFinished()) {
                Object[] result = getNewClusterClient().scan(cursor, scanOptions).get();
                // The old cursor handle is released once its step has returned, before the loop
                // moves to the cursor in result[0]. result[1] holds this step's matching keys as
                // an Object array.
                cursor.releaseCursorHandle();
                cursor = (ClusterScanCursor) result[0];
                Object[] stringResults = (Object[]) result[1];
                // SCAN can report the same key more than once, and this list keeps any duplicates.
                Arrays.stream(stringResults).forEach(str -> keys.add((String) str));
            }
            logger.debug("Scanned keys: {}", keys);
        } catch (Exception ex) {
            logger.error("Error fetching data from Redis: ", ex);
        }
        // On failure the keys gathered before the error are still returned, which may be a partial
        // or empty list.
        return keys;
    }

}
