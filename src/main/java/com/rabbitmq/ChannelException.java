/*
 * Unchecked exception that carries both a message and an underlying cause.
 */
package com.rabbitmq;

public class ChannelException extends RuntimeException { 
	public ChannelException(String message, Throwable cause) {
		super(message, cause);
	}
}
