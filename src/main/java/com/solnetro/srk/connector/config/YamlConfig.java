/*
 * Root of the YAML configuration, with one section each for broker, Redis, Cassandra and debug
 * settings; toString prints every section except the debug one.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

@Getter
public class YamlConfig {
    @JsonProperty
    private MessageBrokerConfig messageBroker;

    @JsonProperty
    private Redis redis;

    @JsonProperty
    private Cassandra cassandra;

    @JsonProperty
    private DebugConfig debugConfig;

    @Override
    public String toString() {
        return "YamlConfig {" +
                "redis=" + redis +
                ", cassandra=" + cassandra +
                ", messageBroker=" + messageBroker +
                '}';
    }
}
