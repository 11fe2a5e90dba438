/*
 * Holds a topic name, consumer group id, int partition and short replication factor, with
 * Lombok-generated accessors, constructor, equality and toString.
 */
package com.solnetro.srk.connector.broker;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class ConsumerTopic {
    private String topicName;
    private String groupId;
    private int partition;
    private short replicationFactor;
}
