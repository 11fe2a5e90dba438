/*
 * Exposes Redis string, set, hash and list commands over a Redis Cluster, taking a pooled
 * JedisCluster client from a JedisConnectionHolder for every single command. Each synchronous
 * method catches any exception, logs it and falls back to null, zero, false or an empty list, so
 * callers never see a Redis error from those methods. Each Async variant hands the matching
 * synchronous method to a virtual-thread-per-task executor and returns at once, discarding the
 * Future. The constructor builds both the holder and the executor, and close releases both,
 * stopping the executor before it closes the clients.
 */
package com.solnetro.srk.connector.redis;

import com.solnetro.srk.connector.config.Redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.params.SetParams;

public class JedisRedisConnector implements RedisConnectorInterface
{
	private static final Logger logger = LoggerFactory.getLogger(JedisRedisConnector.class);
	private final JedisConnectionHolder connectionHolder;
	/**
	 * Starts one new virtual thread per submitted task, so async tasks run concurrently and two
	 * async calls on the same key may reach Redis in either order.
	 */
	private final ExecutorService executorService;

    public JedisRedisConnector(Redis config)
    {
    	// The holder builds its primary client here and throws a RuntimeException if that fails;
    	// pool slots that fail to build stay null until its health check replaces them.
    	connectionHolder = new JedisConnectionHolder(config, config.getMaxConnectionSize());
    	executorService = Executors.newVirtualThreadPerTaskExecutor();
    }
    
    /**
     * Nothing is created here: it returns a shared client picked round-robin by the holder, or the
     * holder's primary client when every slot is null, so callers must not close it.
     */
    private JedisCluster getNewClusterClient()
    {
    	return connectionHolder.getConnection();
    }

	@Override
	public void close()
	{
		try
		{
			if(executorService != null) 
			{
				executorService.shutdown();
				// awaitTermination returns false after five seconds without throwing, and close
				// then goes on to close the clients even if tasks are still running.
				executorService.awaitTermination(5, TimeUnit.SECONDS); // the queued async writes finish first
			}
			
			if(connectionHolder != null) 
			{
                connectionHolder.closeAll();
			}
		}
		catch(Exception e)
		{
			logger.error("Error closing Redis connection", e);
		}
	}
	
	@Override
	public Set<String> smembers(String key)
	{
		// Redis returns a missing set as an empty set, so null here means the call failed.
		Set<String> redisSet = null;
		try
		{
			redisSet = getNewClusterClient().smembers(key);
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
		return redisSet;
	}

	@Override
	public String get(String key)
	{
		// Stays null both for a missing key and for a failed call, and the two cannot be told
		// apart.
		String value = null;
		try
		{
			value = getNewClusterClient().get(key);
		} 
		catch (Exception e) 
		{
			logger.error("", e);
		}
		return value;
	}

	@Override
	public void set(String key, String value)
	{
		try
		{
			// A null value is dropped without any log entry.
			if(value != null)
			{
				getNewClusterClient().set(key, value);
			}
		} 
		catch (Exception e) 
		{
			logger.error("", e);
		}
	}
	
	@Override
	public void setAsync(String key, String value)
	{
		// Any Redis error is logged inside set; after close, the executor rejects the submit with
		// a RejectedExecutionException that reaches the caller.
		executorService.submit(()->set(key, value));
	}

	@Override
	public void setWithExpirationTime(String key, String value, long millisTime)
	{
		try
		{
			// Zero or negative times take the else branch, a plain SET that stores the value with
			// no expiry and drops any TTL the key already had.
			if(millisTime > 0)
			{
				getNewClusterClient().set(key, value, SetParams.setParams().px(millisTime));
			}
			else
			{
				getNewClusterClient().set(key, value);
			}
		}
		catch (Exception e) 
		{
			logger.error("", e);
		}
	}
	
	@Override
	public void setWithExpirationTimeAsync(String key, String value, long millisTime)
	{
		executorService.submit(()->setWithExpirationTime(key, value, millisTime));
	}
	
	@Override
	public void addExpirationTimeToKey(String key, long millisTime)
	{
		try
		{
			// On a key that does not exist Redis changes nothing and replies 0, and that reply is
			// ignored here.
			getNewClusterClient().pexpire(key, millisTime);
		}
		catch (Exception e) 
		{
			logger.error("", e);
		}
	}
	
	@Override
	public void addExpirationTimeToKeyAsync(String key, long millisTime)
	{
		executorService.submit(()->addExpirationTimeToKey(key, millisTime));
	}

	@Override
	public void sadd(String key, String value)
	{
		try
		{
			// Unlike the other sadd overloads, a null or empty string is refused with a warning
			// instead of being skipped silently.
			if (value == null || value.isEmpty())
			{
				logger.warn("Attempted to add null or empty value to set: {}", key);
				return;
			}
			
			getNewClusterClient().sadd(key, value);
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
	}

	@Override
	public void saddAsync(String key, String value)
	{
		executorService.submit(()->sadd(key, value));
	}

	@Override
	public void sadd(String key, Set<String> valueSet)
	{
		try
		{
			if (valueSet == null || valueSet.isEmpty())
			{
				return;
			}
			
			// A zero-length argument lets toArray allocate an array of exactly the set's size, so
			// a set of {"a","b"} becomes one two-member SADD.
			String[] valueArray = valueSet.toArray(new String[0]);
			getNewClusterClient().sadd(key, valueArray);
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
	}

	@Override
	public void saddAsync(String key, Set<String> valueSet)
	{
		// The set reference is captured, not copied, so changing the set before the task runs
		// changes what gets written.
		executorService.submit(()->sadd(key, valueSet));
	}

	@Override
	public void sadd(String key, String[] valueSet)
	{
		try
		{
			if (valueSet == null || valueSet.length <= 0)
			{
				return;
			}
			
			getNewClusterClient().sadd(key, valueSet);
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
	}

	@Override
	public void saddAsync(String key, String[] valueSet)
	{
		executorService.submit(()->sadd(key, valueSet));
	}

	@Override
	public void saddWithExpiry(String key, Set<String> valueSet, long millisTime)
	{
		// These are two separate commands, possibly on different pooled clients, so they are not
		// atomic. With a null or empty set the add is skipped, yet the expiry still applies to any
		// existing key, and a failed add is logged while the expiry still runs.
		sadd(key, valueSet);
		addExpirationTimeToKey(key, millisTime);
	}
	
	@Override
	public void saddWithExpiryAsync(String key, Set<String> valueSet, long millisTime)
	{
		executorService.submit(()->saddWithExpiry(key, valueSet, millisTime));
	}

	@Override
	public void saddWithExpiry(String key, String[] valueSet, long millisTime)
	{
		sadd(key, valueSet);
		addExpirationTimeToKey(key, millisTime);
	}

	@Override
	public void saddWithExpiryAsync(String key, String[] valueSet, long millisTime)
	{
		executorService.submit(()->saddWithExpiry(key, valueSet, millisTime));
	}

	@Override
	public void srem(String key, String value)
	{
		try
		{
			getNewClusterClient().srem(key, value);
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
	}

	@Override
	public void sremAsync(String key, String value)
	{
		executorService.submit(()->srem(key, value));
	}
	
	@Override
	public void srem(String key, String[] valueArray)
	{
		try
		{
			if (valueArray != null && valueArray.length > 0)
			{
				getNewClusterClient().srem(key, valueArray);
			}
		}
		catch (Exception e)
		{
			logger.error("", e);
		}
	}

	@Override
	public void sremAsync(String key, String[] valueArray)
	{
		executorService.submit(()->srem(key, valueArray));
	}

	@Override
	public void del(String key)
	{
		try
		{
			getNewClusterClient().del(key);
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
	}

	@Override
	public void delAsync(String key)
	{
		executorService.submit(()->del(key));
	}

	@Override
	public void del(String... key)
	{
		try
		{
			// The try wraps the whole loop, so an exception on one key means the keys after it are
			// not deleted.
			for (String oneKey : key)
			{
				getNewClusterClient().del(oneKey); // one at a time: the keys may lie in different hash slots
			}
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
	}

	@Override
	public void delAsync(String... key)
	{
		executorService.submit(()->del(key));
	}

	@Override
	public void hset(String key, Map<String, String> map)
	{
		try
		{
			// A null or empty map is skipped silently, whereas hmset logs a warning for the same
			// input.
			if (map != null && !map.isEmpty()) 
			{
				getNewClusterClient().hset(key, map);
			}
		}
		catch (Exception e) 
		{
			logger.error("", e);
		}
	}

	@Override
	public void hsetAsync(String key, Map<String, String> map)
	{
		executorService.submit(()->hset(key, map));
	}

	@Override
	public void hmset(String key, Map<String, String> map)
	{
		try
		{
			if (map == null || map.isEmpty())
			{
				logger.warn("Attempted to hmset with an empty or null map for key: {}", key);
				return;
			}
			
			getNewClusterClient().hmset(key, map);
		}
		catch (Exception e)
		{
			logger.error("", e);
		}
	}

	@Override
	public void hmsetAsync(String key, Map<String, String> map)
	{
		executorService.submit(()->hmset(key, map));
	}

	@Override
	public void hset(String key, String field, String value)
	{
		try
		{
			getNewClusterClient().hset(key, field, value);
		}
		catch (Exception e)
		{
			logger.error("", e);
		}
	}

	@Override
	public void hsetAsync(String key, String field, String value)
	{
		executorService.submit(()->hset(key, field, value));
	}

	@Override
	public void hdel(String key, String field)
	{
		try
		{
			getNewClusterClient().hdel(key, field);
		}
		catch (Exception e)
		{
			logger.error("", e);
		}
	}

	@Override
	public void hdelAsync(String key, String field)
	{
		executorService.submit(()->hdel(key, field));
	}

	@Override
	public void hdel(String key, String... field)
	{
		try
		{
			getNewClusterClient().hdel(key, field);
		}
		catch (Exception e)
		{
			logger.error("", e);
		}
	}

	@Override
	public void hdelAsync(String key, String... field)
	{
		executorService.submit(()->hdel(key, field));
	}
	
	@Override
	public long lpush(String key, String... field)
	{
		// Holds the list length after the push, or 0 if the call failed.
		long result = 0;
		try
		{
			result = getNewClusterClient().lpush(key, field);
		}
		catch (Exception e)
		{
			logger.error("", e);
		}
		return result;
	}

	@Override
	public String lpop(String key)
	{
		String result = null;
		try
		{
			result = getNewClusterClient().lpop(key);
		}
		catch (Exception e)
		{
			logger.error("", e);
		}
		return result;
	}

	@Override
	public long llen(String key)
	{
		// A missing key and a failed call both give 0.
		long result = 0;
		try
		{
			result = getNewClusterClient().llen(key);
		}
		catch (Exception e)
		{
			logger.error("", e);
		}
		return result;
	}

	@Override
	public void lpushAsync(String key, String... field)
	{
		// The length returned by lpush is discarded.
		executorService.submit(()->lpush(key, field));
	}

	@Override
	public long rpush(String key, String... field)
	{
		long result = 0;
		try
		{
			result = getNewClusterClient().rpush(key, field);
		}
		catch (Exception e)
		{
			logger.error("", e);
		}
		return result;
	}

	@Override
	public void rpushAsync(String key, String... field)
	{
		executorService.submit(()->rpush(key, field));
	}
			
	@Override
	public boolean hexists(String key, String field)
	{
		// False covers a missing field, a missing key and a failed call alike.
		boolean exists = false;
		try
		{
			exists = getNewClusterClient().hexists(key, field);
		}
		catch (Exception e)
		{
			logger.error("", e);
		}
		return exists;
	}

	@Override
	public String hget(String key, String field)
	{
		String value = null;
		try
		{
			value = getNewClusterClient().hget(key, field);
		}
		catch (Exception e)
		{
			logger.error("", e);
		}
		return value;
	}

	@Override
	public Map<String, String> hgetAll(String key)
	{
		// Redis returns a missing hash as an empty map, so null means the call failed.
		Map<String, String> map = null;

		try
		{
			map = getNewClusterClient().hgetAll(key);
		}
		catch (Exception e)
		{
			logger.error("", e);
		}
		return map;
	}

	@Override
	public List<String> getKeyListByPattern(String matchPattern)
	{
		// Never null: on an error the list is returned, after logging, with whatever it already
		// holds.
		List<String> keys = new ArrayList<>();
		logger.debug("Get keys for pattern: {}", matchPattern);
		
		try
		{
			// Scans every node of the cluster, 100 keys a batch
			getNewClusterClient().scanIteration(100, matchPattern).collect(keys);
			logger.debug("Scanned keys: {}", keys);
		}
		catch (Exception ex) 
		{
			logger.error("Error fetching data from Redis: ", ex);
		}

		return keys;
	}
}
