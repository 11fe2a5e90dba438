#!/usr/bin/env bash
# Starts the four servers that the tests and the example talk to, all on 127.0.0.1, their data under target/services:
#   Kafka 4.1.1 (KRaft) on 9092, NATS on 4222, a one-node Redis cluster on 7000, Cassandra 5.0.6 on 9042.
# It installs what is missing, starts each server unless it already answers and waits until each answers.
set -e
cd "$(dirname "$0")/.."
data=$PWD/target/services
REDIS_PASSWORD=connector-secret     # the password the example configs give
CASSANDRA_KEYSPACE=connector        # the database the example configs name
JAVA17=$(ls -d /usr/lib/jvm/java-17-openjdk-*/bin/java | head -n 1)   # Cassandra 5.0 runs on Java 17 only
mkdir -p "$data"

missing=""
command -v redis-server >/dev/null || missing+=" redis-server"
command -v nats-server >/dev/null || missing+=" nats-server"
command -v mvn >/dev/null || missing+=" maven"
if [ -n "$missing" ]; then apt-get update && apt-get install -y $missing; fi

answers() { (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null; }

wait_for() { # name port
    for _ in $(seq 180); do answers "$2" && { echo "$1 answers on 127.0.0.1:$2"; return; }; sleep 1; done
    echo "$1 did not answer on 127.0.0.1:$2; see its log under $data" >&2
    exit 1
}

classpath() { # the classpath of scripts/NAME/pom.xml, resolved once
    [ -s "$data/$1.cp" ] || mvn -q -B -f "scripts/$1/pom.xml" dependency:build-classpath -Dmdep.outputFile="$data/$1.cp" >&2
    cat "$data/$1.cp"
}

if ! answers 9092; then
    mkdir -p "$data/kafka"
    cat > "$data/kafka/server.properties" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$data/kafka/logs
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
EOF
    cp=$(classpath kafka)
    if [ ! -f "$data/kafka/logs/meta.properties" ]; then
        "$JAVA17" -cp "$cp" kafka.tools.StorageTool format -c "$data/kafka/server.properties" \
            -t "$("$JAVA17" -cp "$cp" kafka.tools.StorageTool random-uuid 2>/dev/null)"
    fi
    nohup "$JAVA17" -Xmx512m -cp "$cp" kafka.Kafka "$data/kafka/server.properties" > "$data/kafka/server.log" 2>&1 &
fi

if ! answers 4222; then
    nohup nats-server -a 127.0.0.1 -p 4222 > "$data/nats.log" 2>&1 &
fi

if ! answers 7000; then
    mkdir -p "$data/redis"
    redis-server --bind 127.0.0.1 --port 7000 --cluster-enabled yes --cluster-config-file nodes.conf \
        --dir "$data/redis" --requirepass "$REDIS_PASSWORD" --masterauth "$REDIS_PASSWORD" \
        --save "" --appendonly no --daemonize yes --logfile "$data/redis/redis.log"
fi

if ! answers 9042; then
    conf=$data/cassandra/conf
    mkdir -p "$conf"
    # storage_port moves off 7000, where Redis listens
    cat > "$conf/cassandra.yaml" <<EOF
cluster_name: connector
num_tokens: 16
partitioner: org.apache.cassandra.dht.Murmur3Partitioner
authenticator: PasswordAuthenticator
endpoint_snitch: GossipingPropertyFileSnitch
listen_address: 127.0.0.1
rpc_address: 127.0.0.1
storage_port: 7010
native_transport_port: 9042
start_native_transport: true
seed_provider:
  - class_name: org.apache.cassandra.locator.SimpleSeedProvider
    parameters:
      - seeds: "127.0.0.1:7010"
data_file_directories: [$data/cassandra/data]
commitlog_directory: $data/cassandra/commitlog
saved_caches_directory: $data/cassandra/saved_caches
hints_directory: $data/cassandra/hints
commitlog_sync: periodic
commitlog_sync_period: 10000ms
EOF
    printf 'dc=DC1\nrack=rack1\n' > "$conf/cassandra-rackdc.properties"
    cat > "$conf/logback.xml" <<EOF
<configuration>
  <appender name="STDOUT" class="ch.qos.logback.core.ConsoleAppender">
    <encoder><pattern>%-5level %date %logger{0} %msg%n</pattern></encoder>
  </appender>
  <root level="INFO"><appender-ref ref="STDOUT"/></root>
</configuration>
EOF
    cp=$(classpath cassandra)
    jamm=$(tr : '\n' <<< "$cp" | grep '/jamm-')
    # the --add-exports/--add-opens of Cassandra's own jvm17-server.options
    nohup "$JAVA17" -Xms1g -Xmx1g -javaagent:"$jamm" -Djdk.attach.allowAttachSelf=true \
        --add-exports java.base/jdk.internal.misc=ALL-UNNAMED \
        --add-exports java.base/jdk.internal.ref=ALL-UNNAMED \
        --add-exports java.base/sun.nio.ch=ALL-UNNAMED \
        --add-exports java.management.rmi/com.sun.jmx.remote.internal.rmi=ALL-UNNAMED \
        --add-exports java.rmi/sun.rmi.registry=ALL-UNNAMED \
        --add-exports java.rmi/sun.rmi.server=ALL-UNNAMED \
        --add-exports java.sql/java.sql=ALL-UNNAMED \
        --add-exports java.base/java.lang.ref=ALL-UNNAMED \
        --add-exports jdk.unsupported/sun.misc=ALL-UNNAMED \
        --add-opens java.base/java.lang.module=ALL-UNNAMED \
        --add-opens java.base/jdk.internal.loader=ALL-UNNAMED \
        --add-opens java.base/jdk.internal.ref=ALL-UNNAMED \
        --add-opens java.base/jdk.internal.reflect=ALL-UNNAMED \
        --add-opens java.base/jdk.internal.math=ALL-UNNAMED \
        --add-opens java.base/jdk.internal.module=ALL-UNNAMED \
        --add-opens java.base/jdk.internal.util.jar=ALL-UNNAMED \
        --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED \
        --add-opens java.base/sun.nio.ch=ALL-UNNAMED \
        --add-opens java.base/java.io=ALL-UNNAMED \
        --add-opens java.base/java.nio=ALL-UNNAMED \
        --add-opens java.base/java.util.concurrent=ALL-UNNAMED \
        --add-opens java.base/java.util=ALL-UNNAMED \
        --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED \
        --add-opens java.base/java.lang=ALL-UNNAMED \
        --add-opens java.base/java.math=ALL-UNNAMED \
        --add-opens java.base/java.lang.reflect=ALL-UNNAMED \
        --add-opens java.base/java.net=ALL-UNNAMED \
        -Dcassandra.config="file://$conf/cassandra.yaml" -Dcassandra-foreground=yes \
        -Dcassandra.superuser_setup_delay_ms=0 -Dcassandra.skip_wait_for_gossip_to_settle=0 \
        -cp "$conf:$cp" org.apache.cassandra.service.CassandraDaemon > "$data/cassandra/server.log" 2>&1 &
fi

wait_for NATS 4222
wait_for Redis 7000
redis() { redis-cli -p 7000 -a "$REDIS_PASSWORD" --no-auth-warning "$@"; }
redis cluster info | grep -q cluster_state:ok || redis cluster addslotsrange 0 16383 > /dev/null
until redis cluster info | grep -q cluster_state:ok; do sleep 1; done
wait_for Kafka 9092
wait_for Cassandra 9042

# CassandraConnector opens its sessions inside the configured keyspace, so it must exist first
cat > "$data/cassandra/CreateKeyspace.java" <<'EOF'
import com.datastax.driver.core.Cluster;

public class CreateKeyspace {
    public static void main(String[] args) throws Exception {
        for (int attempt = 1; ; attempt++) {
            try (Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").withCredentials("cassandra", "cassandra")
                    .withoutJMXReporting().withoutMetrics().build()) {
                cluster.connect().execute("CREATE KEYSPACE IF NOT EXISTS " + args[0]
                        + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
                return;
            } catch (Exception e) {
                if (attempt == 60) throw e;
                Thread.sleep(1000);
            }
        }
    }
}
EOF
"$JAVA17" -cp "$(classpath cassandra)" "$data/cassandra/CreateKeyspace.java" "$CASSANDRA_KEYSPACE" > /dev/null
echo "Cassandra keyspace $CASSANDRA_KEYSPACE is there"
