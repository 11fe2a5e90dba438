/*
 * Holds the message broker settings, namely the broker type and its host:port bootstrap servers,
 * and offers the servers as one random entry, a comma-joined string or an array.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class MessageBrokerConfig {
	public static final String BROKER_TYPE_KAFKA = "kafka";
	public static final String BROKER_TYPE_NATS = "nats";

	/**
	 * Defaults to kafka; isKafka and isNats compare it ignoring case, so a type that matches
	 * neither returns false from both.
	 */
	@JsonProperty
	private String brokerType = BROKER_TYPE_KAFKA;

	//Message broker connection
	@JsonProperty
	private List<String> bootstrapServers; //of format host:port

	@JsonProperty
	@JsonIgnore
	private int replicationFactor = 2;

	@JsonProperty
	@JsonIgnore
	private int partitionCount = 50;


	//get random server
	public String getOneServer(){
		// The index is always in range for a non-empty list, while an empty list throws from
		// ConfigLoader.random.
		int index = ConfigLoader.random(bootstrapServers.size() - 1);
		index%= bootstrapServers.size(); //use this to avoid any index of of bound exception
		return bootstrapServers.get(index);
	}

	/**
	 * Joins the servers with commas, so [a:9092, b:9092] gives "a:9092,b:9092"; an empty list
	 * throws at get(0).
	 */
	public String getAllServers() {
		StringBuilder server = new StringBuilder(bootstrapServers.get(0));

		for (int i = 1; i < bootstrapServers.size(); i++) {
			server.append(",").append(bootstrapServers.get(i));
		}

		return server.toString();
	}

	public String[] getAllServersArray() {
		return bootstrapServers.toArray(new String[0]);
	}

	/**
	 * The constant is the receiver, so a null brokerType yields false instead of a
	 * NullPointerException.
	 */
	public boolean isKafka(){
		return BROKER_TYPE_KAFKA.equalsIgnoreCase(this.brokerType);
	}

	public boolean isNats(){
		return BROKER_TYPE_NATS.equalsIgnoreCase(this.brokerType);
	}


	@Override
	public String toString() {
		return "MessageBroker {" +
				"brokerType=" + brokerType +
				", bootstrapServers=" + bootstrapServers +
				", replicationFactor=" + replicationFactor +
				", partitionCount=" + partitionCount +
				'}';
	}
}
