/*
 * Declares a contract for obtaining JMS connection factories, connections and named destinations,
 * with separate methods for the generic, topic-specific and queue-specific JMS types; every method
 * may report failure by throwing JMSException.
 */
package com.jalnovel.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

public interface JmsInterface {
	public ConnectionFactory getConnectionFactory() throws JMSException;

	/**
	 * The password is a char array here, unlike the String password taken by javax.jms
	 * ConnectionFactory.createConnection.
	 */
	public Connection createConnection(String user, char[] password)
			throws JMSException;

	public Connection createConnection() throws JMSException;

	public TopicConnectionFactory getTopicConnectionFactory()
			throws JMSException;

	public QueueConnectionFactory getQueueConnectionFactory()
			throws JMSException;

	/**
	 * Returns the general Destination type; getTopic and getQueue below return its two JMS
	 * subtypes.
	 */
	public Destination getDestination(String name) throws JMSException;

	public Topic getTopic(String name) throws JMSException;

	public Queue getQueue(String name) throws JMSException;
}
