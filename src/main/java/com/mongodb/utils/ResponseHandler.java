/*
 * Single-method test deciding whether a RESTResult counts as successful.
 */
package com.mongodb.utils;

public interface ResponseHandler {
	public boolean isSucessful(RESTResult result);
}
