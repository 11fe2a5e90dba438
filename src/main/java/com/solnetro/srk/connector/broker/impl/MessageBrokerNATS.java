/*
 * Adapts the NATS client to the broker interface. Outgoing strings are published to subjects with
 * a "key" header, and messages on the consumer subject and its queue group are handed to a
 * listener through a thread pool. The constructor opens the connection and its dispatcher, starts
 * a statistics log every 10 seconds and creates the pool. setOnMessageReceived starts a consumer
 * thread that subscribes through the shared dispatcher, and extra subjects reuse its handler. A
 * send to a CLOSED connection rebuilds the connection, dispatcher, consumer and extra
 * subscriptions under the instance lock, then retries once. stopBroker tears down the consumer,
 * scheduler, connection and executor, in that order.
 */
package com.solnetro.srk.connector.broker.impl;

import com.google.gson.JsonObject;
import com.solnetro.srk.connector.broker.ConsumerTopic;
import com.solnetro.srk.connector.broker.MessageBrokerInterface;
import com.solnetro.srk.connector.broker.MessageBrokerTopics;
import com.solnetro.srk.connector.config.MessageBrokerConfig;

import io.nats.client.Connection;
import io.nats.client.Dispatcher;
import io.nats.client.MessageHandler;
import io.nats.client.Nats;
import io.nats.client.Statistics;
import io.nats.client.Subscription;
import io.nats.client.impl.Headers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Instance state is shared by caller threads, the statistics thread, the NATS dispatcher thread
 * that runs the handler, and the executor threads that run the listener.
 */
public class MessageBrokerNATS implements MessageBrokerInterface {

    /**
     * JSON property names that sendDataToRequestHandlerModule writes (recvr, imei) or strips
     * (rhTopicName) before publishing.
     */
    public static final String RECEIVER = "recvr";
    public static final String IMEI = "imei";
    public static final String RH_TOPIC_NAME = "rhTopicName";
    /**
     * Each wait uses this value on its own, so stopBroker can block for about 20 seconds plus the
     * connection close: 5 for the consumer join, 5 for the scheduler, and 5 plus 5 for the
     * executor.
     */
    private static final int EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS = 5; // Seconds to wait for graceful shutdown
    /**
     * Passed to the client as the outgoing queue limit, and also used in
     * sendDataToSubjectInternal, which flushes after 10000 - 100 = 9900 publishes.
     */
    private static final int MaxMessagesInOutgoingQueue = 10000;
    /**
     * Counts publishes since the last flush and is reset to 0 only after a flush; the retry
     * publish after a rebuild increments it without checking the threshold.
     */
    private final AtomicInteger publishCounter = new AtomicInteger();
    /**
     * Incremented only inside the synchronized rebuild block and read only by the statistics log.
     */
    private int reinitializeCounter = 0;
    private final Logger logger;
    /**
     * The full server list from the config, all passed to the client's servers option so it can
     * choose and fail over among them.
     */
    private final String[] NATS_SERVER_URLS;
    private final String APP_IDENTIFIER; // Unique identifier for this broker instance
    private final ConsumerTopic consumerTopic;

    /**
     * Read by the statistics thread and by sender threads, replaced by the rebuild path and set to
     * null by stopBroker.
     */
    private volatile Connection natsConnection;
    /**
     * Recreated with every connection; every subscription of the consumer thread is made through
     * it, and the handler runs on its thread.
     */
    private Dispatcher natsDispatcher;
    /**
     * Null until a listener is set, and null again after closeConsumer; startConsumerThread
     * replaces it.
     */
    private NatsConsumerThread consumerThread;
    /**
     * Runs listener callbacks so the dispatcher thread is not held by them; null after stopBroker.
     */
    private ExecutorService executor;
    private final Properties connectionProperties;
    private final NatsStatisticsRunnable natsStatisticsRunnable;
    /**
     * Stays null when the constructor's connect fails, and the rebuild path does not start it, so
     * no statistics are logged in that case.
     */
    private ScheduledExecutorService statisticsScheduler;


    /**
     * Same as the four-argument constructor with no connection properties.
     */
    public MessageBrokerNATS(MessageBrokerConfig messageBroker, String appIdentifier, ConsumerTopic consumerTopic) {
        this(messageBroker, appIdentifier, consumerTopic, null);
    }

    /**
     * A null consumerTopic throws before any connection is tried. If connect fails, the
     * connection, dispatcher and scheduler stay null and no exception reaches the caller.
     */
    public MessageBrokerNATS(MessageBrokerConfig messageBroker, String appIdentifier, ConsumerTopic consumerTopic, Properties connectionProperties) {
        // The logger name carries the app identifier in brackets, e.g. "…MessageBrokerNATS[chat]"
        // for identifier "chat", so instances in one process log apart.
        this.logger = org.slf4j.LoggerFactory.getLogger(MessageBrokerNATS.class.getName() + "[" + appIdentifier + "]");
        this.NATS_SERVER_URLS = messageBroker.getAllServersArray();
        this.APP_IDENTIFIER = appIdentifier;
        this.consumerTopic = Objects.requireNonNull(consumerTopic, "Consumer topic cannot be null");
        this.connectionProperties = connectionProperties;

        natsStatisticsRunnable = new NatsStatisticsRunnable();
        try {
            this.natsConnection = createNatsConnection();
            this.natsDispatcher = natsConnection.createDispatcher();
            logger.info("NATS connection established for app: {}", APP_IDENTIFIER);
            statisticsScheduler = Executors.newSingleThreadScheduledExecutor();
            // The first run is immediate (delay 0), then every 10 seconds at a fixed rate.
            statisticsScheduler.scheduleAtFixedRate(natsStatisticsRunnable, 0, 10, TimeUnit.SECONDS);
            logger.info("NATS statistics scheduler started for app: {}", APP_IDENTIFIER);
        } catch (Exception e) { // Catch broader exception for NATS connection issues
            logger.error("Failed to create NATS connection for app {}: {}", APP_IDENTIFIER, e.getMessage(), e);
            // Logs the error and continues in a degraded state.
        }

        // Created outside the try, so it exists even when connect failed. That keeps
        // sendDataToSubjectInternal past its early return and lets the first send rebuild. With
        // five threads, up to five callbacks run at once, so listener calls may finish out of
        // arrival order.
        this.executor = Executors.newFixedThreadPool(5); // Default pool size
    }

    /**
     * An inner class that reads the outer natsConnection on each run, so it reports whichever
     * connection is current after a rebuild.
     */
    class NatsStatisticsRunnable implements Runnable {

        @Override
        public void run() {
            // Any exception is caught and logged at warn without a stack trace; a throwing run
            // would otherwise stop all later runs of a scheduleAtFixedRate task.
            try {
                // Check if natsConnection is not null before getting stats
                if (natsConnection != null) {
                    Statistics stats = natsConnection.getStatistics();
                    logger.info("{} NATS connection status: {}, \n\tPings: {}, \n\tReconnects: {}, \n\tReinitialized: {}, \n\tDroppedCount: {}, \n\tOKs: {}, \n\tErrs: {}, \n\tExceptions: {}, \n\tRequestsSent: {}, \n\tRepliesReceived: {}, \n\tDuplicateRepliesReceived: {}, \n\tOrphanRepliesReceived: {}, \n\tInMsgs: {}, \n\tOutMsgs: {}, \n\tInBytes: {}, \n\tOutBytes: {}, \n\tFlushCounter: {}, \n\tOutstandingRequests: {}",
                            APP_IDENTIFIER,
                            natsConnection.getStatus(),
                            stats.getPings(),
                            stats.getReconnects(),
                            reinitializeCounter,
                            stats.getDroppedCount(),
                            stats.getOKs(),
                            stats.getErrs(),
                            stats.getExceptions(),
                            stats.getRequestsSent(),
                            stats.getRepliesReceived(),
                            stats.getDuplicateRepliesReceived(),
                            stats.getOrphanRepliesReceived(),
                            stats.getInMsgs(),
                            stats.getOutMsgs(),
                            stats.getInBytes(),
                            stats.getOutBytes(),
                            stats.getFlushCounter(),
                            stats.getOutstandingRequests());
                } else {
                    logger.warn("{} NATS connection is null or not initialized.", APP_IDENTIFIER);
                }
            } catch (Exception e) {
                logger.warn("Error in NATS statistics for app {}: {}", APP_IDENTIFIER, e.getMessage());
            }
        }
    }

    /**
     * Builds the client options: all server URLs, the name "NATS-<appIdentifier>", a 2-second
     * connect timeout, a 1-second wait between reconnects, the outgoing queue limit, and -1 for
     * unlimited reconnect attempts. Nats.connect blocks until connected or throws, and the
     * constructor and the rebuild path handle that throw differently.
     */
    private Connection createNatsConnection() throws IOException, InterruptedException {
        io.nats.client.Options.Builder optionsBuilder = new io.nats.client.Options.Builder()
                .servers(this.NATS_SERVER_URLS)
                .connectionName("NATS-" + APP_IDENTIFIER)
                .connectionTimeout(Duration.ofSeconds(2L))
                .reconnectWait(Duration.ofSeconds(1L))
                .maxMessagesInOutgoingQueue(MaxMessagesInOutgoingQueue)
                .maxReconnects(-1);
        // Only the presence of the properties is checked here, and only to log a line.
        if (connectionProperties != null) {
            logger.info("{} NATS connection configured with custom properties", APP_IDENTIFIER);
        }
        // The listener is added after connect returns, so it reports state changes from then on.
        var nc = Nats.connect(optionsBuilder.build());
        // Log connection state changes
        nc.addConnectionListener((natsConnection, type) -> {
            switch (type) {
                case CONNECTED -> logger.info("{} NATS connected!", APP_IDENTIFIER);
                case DISCONNECTED -> logger.warn("{} NATS disconnected!", APP_IDENTIFIER);
                case RECONNECTED -> logger.info("{} NATS reconnected!", APP_IDENTIFIER);
                case CLOSED -> logger.error("{} NATS connection closed!", APP_IDENTIFIER);
                case DISCOVERED_SERVERS -> logger.info("{} NATS discovered new servers!", APP_IDENTIFIER);
                case LAME_DUCK -> logger.info("{} NATS LAME_DUCK new servers!", APP_IDENTIFIER);
                // Event types not listed above are ignored.
                default -> {
                }
            }
        });

        return nc;
    }

    /**
     * A no-op for NATS; the list is ignored.
     */
    @Override
    public void createTopicsIfNotExists(List<ConsumerTopic> topicsToEnsure) {
        logger.info("NATS doesn't require topic creation, skipping for app: {}", APP_IDENTIFIER);
    }

    /**
     * The consumer goes first because its unsubscribe uses the dispatcher of the connection closed
     * below. The executor goes last so callbacks already queued can finish within the timeout. The
     * outer catch means stopBroker never throws, and each step checks for null, so a second call
     * only logs.
     */
    @Override
    public void stopBroker() {
        try {
            logger.info("Stopping NatsMessageBroker for app: {}", APP_IDENTIFIER);
            // Also joins the consumer thread for up to five seconds.
            closeConsumer(); // Stop the consumer thread and unsubscribe first.
            if (statisticsScheduler != null) {
                try {
                    statisticsScheduler.shutdown();
                    // shutdown lets the current statistics run finish; shutdownNow is used only
                    // after the five-second wait runs out.
                    if (!statisticsScheduler.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        logger.warn("Statistics scheduler (app {}) did not terminate in {} seconds. Forcing shutdown.", APP_IDENTIFIER, EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS);
                        statisticsScheduler.shutdownNow();
                    }
                } catch (InterruptedException ie) {
                    logger.warn("Interruption (app {}) during statistics scheduler shutdown: {}", APP_IDENTIFIER, ie.getMessage());
                    statisticsScheduler.shutdownNow();
                    // Restores the interrupt flag for the caller; the remaining shutdown steps
                    // still run.
                    Thread.currentThread().interrupt();
                }
                statisticsScheduler = null;
            }
            // Once both this field and executor are null, sendDataToSubjectInternal treats the
            // broker as stopped and returns without trying to rebuild.
            if (natsConnection != null) {
                try {
                    natsConnection.close(); // This is a blocking call
                } catch (Exception e) {
                    logger.error("Error closing NATS connection for app {}: {}", APP_IDENTIFIER, e.getMessage(), e);
                }
                natsConnection = null; // Nullify after close attempt
            }

            // The isShutdown check skips the shutdown sequence if the executor was already shut
            // down.
            if (executor != null && !executor.isShutdown()) {
                logger.info("Shutting down executor service for app: {}", APP_IDENTIFIER);
                executor.shutdown();
                try {
                    if (!executor.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        logger.warn("Executor service (app {}) did not terminate in {} seconds. Forcing shutdown.", APP_IDENTIFIER, EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS);
                        executor.shutdownNow();
                        // A second wait of up to five seconds after shutdownNow interrupts the
                        // running callbacks.
                        if (!executor.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                            logger.error("Executor service (app {}) did not terminate even after forcing.", APP_IDENTIFIER);
                        }
                    }
                } catch (InterruptedException ie) {
                    logger.warn("Interruption (app {}) during executor shutdown: {}", APP_IDENTIFIER, ie.getMessage());
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                executor = null; // Nullify after shutdown attempt
            }
            logger.info("NatsMessageBroker for app {} stopped.", APP_IDENTIFIER);
        } catch (Exception e) {
            logger.error("exception", e);
        }
    }

    /**
     * Subscribes to the main subject in run(), then sleeps in one-second steps until stopped.
     * Messages are delivered by the dispatcher thread through the handler, not on this thread, so
     * it only owns the subscription lifecycle. Extra subjects map to their subscriptions in a
     * concurrent map, which caller threads and the rebuild path both touch.
     */
    private class NatsConsumerThread extends Thread {

        /**
         * Starts true and is set false only by shutdownConsumerThread; the handler and the sleep
         * loop both read it.
         */
        private final AtomicBoolean consumerRunning = new AtomicBoolean(true);
        private final MessageBrokerInterface.OnMessageReceived onMessageReceived;
        /**
         * Written in run() and read by shutdownConsumerThread from another thread.
         */
        private Subscription subscription;
        private final MessageHandler handler;
        /**
         * Keyed by subject; the rebuild path copies these keys to resubscribe the same subjects on
         * the new connection.
         */
        private final Map<String, Subscription> additionalSubscriptions = new ConcurrentHashMap<>();

        private NatsConsumerThread(MessageBrokerInterface.OnMessageReceived onMessageReceived) {
            setName("NatsConsumerThread-" + APP_IDENTIFIER); // Use specific name
            this.onMessageReceived = Objects.requireNonNull(onMessageReceived, "OnMessageReceived listener cannot be null");
            // Made before start, so that additional subjects share it
            this.handler = msg -> {
                // Deliveries already in flight when the flag turns false are dropped here.
                // Accepted messages are decoded on the dispatcher thread, and the listener call
                // goes to the executor so a slow listener does not stall other subscriptions on
                // the same dispatcher.
                if (!consumerRunning.get()) return;
                String subject = msg.getSubject();
                Headers headers = msg.getHeaders();
                // The key comes from the "key" header, which sendDataToSubjectInternal sets on
                // every message it publishes; the payload is decoded as UTF-8.
                String key = headers.getFirst("key");
                String message = new String(msg.getData(), StandardCharsets.UTF_8);

                logger.info("{} Received new data from NATS: Subject: {} Key: {} Value: {}", APP_IDENTIFIER, subject, key, message);
                executor.execute(() -> onMessageReceived.onMessageReceived(key, message));
            };
        }

        /**
         * The thread is not interrupted, so the sleep loop notices the flag within about one
         * second, and closeConsumer waits up to five seconds for that. Only the main subscription
         * is removed here; extra subscriptions stay in the map.
         */
        public void shutdownConsumerThread() {
            logger.info("Shutting down NATS consumer thread for app: {}", APP_IDENTIFIER);
            consumerRunning.set(false);
            if (subscription != null) {
                try {
                    natsDispatcher.unsubscribe(subscription);
                } catch (Exception e) {
                    logger.error("Error unsubscribing from NATS for app {}: {}", APP_IDENTIFIER, e.getMessage(), e);
                }
            }
        }

        /**
         * computeIfAbsent subscribes only for a subject not yet in the map, so adding a subject
         * twice keeps one subscription. The subject joins the same queue group as the main
         * subject, so its messages are split among group members. If subscribe throws, no entry is
         * stored and the catch logs.
         */
        public void addAdditionalTopic(String newTopicName) {
            try {
                additionalSubscriptions.computeIfAbsent(newTopicName, subject -> natsDispatcher.subscribe(subject, consumerTopic.getGroupId(), handler));
                logger.info("NATS consumer (app {}) subscribed to additional subject: {}", APP_IDENTIFIER, newTopicName);
            } catch (Exception e) {
                logger.error("Error subscribing NATS consumer (app {}) to subject {}: {}", APP_IDENTIFIER, newTopicName, e.getMessage(), e);
            }
        }

        /**
         * The entry is removed before unsubscribing, and an unknown subject only logs. An
         * exception from unsubscribe is not caught and reaches the caller.
         */
        public void unsubscribeAdditionalTopic(String topicToRemove) {
            Subscription additionalSubscription = additionalSubscriptions.remove(topicToRemove);
            if (additionalSubscription != null) {
                natsDispatcher.unsubscribe(additionalSubscription);
                logger.info("NATS consumer (app {}) unsubscribed from subject: {}", APP_IDENTIFIER, topicToRemove);
            } else {
                logger.info("NATS consumer (app {}) was not subscribed to subject: {}", APP_IDENTIFIER, topicToRemove);
            }
        }

        /**
         * The subscribe happens on this thread after start, so addAdditionalTopic can run before
         * the main subscription exists.
         */
        @Override
        public void run() {
            try {
                logger.info("NATS consumer thread for app {} started and subscribing to subject: {}", APP_IDENTIFIER, consumerTopic.getTopicName());
                subscription = natsDispatcher.subscribe(consumerTopic.getTopicName(), consumerTopic.getGroupId(), handler);

                // Polling every second bounds how long the thread lingers after
                // shutdownConsumerThread.
                while (consumerRunning.get()) {
                    try {
                        Thread.sleep(1000); // Check running state periodically
                    } catch (InterruptedException e) {
                        // An interrupt while still running is logged and the loop goes on; only a
                        // cleared flag ends the thread.
                        if (!consumerRunning.get()) {
                            logger.info("NATS consumer thread interrupted for shutdown.");
                            return;
                        }
                        logger.warn("NATS consumer thread interrupted unexpectedly.");
                        // Log and continue.
                    }
                }
            } catch (Exception e) {
                // Errors raised after shutdown has started are not logged.
                if (consumerRunning.get()) {
                    logger.error("{} Exception in NATS Consumer run loop for app {}: {}", APP_IDENTIFIER, APP_IDENTIFIER, e.getMessage(), e);
                }
            } finally {
                logger.info("NATS consumer thread for app {} has finished.", APP_IDENTIFIER);
            }
        }
    }

    /**
     * Runs under the lock so startConsumerThread cannot swap the thread mid-call. A subject added
     * while no consumer is alive is dropped, not kept for later.
     */
    @Override
    public void addAdditionalTopicInConsumer(String newTopicName) {
        synchronized (consumerThreadLock) {
            if (consumerThread != null && consumerThread.isAlive()) {
                consumerThread.addAdditionalTopic(newTopicName);
            } else {
                logger.warn("Cannot add topic to consumer thread (app {}) because it is not running.", APP_IDENTIFIER);
            }
        }
    }

    /**
     * Same lock and liveness rule as adding; with no live consumer, nothing is removed.
     */
    @Override
    public void unsubscribeAdditionalTopicInConsumer(String newTopicName) {
        synchronized (consumerThreadLock) {
            if (consumerThread != null && consumerThread.isAlive()) {
                consumerThread.unsubscribeAdditionalTopic(newTopicName);
            } else {
                logger.warn("Cannot remove topic from consumer thread (app {}) because it is not running.", APP_IDENTIFIER);
            }
        }
    }

    /**
     * Not guarded by consumerThreadLock. It is called from stopBroker and from the rebuild path
     * under the instance lock.
     */
    private void closeConsumer() {
        if (consumerThread != null) {
            consumerThread.shutdownConsumerThread();
            try {
                // Wait for the thread to finish to ensure resources are released
                consumerThread.join(Duration.ofSeconds(EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS).toMillis());
                // The field is still cleared even if the thread outlives the five-second join (5 s
                // = 5000 ms).
                if (consumerThread.isAlive()) {
                    logger.warn("NatsConsumerThread (app {}) did not terminate in time.", APP_IDENTIFIER);
                }
            } catch (InterruptedException e) {
                logger.warn("Interrupted while waiting for consumer thread (app {}) to shut down.", APP_IDENTIFIER, e);
                Thread.currentThread().interrupt();
            }
            consumerThread = null;
        }
    }

    /**
     * Guards starting the consumer thread and adding or removing extra subjects on it.
     */
    private final Object consumerThreadLock = new Object();

    /**
     * Kept so the rebuild path can start a new consumer with the same listener.
     */
    private OnMessageReceived onMessageReceived;

    /**
     * A null listener is ignored with a warning. A non-null one replaces the field even when a
     * consumer is already running; that running thread keeps its old listener, and the new one
     * takes effect the next time a consumer is started, for example after a rebuild.
     */
    @Override
    public void setOnMessageReceived(OnMessageReceived onMessageReceived) {
        if (onMessageReceived == null) {
            logger.warn("OnMessageReceived listener is null. Consumer will not be started for app: {}", APP_IDENTIFIER);
            return;
        }
        this.onMessageReceived = onMessageReceived;
        startConsumerThread();
    }

    private void startConsumerThread() {
        synchronized (consumerThreadLock) {
            // isAlive is true from start() until run() returns, so a thread that has finished is
            // replaced by a new one.
            if (this.consumerThread != null && this.consumerThread.isAlive()) {
                logger.warn("Consumer thread (app {}) already running. Call to setOnMessageReceived ignored. To change listener, stop the broker or implement listener replacement logic.", APP_IDENTIFIER);
            } else {
                logger.info("Initializing and starting NATS consumer thread for app: {}", APP_IDENTIFIER);
                this.consumerThread = new NatsConsumerThread(onMessageReceived);
                this.consumerThread.start();
            }
        }
    }

    // A connection that could not be made at construction counts as closed, so that a send makes it
    private Connection.Status natsStatus() {
        return natsConnection == null ? Connection.Status.CLOSED : natsConnection.getStatus();
    }

    /**
     * Publishes only when the status is CONNECTED. Any other status drops the message after
     * logging it. CLOSED, which includes a connection never created, also triggers a rebuild and
     * one retry.
     */
    private void sendDataToSubjectInternal(String subject, String key, String data, String logContext) {
        if (natsConnection == null && executor == null) { // stopped by stopBroker
            logger.error("sendDataToSubjectInternal NATS connection is not initialized for app {}. Cannot send message to {}", APP_IDENTIFIER, subject);
            return;
        }
        long time = System.currentTimeMillis();
        try {
            Headers headers = new Headers().put("key", key);
            // A publish only queues the message in the client's outgoing buffer.
            if (natsStatus() == Connection.Status.CONNECTED) {
                natsConnection.publish(subject, headers, data.getBytes(StandardCharsets.UTF_8));
                // Worked case: after 9900 publishes, a flush waits up to 100 ms and the counter
                // returns to 0. If flush throws, the catch below logs a produce error although the
                // message was already queued, and the counter keeps its value, so the next publish
                // flushes again.
                if (publishCounter.incrementAndGet() >= (MaxMessagesInOutgoingQueue - 100)) {
                    natsConnection.flush(Duration.ofMillis(100)); // Use Duration for flush
                    publishCounter.set(0);
                }
                logger.info("sendDataToSubjectInternal {} {} successful in {} ms. Subject: {}", APP_IDENTIFIER, logContext, (System.currentTimeMillis() - time), subject);
            } else {
                // The payload itself goes into this error log.
                logger.error("sendDataToSubjectInternal NATs is not connected.. ignoring message. Current nats status {} message {}", natsStatus(), data);
                if (natsStatus() == Connection.Status.CLOSED) {
                    logger.error("sendDataToSubjectInternal NATs connection is closed. Attempting to reconnect for app: {}", APP_IDENTIFIER);
                    // The status is rechecked under the lock so concurrent senders rebuild only
                    // once. A sender that waited here finds CONNECTED on the recheck, skips the
                    // block and does not publish its message.
                    synchronized (this) {
                        if (natsStatus() == Connection.Status.CLOSED) {//rechecking the status again
                            // The subjects are copied before closeConsumer clears the thread,
                            // which would otherwise lose them.
                            List<String> additionalSubjects = consumerThread == null ? List.of() : List.copyOf(consumerThread.additionalSubscriptions.keySet());
                            closeConsumer();

                            // Incremented before the connect attempt, so it counts attempts,
                            // including ones that fail.
                            reinitializeCounter++;
                            // If connect throws, the field keeps its old value and the catch below
                            // logs; the consumer is already closed, and the next send to a CLOSED
                            // or missing connection tries again.
                            natsConnection = createNatsConnection();
                            natsDispatcher = natsConnection.createDispatcher();
                            logger.info("sendDataToSubjectInternal NATS connection established for app: {}", APP_IDENTIFIER);
                            // The new consumer subscribes the main subject on the new dispatcher.
                            // Each copied subject is then re-added through the public method,
                            // which finds the just-started thread alive.
                            if (onMessageReceived != null) { // a broker that only produces has no consumer to restart
                                startConsumerThread();
                                additionalSubjects.forEach(this::addAdditionalTopicInConsumer);
                            }
                            // The retry happens once; if the new connection is not yet CONNECTED,
                            // this message is dropped without a log.
                            if (natsConnection.getStatus() == Connection.Status.CONNECTED) {
                                natsConnection.publish(subject, headers, data.getBytes(StandardCharsets.UTF_8));
                                publishCounter.incrementAndGet();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures to build headers, connect, flush or publish end here; none reach the
            // caller.
            logger.error("sendDataToSubjectInternal {} Error producing for {}. Subject: {}. Key: {}. Error: {}", APP_IDENTIFIER, logContext, subject, key, e.getMessage(), e);
        }
    }

    /**
     * Publishes to the caller-given subject with the label "GenericProduce".
     */
    @Override
    public void produceData(String topicName, String key, String data) {
        sendDataToSubjectInternal(topicName, key, data, "GenericProduce");
    }

    /**
     * Uses toUser as the message key. For example, {"text":"hi","rhTopicName":"x"} with toUser
     * "u1" and toIMEI "i1" is sent as {"text":"hi","recvr":"u1","imei":"i1"}.
     */
    @Override
    public void sendDataToRequestHandlerModule(String topicName, String toUser, String toIMEI, JsonObject message) {
        try {
            // The deep copy leaves the caller's object unchanged by the additions and removal
            // below.
            JsonObject messageToSend = message.deepCopy(); // Work on a copy
            messageToSend.addProperty(RECEIVER, toUser);
            messageToSend.addProperty(IMEI, toIMEI);
            messageToSend.remove(RH_TOPIC_NAME);
            sendDataToSubjectInternal(topicName, toUser, messageToSend.toString(), "RequestHandlerModule");
        } catch (Exception e) {
            logger.error("Exception at sending message to RequestHandlerModule (app {}): {}", APP_IDENTIFIER, message, e);
        }
    }

    /**
     * This method and the senders below differ only in their fixed subject from
     * MessageBrokerTopics and the label used in log lines.
     */
    @Override
    public void sendDataToPresenceModule(String key, String data) {
        sendDataToSubjectInternal(MessageBrokerTopics.TOPIC_PRESENCE, key, data, "PresenceModule");
    }

    @Override
    public void sendDataToSubscriptionModule(String key, String data) {
        sendDataToSubjectInternal(MessageBrokerTopics.TOPIC_SUBSCRIPTION, key, data, "SubscriptionModule");
    }

    @Override
    public void sendDataToGroupModule(String key, String data) {
        sendDataToSubjectInternal(MessageBrokerTopics.TOPIC_GROUP, key, data, "GroupModule");
    }

    @Override
    public void sendDataToMessageModule(String key, String data) {
        sendDataToSubjectInternal(MessageBrokerTopics.TOPIC_MESSAGE, key, data, "MessageModule");
    }

    @Override
    public void sendDataToVideoCallModule(String key, String data) {
        sendDataToSubjectInternal(MessageBrokerTopics.TOPIC_VIDEO_CALL, key, data, "VideoCallModule");
    }

    @Override
    public void sendDataToPushSenderModule(String key, String data) {
        sendDataToSubjectInternal(MessageBrokerTopics.TOPIC_SEND_PUSH_MESSAGE, key, data, "PushSenderModule");
    }

    @Override
    public void sendDataToEmailSenderModule(String key, String data) {
        sendDataToSubjectInternal(MessageBrokerTopics.TOPIC_SEND_EMAIL_MESSAGE, key, data, "EmailSenderModule");
    }

    @Override
    public void sendSystemMessage(String key, String data) {
        sendDataToSubjectInternal(MessageBrokerTopics.TOPIC_SYSTEM_MESSAGE, key, data, "SystemMessage");
    }

    /**
     * Only logs; the declared checked exceptions are never thrown here.
     */
    @Override
    public void deleteGroup(String groupName) throws ExecutionException, InterruptedException {
        logger.info("NATS doesn't support deleting consumer groups. No action taken for group: {} (app {})", groupName, APP_IDENTIFIER);
    }

    /**
     * Only logs, like deleteGroup.
     */
    @Override
    public void deleteTopic(String topicName) throws ExecutionException, InterruptedException {
        logger.info("NATS doesn't support deleting topics. No action taken for topic: {} (app {})", topicName, APP_IDENTIFIER);
    }
}
