/*
 * Keeps one process-wide set of Cassandra sessions built from a Cassandra config and runs queries
 * on them. getConnector lazily builds the single instance, and its constructor opens two sessions,
 * each to a server picked at random from the config. getConnection hands out the first session,
 * while every execute method runs on the second and logs how long its call took. close shuts down
 * the executor and then closes the sessions.
 */
package com.solnetro.srk.connector.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.AsyncResultSet;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.querybuilder.BuildableQuery;
import com.solnetro.srk.connector.config.Cassandra;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraConnector implements Closeable {

    private final Logger logger = LoggerFactory.getLogger(CassandraConnector.class);
    /**
     * Volatile so that the unlocked null check in getConnector sees a fully built instance
     * published by another thread.
     */
    private static volatile CassandraConnector connector = null;
    private final Cassandra cassandraConfig;
    private static final int CONNECTION_SIZE = 2;
    /**
     * Filled by createInitialConnections; index 0 backs getConnection and index 1 backs every
     * execute method.
     */
    private final CqlSession[] cqlSessionPool = new CqlSession[CONNECTION_SIZE];
    private static final int THREAD_POOL_SIZE = 5;
    /**
     * Public, and shut down by close before the sessions are closed.
     */
    public final ExecutorService threadPoolExecutor = Executors.newVirtualThreadPerTaskExecutor();


    /**
     * Double-checked locking: only the first call that finds no instance builds one, under the
     * class lock, and later calls return that instance and ignore their config. If the constructor
     * throws, the field stays null and the next call tries again.
     */
    public static CassandraConnector getConnector(Cassandra cassandraConfig) throws Exception {
        if(connector == null){
            synchronized (CassandraConnector.class){
                if (connector == null){
                    connector = new CassandraConnector(cassandraConfig);
                }
            }
        }

        return connector;
    }

    private CassandraConnector(Cassandra cassandraConfig) throws Exception {
        this.logger.info("[CassandraConnector] Going to connect to Cassandra with : {}", cassandraConfig);
        this.cassandraConfig = cassandraConfig;

        //create initial connection
        this.createInitialConnections();
    }


    /**
     * Opens the sessions in order. If any connect fails, close releases the executor and the
     * sessions already opened, skipping null slots, and the error is rethrown so construction
     * fails.
     */
    private void createInitialConnections() throws Exception {
        this.logger.info("[CassandraConnector] createInitialConnections of size : {}", CONNECTION_SIZE);

        try{
            for (int i = 0; i < CONNECTION_SIZE; i++) {
                this.cqlSessionPool[i] = connect(this.cassandraConfig);
            }
        }
        catch (Exception err){
            this.logger.error(err.getMessage(), err);
            this.close(); // release the sessions already opened and the executor
            throw err;
        }

    }

    /**
     * Builds a session to the single contact point chosen by getRandomServerAddress, using the
     * config's credentials, its database as keyspace and its datacenter as local datacenter;
     * build() blocks until the session is ready or throws.
     */
    private CqlSession connect(Cassandra cassandraConfig) throws Exception {
        InetSocketAddress dbAddress = cassandraConfig.getRandomServerAddress();

        //Try to connect
        logger.info("[CassandraConnector] trying to connect to Keyspace '{}' on node '{}'", cassandraConfig.getDatabase(), dbAddress);

        CqlSession session = CqlSession.builder().addContactPoint(dbAddress)
                                            .withAuthCredentials(cassandraConfig.getUser(), cassandraConfig.getPassword())
                                            .withKeyspace(cassandraConfig.getDatabase())
                                            .withLocalDatacenter(cassandraConfig.getDatacenter())
                                            .build();


        //Connected
        this.logger.info("[CassandraConnector] connected to Keyspace '{}' on node '{}'", cassandraConfig.getDatabase(), dbAddress);

        return session;
    }


    public CqlSession getConnection(){
        return this.cqlSessionPool[0];
    }

    /**
     * Waits up to 5 seconds for submitted tasks before forcing shutdown, then closes each open
     * session; any exception is logged and not rethrown.
     */
    @Override
    public void close() {
        try {
            this.threadPoolExecutor.shutdown();
            // Wait for the thread pool to terminate gracefully
            if (!this.threadPoolExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                this.logger.warn("[CassandraConnector] Cassandra thread pool did not terminate");
                this.threadPoolExecutor.shutdownNow(); // Force shutdown
            }

            for (CqlSession session : this.cqlSessionPool) {
                if(session != null && !session.isClosed()) session.close();
            }

            this.logger.info("[CassandraConnector] Cassandra connection : free all connections");
        } catch (Exception e) {
            this.logger.error("[CassandraConnector] Closing", e);
        }
    }

    public String getDatabase() {
        return this.cassandraConfig.getDatabase();
    }

    /**
     * Runs the statement synchronously on the second session and logs the elapsed milliseconds at
     * debug level.
     */
    public ResultSet executeSimpleStatement(SimpleStatement statement) throws Exception {
        ResultSet resultSet = null;
        long st = System.currentTimeMillis();

        final CqlSession cqlSession = this.cqlSessionPool[1];
        resultSet = cqlSession.execute(statement);

        this.logger.debug("Time to execute in DB = {}", System.currentTimeMillis() - st);
        return resultSet;
    }

    /**
     * Same as executeSimpleStatement once build() turns the query into a statement.
     */
    public ResultSet executeBuildableQuery(BuildableQuery statement) throws Exception {
        ResultSet resultSet = null;
        long st = System.currentTimeMillis();

        final CqlSession cqlSession = this.cqlSessionPool[1];
        resultSet = cqlSession.execute(statement.build());

        this.logger.debug("Time to execute buildableQuery in DB = {}", System.currentTimeMillis() - st);
        return resultSet;
    }

    /**
     * The logged time covers only submitting the request; the query finishes when the returned
     * stage completes.
     */
    public CompletionStage<AsyncResultSet> executeSimpleStatementAsync(SimpleStatement statement) throws Exception {
        CompletionStage<AsyncResultSet> resultSet = null;
        long st = System.currentTimeMillis();

        final CqlSession cqlSession = this.cqlSessionPool[1];
        resultSet = cqlSession.executeAsync(statement);

        this.logger.debug("Time to execute async in DB = {}", System.currentTimeMillis() - st);
        return resultSet;
    }

    public CompletionStage<AsyncResultSet> executeBuildableQueryAsync(BuildableQuery statement) throws Exception {
        CompletionStage<AsyncResultSet> resultSet = null;
        long st = System.currentTimeMillis();

        final CqlSession cqlSession = this.cqlSessionPool[1];
        resultSet = cqlSession.executeAsync(statement.build());

        this.logger.debug("Time to execute async buildableQuery in DB = {}", System.currentTimeMillis() - st);
        return resultSet;
    }
}
