package com.solnetro.srk.connector.redis;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Jedis, through RedisConnector.getConnector as a service reaches it. */
class JedisRedisConnectorTest extends RedisConnectorContract {
    private static RedisConnector redis;

    @BeforeAll
    static void connect() throws Exception {
        // createConnector(config, VALKEY_GLIDE) in another test changes the default
        RedisConnectorFactory.setDefaultClientType(RedisConnectorFactory.RedisClientType.JEDIS);
        redis = RedisConnector.getConnector(config());
        redis.set("closed-jedis", "v");
    }

    @AfterAll
    static void close() throws Exception {
        assertCloses(redis, "closed-jedis");
    }

    @Override
    protected RedisConnectorInterface connector() {
        return redis;
    }
}
