package com.solnetro.srk.connector.broker;

import com.solnetro.srk.connector.broker.impl.MessageBrokerKafka;
import com.solnetro.srk.connector.broker.impl.MessageBrokerNATS;
import com.solnetro.srk.connector.config.MessageBrokerConfig;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to create appropriate MessageBroker implementation based on broker type.
 * Supports both Kafka and NATS message brokers.
 */
public class MessageBrokerFactory
{
	private static final Logger logger = LoggerFactory.getLogger(MessageBrokerFactory.class);

	/**
	 * Creates a MessageBroker instance based on the broker type in config.
	 * 
	 * @param config MessageBrokerConfig containing broker configuration
	 * @param appIdentifier Application identifier
	 * @param consumerTopic ConsumerTopic for message consumption
	 * @return MessageBrokerInterface implementation (Kafka or NATS)
	 */
	public static MessageBrokerInterface createMessageBroker(
			MessageBrokerConfig config, 
			String appIdentifier, 
			ConsumerTopic consumerTopic)
	{
		return createMessageBroker(config, appIdentifier, consumerTopic, null, null);
	}

	/**
	 * Creates a MessageBroker instance with custom properties.
	 * 
	 * @param config MessageBrokerConfig containing broker configuration
	 * @param appIdentifier Application identifier
	 * @param consumerTopic ConsumerTopic for message consumption
	 * @param producerProperties Custom producer properties
	 * @param consumerProperties Custom consumer properties
	 * @return MessageBrokerInterface implementation (Kafka or NATS)
	 */
	public static MessageBrokerInterface createMessageBroker(
			MessageBrokerConfig config, 
			String appIdentifier, 
			ConsumerTopic consumerTopic,
			Properties producerProperties,
			Properties consumerProperties)
	{
		String brokerType = config.getBrokerType();
		logger.info("Creating message broker of type {} for app {}", brokerType, appIdentifier);

		// The type comparison ignores case. Any other value, including null, falls through to
		// Kafka. This means a misspelt NATS type silently yields a Kafka broker pointed at the
		// same servers.
		if (MessageBrokerConfig.BROKER_TYPE_NATS.equalsIgnoreCase(brokerType))
		{
			// The NATS broker is given only the producer properties; consumer properties are not
			// passed to it.
			return new MessageBrokerNATS(config, appIdentifier, consumerTopic, producerProperties);
		}
		else // Default to Kafka
		{
			return new MessageBrokerKafka(config, appIdentifier, consumerTopic, producerProperties, consumerProperties);
		}
	}
}
