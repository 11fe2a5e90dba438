/*
 * Checks CassandraConnector against a live Cassandra. A fresh table is created once before all
 * tests and dropped after them. Each test writes a row under its own id and reads it back, through
 * plain statements with bound values, through query-builder statements, and through the async
 * forms of both. After the drop the connector is closed, and any further statement is expected to
 * throw IllegalStateException.
 */
package com.solnetro.srk.connector.cassandra;

import static com.datastax.oss.driver.api.querybuilder.QueryBuilder.literal;
import static com.datastax.oss.driver.api.querybuilder.QueryBuilder.insertInto;
import static com.datastax.oss.driver.api.querybuilder.QueryBuilder.selectFrom;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.datastax.oss.driver.api.core.cql.AsyncResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.solnetro.srk.connector.config.ConfigLoader;
import com.solnetro.srk.connector.config.YamlConfig;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CassandraConnector, against the Cassandra that scripts/services.sh starts. */
class CassandraConnectorTest {
    /**
     * nanoTime gives each run its own table, and the distinct ids 1, 2 and 3 keep the tests apart
     * whatever order they run in.
     */
    private static final String TABLE = "connector_test_" + System.nanoTime();
    private static CassandraConnector cassandra;

    @BeforeAll
    static void connect() throws Exception {
        cassandra = CassandraConnector.getConnector(ConfigLoader.readYaml(new File("example/kafka.yaml"), YamlConfig.class).getCassandra());
        // The table name has no keyspace, so it is created in the keyspace the connector is set up
        // with.
        cassandra.executeSimpleStatement(SimpleStatement.newInstance("CREATE TABLE " + TABLE + " (id int PRIMARY KEY, name text)"));
    }

    @AfterAll
    static void dropAndClose() throws Exception {
        cassandra.executeSimpleStatement(SimpleStatement.newInstance("DROP TABLE " + TABLE));
        cassandra.close();
        // Once the connector is closed, running any statement must fail with
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> cassandra.executeSimpleStatement(SimpleStatement.newInstance("SELECT * FROM " + TABLE)));
    }

    @Test
    void simpleStatementsRunInTheConfiguredKeyspaceWithBoundValues() throws Exception {
        // The keyspace name comes from the example config.
        assertEquals("connector", cassandra.getDatabase());
        // The values bind to the ? markers in order.
        cassandra.executeSimpleStatement(SimpleStatement.newInstance("INSERT INTO " + TABLE + " (id, name) VALUES (?, ?)", 1, "Alice"));

        Row row = cassandra.executeSimpleStatement(SimpleStatement.newInstance("SELECT name FROM " + TABLE + " WHERE id = ?", 1)).one();
        assertEquals("Alice", row.getString("name"));
    }

    @Test
    void buildableQueriesInsertAndSelect() throws Exception {
        // literal writes the value into the query text rather than binding it.
        cassandra.executeBuildableQuery(insertInto(TABLE).value("id", literal(2)).value("name", literal("Bob")));

        Row row = cassandra.executeBuildableQuery(selectFrom(TABLE).column("name").whereColumn("id").isEqualTo(literal(2))).one();
        assertEquals("Bob", row.getString("name"));
    }

    @Test
    void asyncFormsComplete() throws Exception {
        // toCompletableFuture().get() blocks until the insert is done, so the select that follows
        // sees the row.
        cassandra.executeSimpleStatementAsync(SimpleStatement.newInstance("INSERT INTO " + TABLE + " (id, name) VALUES (?, ?)", 3, "Carol"))
                .toCompletableFuture().get();

        AsyncResultSet result = cassandra.executeBuildableQueryAsync(selectFrom(TABLE).column("name").whereColumn("id").isEqualTo(literal(3)))
                .toCompletableFuture().get();
        assertEquals("Carol", result.one().getString("name"));
    }
}
