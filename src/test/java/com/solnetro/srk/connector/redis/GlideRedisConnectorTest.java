/*
 * Runs the Redis contract through the GLIDE client that RedisConnectorFactory creates. One
 * connector is shared by every test in the class; after all of them it is closed and checked by
 * assertCloses.
 */
package com.solnetro.srk.connector.redis;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Valkey GLIDE, through RedisConnectorFactory.createConnector. */
class GlideRedisConnectorTest extends RedisConnectorContract {
    private static RedisConnectorInterface redis;

    @BeforeAll
    static void connect() throws Exception {
        redis = RedisConnectorFactory.createConnector(config(), RedisConnectorFactory.RedisClientType.VALKEY_GLIDE);
        // Written before the tests, so assertCloses can check that this key reads null after
        // close.
        redis.set("closed-glide", "v");
    }

    @AfterAll
    static void close() throws Exception {
        assertCloses(redis, "closed-glide");
    }

    @Override
    protected RedisConnectorInterface connector() {
        return redis;
    }
}
