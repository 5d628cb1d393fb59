/*
 * Plain holder of one broker's connection settings, which RabbitInstance.doConnect reads field by
 * field.
 */
package com.rabbitmq.inst;

public class RabbitConfig {
	public String host, username, password, uri;
	public Integer port, pollSize;
	
	public RabbitConfig(String host, Integer port, String username, String password, String uri, Integer pollSize) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.uri = uri;
		this.pollSize = pollSize;
	}
	
	public RabbitConfig(String host, Integer port, String username, String password) {
		// Defaults to no uri and a pool size of 50.
		this(host, port, username, password, null, 50);
	}
	
	public RabbitConfig(String host, Integer port, String username, String password, String uri) {
		this(host, port, username, password, uri, 50);
	}

	/**
	 * Fields stay null until set directly through the public fields.
	 */
	public RabbitConfig() {
	}
}
