/*
 * Holds the Cassandra connection settings that Jackson reads from YAML, with Lombok getters, and
 * picks a random server from the host:port list for the connector. toString masks the password as
 * ****.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.InetSocketAddress;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor

public class Cassandra {
    @JsonProperty
    private List<String> servers; //of format host:port

    @JsonProperty
    private String user;

    @JsonProperty
    private String password;

    @JsonProperty
    private String database;

    @JsonProperty
    @JsonIgnore
    private int replicationFactor = 2;

    /**
     * The connector passes this as the local datacenter, so DC1 is used when the YAML leaves it
     * out.
     */
    @JsonProperty
    private String datacenter = "DC1";

    public Cassandra(List<String> servers, String user, String password, String database, int replicationFactor, String datacenter) {
        this.servers = servers;
        this.user = user;
        this.password = password;
        this.database = database;
        this.replicationFactor = replicationFactor;
        this.datacenter = datacenter;
    }

    //get random server
    public String getOneServer(){
        // ConfigLoader.random(size - 1) returns 0 to size - 1, so the modulo leaves the index
        // unchanged; with three servers it is 0, 1 or 2. An empty list makes random throw
        // IllegalArgumentException.
        int index = ConfigLoader.random(servers.size() - 1);
        index%= servers.size(); //use this to avoid any index of of bound exception
        return servers.get(index);
    }

    /**
     * Splits the chosen entry on ':', so "db1:9042" gives host db1 and port 9042; an entry without
     * a port throws ArrayIndexOutOfBoundsException and a non-numeric port throws
     * NumberFormatException.
     */
    public InetSocketAddress getRandomServerAddress() throws Exception {
        InetSocketAddress address;

        int index = ConfigLoader.random(servers.size() - 1);
        index%= servers.size(); //use this to avoid any index of of bound exception
        String[] parts = servers.get(index).split(":");

        address = new InetSocketAddress(parts[0], Integer.parseInt(parts[1]));

        return address;
    }

    @Override
    public String toString() {
        return "Cassandra {" +
                "servers=" + servers +
                ", user='" + user + '\'' +
                ", password='****'" +
                ", database='" + database + '\'' +
                ", replicationFactor=" + replicationFactor +
                ", datacenter='" + datacenter + '\'' +
                '}';
    }
}
