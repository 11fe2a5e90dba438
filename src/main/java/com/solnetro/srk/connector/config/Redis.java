/*
 * Holds the Redis server addresses, password and pool size bounds, with helpers to pick a random
 * server and to split a host:port entry.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor

public class Redis {
    @JsonProperty
    private List<String> servers; //of format host:port

    @JsonProperty
    private String password;

    /**
     * These defaults of 2 and 5 also apply when the two-argument constructor is used, since it
     * sets only servers and password.
     */
    @JsonProperty
    private int minConnectionSize = 2;

    @JsonProperty
    private int maxConnectionSize = 5;

    public Redis(List<String> servers, String password) {
        this.servers = servers;
        this.password = password;
    }

    //get random server
    public String getOneServer(){
        int index = ConfigLoader.random(servers.size() - 1);
        index%= servers.size(); //use this to avoid any index of of bound exception
        return servers.get(index);
    }

    /**
     * For "cache:6379" this returns "cache" and getServerPort returns 6379; getServerPort throws
     * ArrayIndexOutOfBoundsException when there is no colon.
     */
    public static String getServerIP(String server){
        return server.split(":")[0];
    }

    public static int getServerPort(String server){
        return Integer.parseInt(server.split(":")[1]);
    }

    @Override
    public String toString() {
        return "Redis {" +
                "servers=" + servers +
                ", password='****'" +
                ", minConnectionSize='" + minConnectionSize + '\'' +
                ", maxConnectionSize='" + maxConnectionSize + '\'' +
                '}';
    }
}
