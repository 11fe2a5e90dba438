/*
 * Holds two debug flags, both false by default, with Lombok getters and a toString that lists
 * them.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

@Getter
public class DebugConfig {
	@JsonProperty
	@JsonIgnore
	boolean logKafka = false;

	@JsonProperty
	@JsonIgnore
	boolean logTime = false;

	@Override
	public String toString() {
		return "DebugConfig {" +
				"logKafka=" + logKafka +
				", logTime=" + logTime +
				'}';
	}
}
