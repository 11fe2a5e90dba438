package com.solnetro.srk.connector.redis;

import com.solnetro.srk.connector.config.Redis;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.ConnectionPoolConfig;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * Maintains a pool of JedisCluster clients and uses them in a round-robin.
 * It includes a background health check to determine if connections are alive
 * and automatically recreates and replaces any unhealthy ones.
 */
public class JedisConnectionHolder {
    /**
     * Maintains poolSize JedisCluster clients, plus one primary client, and hands them out
     * round-robin. Every slot exists from construction on, holding either a client or null, so
     * indexes 0 to poolSize-1 stay valid for the health check.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(JedisConnectionHolder.class.getName());

    /**
     * Must be positive, because getConnection takes floorMod by it. It also fixes how many slots
     * performHealthChecks visits.
     */
    private final int poolSize;
    private Redis config;
    private Set<HostAndPort> nodes;
    private final List<JedisCluster> clientPool;
    @Getter
    private JedisCluster primaryClient = null;
    private final AtomicInteger roundRobinIndex;
    private final ScheduledExecutorService healthCheckExecutor;
    private static final int HEALTH_CHECK_INTERVAL_SECONDS = 60; // Health check interval in seconds. Default is 60 seconds.
    
    /**
     * Constructs a connection holder with a pool of the Jedis client.
     *
     * @param config
     *            Redis configuration.
     * @param poolSize
     *            The number of connection instance keep.
     */
    public JedisConnectionHolder(Redis config, int poolSize) {
        this.poolSize = poolSize;
        this.config = config;

        // Built once from config. Every client, including replacements made by the health check,
        // starts from this same node set.
        nodes = new HashSet<>();

        // Convert server list to a Set<HostAndPort> for the JedisCluster constructor.
        for (String server : config.getServers()) {
            String host = Redis.getServerIP(server);
            int port = Redis.getServerPort(server);
            nodes.add(new HostAndPort(host, port));
        }

        // Use CopyOnWriteArrayList for thread-safe modifications during health checks.
        this.clientPool = new CopyOnWriteArrayList<>();
        this.roundRobinIndex = new AtomicInteger(0);

        // Initialize the pool of Jedis clients.
        initializePool();

        // Initialize and start the background health check task.
        this.healthCheckExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "JedisConnectionHolder-HealthChecker");
            // A daemon thread, so the checker alone does not keep the JVM running.
            thread.setDaemon(true);
            return thread;
        });

        initializeHealthCheck();
    }

    /**
     * Populates the client pool with JedisCluster instances.
     */
    private void initializePool() {
        try
        {
        	// A failure here aborts construction. Failures in the loop below only leave a null
        	// slot.
        	primaryClient = createClient();
        }
        catch (Exception e) {
			throw new RuntimeException(e);
		}
        for (int i = 0; i < poolSize; i++) {
            try {
                this.clientPool.add(createClient());
                LOGGER.debug("Successfully created and added JedisCluster to the pool.");
            } catch (Exception e) {
                // The null keeps the slot, so get(i) and set(i) in the health check stay in range.
                // The next check recreates it.
                clientPool.add(null);
                LOGGER.error("Failed to create initial JedisCluster", e);
            }
        }
    }

    /**
     * Creates a new JedisCluster instance with a default connection pool configuration.
     *
     * @return A new JedisCluster instance.
     */
    private JedisCluster createClient() {
        // Connection Pool Configuration
        // Tune these settings based on your Redis server and application load.
        ConnectionPoolConfig poolConfig = new ConnectionPoolConfig();
        poolConfig.setMaxTotal(5000);          // Max connections for the entire pool of nodes.
        poolConfig.setMaxIdle(200);           // Max connections per node to keep open when idle.
        poolConfig.setMinIdle(50);            // Min idle connections per node.
        poolConfig.setTestOnBorrow(true);     // Test connection on borrow from the pool.
        poolConfig.setTestOnReturn(true);     // Test connection on return to the pool.
        poolConfig.setTestWhileIdle(true);    // Test idle connections periodically.

        // Client configuration: specifies timeouts and other settings for the cluster connection.
        DefaultJedisClientConfig clientConfig = DefaultJedisClientConfig.builder()
                .password(config.getPassword())
                .connectionTimeoutMillis(60000) // 60 seconds.
                .socketTimeoutMillis(60000)     // 60 seconds.
                .build();
        // Each client gets its own pool with these limits, so totals multiply. Example: poolSize 4
        // gives 5 clients, each allowed up to 5000 connections.
        return new JedisCluster(nodes, clientConfig, poolConfig);
    }

    /**
     * Schedules the background health check task to run periodically.
     */
    private void initializeHealthCheck() {
        // The first check runs one interval after construction. The single-thread executor never
        // runs two checks at once.
        this.healthCheckExecutor.scheduleAtFixedRate(
                this::performHealthChecks,
                HEALTH_CHECK_INTERVAL_SECONDS,
                HEALTH_CHECK_INTERVAL_SECONDS,
                TimeUnit.SECONDS
        );
        LOGGER.info("Background health check scheduled to run every {} seconds.", HEALTH_CHECK_INTERVAL_SECONDS);
    }

    /**
     * Iterates through the connection pool and replaces any unhealthy clients.
     */
    private void performHealthChecks() {
        LOGGER.debug("Performing background health checks for {} clients...", poolSize);
        // Relies on clientPool holding exactly poolSize entries, which initializePool guarantees.
        for (int i = 0; i < poolSize; i++) {
            JedisCluster currentClient = clientPool.get(i);

            // An unhealthy client is one that is null or fails a PING command.
            if (!isClientAlive(currentClient)) {
                LOGGER.warn("Health check: Client at index {} is unhealthy or null. Attempting recreation.", i);

                // Close the old client to release resources
                if (currentClient != null) {
                    try {
                        clientPool.set(i, null); // getConnection skips the slot until it is replaced
                        currentClient.close();
                        LOGGER.info("Health check: Closed stale client at index {}.", i);
                    } catch (Exception e) {
                        LOGGER.error("Health check: Error closing stale client at index " + i, e);
                    }
                }

                // Create and place a new client
                try {
                    // The slot stays null while the new client connects, so getConnection passes
                    // over it.
                    JedisCluster newClient = createClient();
                    clientPool.set(i, newClient); // Replace the old client with the new one.
                    LOGGER.info("Health check: Successfully recreated client at index {}.", i);
                } catch (Exception e) {
                    // If recreation fails, set the pool slot to null so that getConnection
                    // knows the connection is dead and can skip it.
                    clientPool.set(i, null);
                    LOGGER.error("Health check: Failed to recreate client at index " + i, e);
                }
            } else {
                 LOGGER.debug("Health check: Client at index {} is alive.", i);
            }
        }
        LOGGER.debug("Background health checks completed.");
    }

    /**
     * Checks if a JedisCluster client is alive by sending a PING command.
     *
     * @param client The JedisCluster client to check.
     * @return true if the client is alive, false otherwise.
     */
    private boolean isClientAlive(JedisCluster client) {
        if (client == null) {
            return false;
        }
        try {
            // This will send the PING command to the cluster.
        	// If the cluster is not available or the client is not responsive,
            // this will throw an exception or return a non-PONG response.
        	String pong = client.ping();
            // A null reply yields false rather than an exception.
            return "PONG".equalsIgnoreCase(pong);
        } catch (Exception e) {
            LOGGER.error("Error while PINGing client", e);
            return false;
        }
    }

    /**
     * Gets the next non-null Jedis client from the pool in a round-robin fashion.
     * It will skip any null clients in the pool.
     *
     * @return A JedisCluster instance from the pool, or the primary client if all slots in the pool are null.
     */
    public JedisCluster getConnection() {
        // Get a starting index and atomically increment it for the next call.
        // floorMod keeps the index non-negative once the counter overflows.
        int startIndex = Math.floorMod(roundRobinIndex.getAndIncrement(), poolSize);
        // Example: with poolSize 3 and the counter wrapped to -2147483648, startIndex is 1, where
        // % would give -2.
        int currentIndex = startIndex;

        // Loop from the starting index around the entire pool once.
        for (int i = 0; i < poolSize; i++) {
            // The read takes no lock. A slot being replaced may read as null, and the loop moves
            // on to the next one.
            JedisCluster client = clientPool.get(currentIndex);
            if (client != null) {
                return client; // Return the first non-null client found.
            }
            // Move to the next client in a circular manner.
            currentIndex = (currentIndex + 1) % poolSize;
        }
        // If the loop completes and no non-null client was found, it means all slots in the pool are dead.
        LOGGER.error("No non-null Jedis client available in the pool. All slots are currently null. returning primary client.");
        // Returned without a PING.
        return primaryClient;
    }

    /**
     * Closes all JedisCluster instances in the pool and shuts down the health check executor.
     */
    public void closeAll() {
        LOGGER.info("Shutting down JedisConnectionHolder...");

        // Shutdown the health check executor first.
        if (this.healthCheckExecutor != null) {
            this.healthCheckExecutor.shutdown();
            try {
                // Waits up to 120 seconds, which is twice the interval, so a check already running
                // can finish before clients are closed.
                if (!this.healthCheckExecutor.awaitTermination(HEALTH_CHECK_INTERVAL_SECONDS * 2, TimeUnit.SECONDS)) {
                    this.healthCheckExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                this.healthCheckExecutor.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared.
                Thread.currentThread().interrupt();
            }
        }
        LOGGER.info("Health check executor shut down.");

        // Close all clients in the pool.
        LOGGER.info("Closing all JedisCluster instances in the pool...");
        if (primaryClient != null) {
            primaryClient.close();
        }
        for (int i = 0; i < clientPool.size(); i++) {
            JedisCluster client = clientPool.get(i);
            if (client != null) {
                try {
                    client.close();
                    LOGGER.info("Closed client from pool index {}.", i);
                } catch (Exception e) {
                    LOGGER.error("Error closing client from pool index " + i, e);
                }
            }
        }
        // After this the list is empty, so any later getConnection reads out of range.
        clientPool.clear();
        LOGGER.info("All JedisCluster instances have been closed and pool cleared. JedisConnectionHolder shutdown complete.");
    }
}
