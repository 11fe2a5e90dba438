package com.solnetro.srk.connector.redis;

import com.solnetro.srk.connector.config.Redis;

import glide.api.GlideClusterClient;
import glide.api.models.configuration.AdvancedGlideClusterClientConfiguration;
import glide.api.models.configuration.GlideClusterClientConfiguration;
import glide.api.models.configuration.NodeAddress;
import glide.api.models.configuration.ServerCredentials;
import glide.api.models.exceptions.GlideException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to hold the Redis connection and provide round-robin access.
 */
public class GlideConnectionHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlideConnectionHolder.class.getName());

    // Configuration for the connection pool
    private final int poolSize;

    private Redis config;
    /**
     * Built once from the config. Every client, pool or primary, is given this whole list, so one
     * address only labels a slot in the logs.
     */
    private List<NodeAddress> addresses;

    // The list to hold the Valkey GLIDE cluster client instances
    private final List<GlideClusterClient> clientPool;
    @Getter
    private GlideClusterClient primaryClient = null;

    // The atomic counter for round-robin selection
    private final AtomicInteger roundRobinIndex;

    // --- Health Check ---
    private final ScheduledExecutorService healthCheckExecutor;

    /**
     * Initializes the Valkey GLIDE connection pool.
     *
     * @param config   The Redis configuration.
     * @param poolSize The number of Valkey GLIDE cluster client instances to maintain in the pool.
     */
    public GlideConnectionHolder(Redis config, int poolSize) {
        // poolSize must be at least 1, because getConnection takes floorMod by it and that throws
        // ArithmeticException on 0.
        this.poolSize = poolSize;
        this.config = config;
        this.addresses = new ArrayList<>();
        for (String host : config.getServers()) {
            this.addresses.add(NodeAddress.builder().host(Redis.getServerIP(host)).port(Redis.getServerPort(host)).build());
        }
        // Use CopyOnWriteArrayList for thread-safe iteration and modification.
        // It's safe for high-read, low-write scenarios like a connection pool.
        this.clientPool = new CopyOnWriteArrayList<>();
        this.roundRobinIndex = new AtomicInteger(0); // Initialize counter

        // Must come after clientPool and the counter exist, since it fills the pool. It runs
        // before the health check is scheduled, so the first check sees all poolSize slots.
        initializePool();

        // Initialize the health check executor
        this.healthCheckExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ValkeyGlideConnectionHolder-HealthChecker");
            thread.setDaemon(true); // So it doesn't prevent JVM exit
            return thread;
        });
        // The first check runs 60 s after construction. Until then, a slot that failed at startup
        // stays null and getConnection skips it.
        initializeHealthCheck();
    }

    /**
     * Creates the initial set of Valkey GLIDE cluster client instances for the pool.
     */
    private void initializePool() {
        try {
            // The primary client is the fallback in getConnection, so failing to create it aborts
            // construction, unlike a pool slot. With no servers configured, getFirst throws
            // NoSuchElementException.
            primaryClient = createClient(addresses.getFirst());
        } catch (ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Always appends exactly poolSize entries, using null for a failure, so index i means the
        // same slot in performHealthChecks and getConnection.
        for (int i = 0; i < poolSize; i++) {
            try {

                // Addresses cycle as labels: 5 slots over 2 servers get addresses 0,1,0,1,0.
                NodeAddress address = addresses.get(i % addresses.size());
                GlideClusterClient client = createClient(address);
                clientPool.add(client);
                LOGGER.debug("Successfully created and added GlideClusterClient for {}:{} to the pool.", address.getHost(), address.getPort());
            } catch (Exception e) {
                // Log the error and keep an empty slot for the health check to fill
                clientPool.add(null);
                NodeAddress address = addresses.get(i % addresses.size());
                LOGGER.error("Failed to create initial GlideClusterClient for " + address.getHost() + ":" + address.getPort(), e);
            }
        }
    }

    private GlideClusterClient createClient(NodeAddress address) throws ExecutionException, InterruptedException {
        // Connects with the full address list. The address parameter does not reach the
        // configuration.
        GlideClusterClientConfiguration clientConfig = GlideClusterClientConfiguration.builder()
                .addresses(this.addresses)
                .credentials(ServerCredentials.builder().password(config.getPassword()).build())
                .requestTimeout(60 * 1000)
                .inflightRequestsLimit(5000)
                .advancedConfiguration(AdvancedGlideClusterClientConfiguration.builder().connectionTimeout(60 * 1000).build())
                .build();
        // Blocks the calling thread until connected, for up to the 60 s connection timeout.
        return GlideClusterClient.createClient(clientConfig).get();

    }

    // --- Health Check Methods ---

    private void initializeHealthCheck() {
        healthCheckExecutor.scheduleAtFixedRate(
                this::performHealthChecks,
                60, // Initial delay in seconds
                60, // Period in seconds
                TimeUnit.SECONDS
        );
        LOGGER.info("Background health check scheduled to run every {} seconds.", 60);
    }

    /**
     * Runs only on the single health-check thread, and a fixed-rate task never overlaps itself, so
     * only that thread replaces slots. A run that blocks on recreation delays the next run.
     */
    private void performHealthChecks() {
        LOGGER.debug("Performing background health checks for {} clients...", poolSize);

        for (int i = 0; i < poolSize; i++) {
            GlideClusterClient currentClient = clientPool.get(i);
            NodeAddress address = addresses.get(i % addresses.size()); // Get associated hostname

            if (!isClientAlive(currentClient, address)) {
                LOGGER.warn("Health check: Client at index {} for {}:{} is unhealthy or null. Attempting recreation.", i, address.getHost(), address.getPort());

                // 1. Close the existing (potentially broken) client, if it's not null
                if (currentClient != null) {
                    try {
                        clientPool.set(i, null); // getConnection skips the slot until it is replaced
                        currentClient.close();
                        LOGGER.info("Health check: Closed stale client at index {} for {}:{}.", i, address.getHost(), address.getPort());
                    } catch (Exception e) {
                        LOGGER.error("Health check: Error closing stale client at index " + i + " for " + address.getHost() + ":" + address.getPort(), e);
                    }
                }

                // 2. Create a new client to replace it
                try {
                    // Blocks this run for up to the connection timeout, delaying the checks of
                    // later slots.
                    GlideClusterClient newClient = createClient(address);
                    clientPool.set(i, newClient); // Replace in the list
                    LOGGER.info("Health check: Successfully recreated client at index {} for {}:{}.", i, address.getHost(), address.getPort());
                } catch (Exception e) {
                    // Log failure to recreate. The slot is now null.
                    clientPool.set(i, null); // Ensure it's null if creation failed
                    LOGGER.error("Health check: Failed to recreate client at index " + i + " for " + address.getHost() + ":" + address.getPort(), e);
                }
            } else {
                LOGGER.debug("Health check: Client at index {} for {}:{} is alive.", i, address.getHost(), address.getPort());
            }
        }
        LOGGER.debug("Background health checks completed.");
    }

    private boolean isClientAlive(GlideClusterClient client, NodeAddress addressContext) {
        if (client == null) {
            return false;
        }
        try {
            // Synchronously try to PING the server
            String pong = client.ping().get();
            // Any reply other than PONG, in any letter case, counts as dead and triggers
            // recreation.
            return "PONG".equalsIgnoreCase(pong);
        } catch (InterruptedException e) {
            LOGGER.warn("Thread interrupted while checking client liveness for " + addressContext.getHost() + ":" + addressContext.getPort(), e);
            Thread.currentThread().interrupt(); // Re-interrupt
            return false; // Consider interrupted check as failure
        } catch (ExecutionException e) {
            // This typically wraps the actual cause, like a GlideException
            LOGGER.error("ExecutionException (likely connection issue) while PINGing client for " + addressContext.getHost() + ":" + addressContext.getPort(), e.getCause());
            return false;
        } catch (GlideException e) {
            LOGGER.error("GlideException while PINGing client for " + addressContext.getHost() + ":" + addressContext.getPort(), e);
            return false;
        }
    }

    /**
     * Gets a Valkey GLIDE GlideClusterClient from the pool in a round-robin fashion.
     * The GlideClusterClient instance is thread-safe and can be shared.
     * Falls back to the primary client if every pool slot is empty.
     *
     * @return A GlideClusterClient instance.
     */
    public GlideClusterClient getConnection() {
        // Get the next index using round-robin; floorMod keeps it non-negative after counter overflow
        int index = Math.floorMod(roundRobinIndex.getAndIncrement(), poolSize);

        GlideClusterClient client;
        // Try to find a non-null client starting from the round-robin index
        for (int i = 0; i < poolSize; i++) {
            // Scans at most poolSize slots, wrapping around: with 4 slots starting at 3 it tries
            // 3, 0, 1, 2.
            client = clientPool.get(index);
            if (client != null) {
                return client; // Found a valid client
            }
            index = (index + 1) % poolSize; // Move to the next slot
        }


        // If we reach here, all clients in the pool were null (or became null).
        LOGGER.error("No non-null Valkey GLIDE client available in the pool. All slots are currently null. returning primary client.");
        // The health check never pings or replaces primaryClient.
        return this.primaryClient;
    }


    /**
     * Closes all Valkey GLIDE clients in the pool and shuts down the health check executor.
     */
    public void closeAll() {
        LOGGER.info("Shutting down ValkeyGlideConnectionHolder...");

        // 1. Shutdown the health check executor
        if (healthCheckExecutor != null) {
            // Stopped before the clients are closed, so no health check recreates a client into a
            // pool that is being closed.
            healthCheckExecutor.shutdown();
            // Waits up to 120 s, longer than the 60 s a single recreation can block while
            // connecting.
            try {
                // Wait a bit for running tasks to complete
                if (!healthCheckExecutor.awaitTermination(120, TimeUnit.SECONDS)) {
                    healthCheckExecutor.shutdownNow(); // Force shutdown if tasks don't finish
                }
            } catch (InterruptedException e) {
                healthCheckExecutor.shutdownNow();
                Thread.currentThread().interrupt(); // Re-interrupt
            }
        }
        LOGGER.info("Health check executor shut down.");

        // 2. Close all client instances in the pool
        LOGGER.info("Closing all GlideClusterClient instances in the pool...");
        if (primaryClient != null) {
            try {
                primaryClient.close();
            } catch (ExecutionException e) {
                LOGGER.error("Error closing primaryClient", e);
            }
        }
        for (int i = 0; i < clientPool.size(); i++) {
            GlideClusterClient client = clientPool.get(i);
            if (client != null) {
                try {
                    client.close();
                    LOGGER.info("Closed client from pool index {}.", i);
                } catch (Exception e) {
                    LOGGER.error("Error closing client from pool index " + i, e);
                }
            }
        }
        // After this, clientPool.get in getConnection throws IndexOutOfBoundsException, so the
        // holder cannot be used again.
        clientPool.clear(); // Clear the list after closing clients
        LOGGER.info("All GlideClusterClient instances have been closed and pool cleared. ValkeyGlideConnectionHolder shutdown complete.");
    }

}
