/*
 * Declares the Redis operations a connector must offer: string get and set with optional expiry,
 * set, hash and list commands, deletes, and key lookup by pattern. Most writes come in pairs, a
 * plain method and one suffixed Async. Every Async method returns void, so it gives the caller no
 * result.
 */
package com.solnetro.srk.connector.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * sadd, srem, del and hdel each take a single value as well as an array or varargs form, while
 * saddWithExpiry takes only a Set or an array.
 */
public interface RedisConnectorInterface
{
	void close();
	Set<String> smembers(String key);
	String get(String key);
	void set(String key, String value);
	void setAsync(String key, String value);
	void setWithExpirationTime(String key, String value, long millisTime);
	void setWithExpirationTimeAsync(String key, String value, long millisTime);
	/**
	 * Unlike the setWithExpirationTime pair, this takes no value and puts the expiry on a key that
	 * is already stored.
	 */
	void addExpirationTimeToKey(String key, long millisTime);
	void addExpirationTimeToKeyAsync(String key, long millisTime);
	void sadd(String key, String value);
	void saddAsync(String key, String value);
	void sadd(String key, Set<String> valueSet);
	void saddAsync(String key, Set<String> valueSet);
	void sadd(String key, String[] valueSet);
	void saddAsync(String key, String[] valueSet);
	void saddWithExpiry(String key, Set<String> valueSet, long millisTime);
	void saddWithExpiryAsync(String key, Set<String> valueSet, long millisTime);
	void saddWithExpiry(String key, String[] valueSet, long millisTime);
	void saddWithExpiryAsync(String key, String[] valueSet, long millisTime);
	void srem(String key, String value);
	void sremAsync(String key, String value);
	void srem(String key, String[] valueArray);
	void sremAsync(String key, String[] valueArray);
	void del(String key);
	void delAsync(String key);
	void del(String... key);
	void delAsync(String... key);
	/**
	 * hset and hmset take the same arguments, a key and a field map.
	 */
	void hset(String key, Map<String, String> map);
	void hsetAsync(String key, Map<String, String> map);
	void hmset(String key, Map<String, String> map);
	void hmsetAsync(String key, Map<String, String> map);
	void hset(String key, String field, String value);
	void hsetAsync(String key, String field, String value);
	void hdel(String key, String field);
	void hdelAsync(String key, String field);
	void hdel(String key, String... field);
	void hdelAsync(String key, String... field);
	/**
	 * The list pushes take varargs fields and return a long, while their Async forms return
	 * nothing.
	 */
	long lpush(String key, String... field);
	String lpop(String key);
	long llen(String key);
	void lpushAsync(String key, String... field);
	long rpush(String key, String... field);
	void rpushAsync(String key, String... field);
	boolean hexists(String key, String field);
	String hget(String key, String field);
	Map<String, String> hgetAll(String key);
	List<String> getKeyListByPattern(String matchPattern);
}
