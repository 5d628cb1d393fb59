package com.rabbitmq;

import com.mongodb.utils.SCreateFunction;
import com.mongodb.utils.SFunction;
import com.mongodb.utils.SObjectPool;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * The channels of one connection to one RabbitMQ host. get() takes a kept channel or opens a new
 * one; free() gives it back, and a channel freed past pollSize kept ones is closed.
 */
public class ChannelPool extends SObjectPool<Channel> {

	private ChannelPool(final Connection connection, int pollSize) {
		super(new SCreateFunction<Channel>() {
			@Override
			public Channel create() {
				try {
					return connection.createChannel();
				} catch (Exception ex) {
					throw new ChannelException("Cannot open a channel: " + ex.getMessage(), ex);
				}
			}
		}, pollSize);
		setOnFreeFail(new SFunction<Connection, Channel>(connection) {
			@Override
			public void run(Channel channel) {
				try {
					channel.close();
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Connects to the uri when one is given, else to host and port with the credentials.
	 */
	public static ChannelPool doConnect(String host, Integer port, String username, String password, String uri, Integer pollSize) {
		ConnectionFactory factory = new ConnectionFactory();
		try {
			if (uri != null) {
				factory.setUri(uri);
			} else {
				factory.setHost(host);
				factory.setPort(port);
				factory.setUsername(username);
				factory.setPassword(password);
			}
			return new ChannelPool(factory.newConnection(), pollSize);
		} catch (Exception ex) {
			throw new ChannelException("Cannot connect to RabbitMQ at " + host + ":" + port + ": " + ex.getMessage(), ex);
		}
	}
}
