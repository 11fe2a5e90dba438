/*
 * Holds one process-wide RedisConnectorInterface built by RedisConnectorFactory and forwards every
 * command to it unchanged, so error, null and async behavior is that of the chosen implementation.
 * getConnector creates the single instance lazily with double-checked locking on a volatile field.
 * The config given to the first successful call decides the connection, and any config passed
 * later is ignored. The implementation comes from the factory's default client type at that
 * moment, so setDefaultClientType must run before the first getConnector call to have any effect.
 */
package com.solnetro.srk.connector.redis;

import com.solnetro.srk.connector.config.Redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisConnector implements RedisConnectorInterface
{
	private static final Logger logger = LoggerFactory.getLogger(RedisConnector.class);
	private final RedisConnectorInterface redisClient;
	/**
	 * Volatile so that a thread reading it without the lock sees a fully constructed instance,
	 * never a partly built one.
	 */
	private static volatile RedisConnector connector = null;
	
	public static RedisConnector getConnector(Redis config) throws Exception
	{
		// The fast path takes no lock once the instance exists.
		if(connector == null)
		{
			synchronized(RedisConnector.class)
			{
				// This second check stops two threads that both passed the first check from each
				// building a connector; only the first one inside the lock creates it.
				if(connector == null)
				{
					connector = new RedisConnector(config);
				}
			}
		}
		return connector;
	}

	private RedisConnector(Redis config) throws Exception
	{
		try
		{
			redisClient = RedisConnectorFactory.createConnector(config);
		}
		catch (Exception err)
		{
			logger.error(err.getMessage(), err);
			// The exception is rethrown, so the field stays null and the next getConnector call
			// tries again.
			throw err;
		}

	}

	@Override
	public void close()
	{
		// The shared implementation is closed but the singleton field keeps pointing at this
		// instance, so later getConnector calls return the closed connector.
		redisClient.close();
	}

	@Override
	public Set<String> smembers(String key)
	{
		return redisClient.smembers(key);
	}

	@Override
	public String get(String key)
	{
		return redisClient.get(key);
	}

	@Override
	public void set(String key, String value)
	{
		redisClient.set(key, value);
	}

	@Override
	public void setAsync(String key, String value)
	{
		// The method returns void, so the caller gets no outcome for the write.
		redisClient.setAsync(key, value);
	}

	@Override
	public void setWithExpirationTime(String key, String value, long millisTime)
	{
		redisClient.setWithExpirationTime(key, value, millisTime);
	}

	@Override
	public void setWithExpirationTimeAsync(String key, String value, long millisTime)
	{
		redisClient.setWithExpirationTimeAsync(key, value, millisTime);
	}

	@Override
	public void addExpirationTimeToKey(String key, long millisTime)
	{
		redisClient.addExpirationTimeToKey(key, millisTime);
	}

	@Override
	public void addExpirationTimeToKeyAsync(String key, long millisTime)
	{
		redisClient.addExpirationTimeToKeyAsync(key, millisTime);
	}

	@Override
	public void sadd(String key, String value)
	{
		redisClient.sadd(key, value);
	}

	@Override
	public void saddAsync(String key, String value)
	{
		redisClient.saddAsync(key, value);
	}

	@Override
	public void sadd(String key, Set<String> valueSet)
	{
		redisClient.sadd(key, valueSet);
	}

	@Override
	public void saddAsync(String key, Set<String> valueSet)
	{
		redisClient.saddAsync(key, valueSet);
	}

	@Override
	public void sadd(String key, String[] valueSet)
	{
		redisClient.sadd(key, valueSet);
	}

	@Override
	public void saddAsync(String key, String[] valueSet)
	{
		redisClient.saddAsync(key, valueSet);
	}

	@Override
	public void saddWithExpiry(String key, Set<String> valueSet, long millisTime)
	{
		redisClient.saddWithExpiry(key, valueSet, millisTime);
	}

	@Override
	public void saddWithExpiryAsync(String key, Set<String> valueSet, long millisTime)
	{
		redisClient.saddWithExpiryAsync(key, valueSet, millisTime);
	}

	@Override
	public void saddWithExpiry(String key, String[] valueSet, long millisTime)
	{
		redisClient.saddWithExpiry(key, valueSet, millisTime);
	}

	@Override
	public void saddWithExpiryAsync(String key, String[] valueSet, long millisTime)
	{
		redisClient.saddWithExpiryAsync(key, valueSet, millisTime);
	}

	@Override
	public void srem(String key, String value)
	{
		redisClient.srem(key, value);
	}

	@Override
	public void sremAsync(String key, String value)
	{
		redisClient.sremAsync(key, value);
	}

	@Override
	public void srem(String key, String[] valueArray)
	{
		redisClient.srem(key, valueArray);
	}

	@Override
	public void sremAsync(String key, String[] valueArray)
	{
		redisClient.sremAsync(key, valueArray);
	}

	@Override
	public void del(String key)
	{
		redisClient.del(key);
	}

	@Override
	public void delAsync(String key)
	{
		redisClient.delAsync(key);
	}

	@Override
	public void del(String... key)
	{
		// The varargs array is passed on as the same array, not a copy.
		redisClient.del(key);
	}

	@Override
	public void delAsync(String... key)
	{
		redisClient.delAsync(key);
	}

	@Override
	public void hset(String key, Map<String, String> map)
	{
		redisClient.hset(key, map);
	}

	@Override
	public void hsetAsync(String key, Map<String, String> map)
	{
		redisClient.hsetAsync(key, map);
	}

	@Override
	public void hmset(String key, Map<String, String> map)
	{
		redisClient.hmset(key, map);
	}

	@Override
	public void hmsetAsync(String key, Map<String, String> map)
	{
		redisClient.hmsetAsync(key, map);
	}

	@Override
	public void hset(String key, String field, String value)
	{
		redisClient.hset(key, field, value);
	}

	@Override
	public void hsetAsync(String key, String field, String value)
	{
		redisClient.hsetAsync(key, field, value);
	}

	@Override
	public void hdel(String key, String field)
	{
		redisClient.hdel(key, field);
	}

	@Override
	public void hdelAsync(String key, String field)
	{
		redisClient.hdelAsync(key, field);
	}

	@Override
	public void hdel(String key, String... field)
	{
		redisClient.hdel(key, field);
	}

	@Override
	public void hdelAsync(String key, String... field)
	{
		redisClient.hdelAsync(key, field);
	}
	
	@Override
	public long lpush(String key, String... field)
	{
		// The implementation's count is passed straight back; no fallback value is added here.
		return redisClient.lpush(key, field);
	}

	@Override
	public String lpop(String key)
	{
		return redisClient.lpop(key);
	}

	@Override
	public long llen(String key)
	{
		return redisClient.llen(key);
	}

	@Override
	public void lpushAsync(String key, String... field)
	{
		redisClient.lpushAsync(key, field);
	}

	@Override
	public long rpush(String key, String... field)
	{
		return redisClient.rpush(key, field);
	}

	@Override
	public void rpushAsync(String key, String... field)
	{
		redisClient.rpushAsync(key, field);
	}

	@Override
	public boolean hexists(String key, String field)
	{
		return redisClient.hexists(key, field);
	}

	@Override
	public String hget(String key, String field)
	{
		return redisClient.hget(key, field);
	}

	@Override
	public Map<String, String> hgetAll(String key)
	{
		return redisClient.hgetAll(key);
	}

	@Override
	public List<String> getKeyListByPattern(String matchPattern)
	{
		// The list comes back exactly as the implementation returns it.
		return redisClient.getKeyListByPattern(matchPattern);
	}

}
