package com.solnetro.srk.connector.redis;

import com.solnetro.srk.connector.config.Redis;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class for creating Redis client instances.
 * This allows for easy switching between different Redis client implementations
 * by updating the factory configuration.
 */
public class RedisConnectorFactory
{
	private static final Logger logger = LoggerFactory.getLogger(RedisConnectorFactory.class);
	
	/**
	 * Redis client implementation types
	 */
	public enum RedisClientType
	{
		VALKEY_GLIDE,
		JEDIS
	}
	
	/**
	 * Default client type to use when not explicitly specified
	 * This can be changed to switch between implementations globally
	 */
	private static RedisClientType defaultClientType = RedisClientType.JEDIS;

	/**
	 * Set the default client type for all new connections
	 * @param clientType The Redis client type to use by default
	 */
	public static void setDefaultClientType(RedisClientType clientType)
	{
		logger.info("Setting default Redis client type to: {}", clientType);
		// Affects only later createConnector(config) calls. A RedisConnector singleton already
		// built keeps its implementation.
		defaultClientType = clientType;
	}
	
	/**
	 * Get the current default client type
	 * @return The current default Redis client type
	 */
	public static RedisClientType getDefaultClientType()
	{
		return defaultClientType;
	}
	
	/**
	 * Create a Redis client using the default client type
	 * 
	 * @param config Redis configuration
	 * @return A Redis connector instance
	 */
	public static RedisConnectorInterface createConnector(Redis config)
	{
		return createConnector(config, defaultClientType);
	}
	
	/**
	 * Create a Redis client using the specified client type
	 * 
	 * @param config Redis configuration
	 * @param clientType The type of Redis client to create
	 * @return A Redis connector instance
	 */
	public static RedisConnectorInterface createConnector(Redis config, RedisClientType clientType)
	{
		logger.info("Creating Redis connector of type: {}", clientType);
		// Every explicit call also changes the default used by later one-argument calls.
		defaultClientType = clientType;
		//Override the static client type based on the passed client type
		RedisConnectorInterface rci;
		switch (clientType)
			{
			case VALKEY_GLIDE:
				rci = new GlideRedisConnector(config);
				break;
			case JEDIS:
				rci = new JedisRedisConnector(config);
				break;
			// Reached only if a constant is added to RedisClientType without a case here. A null
			// clientType throws NullPointerException at the switch instead.
			default:
				logger.warn("Unknown client type: {}. Falling back to default: {}", clientType, RedisClientType.VALKEY_GLIDE);
				rci = new GlideRedisConnector(config);
				break;
			}
		return rci;
	}

}
