/*
 * Request methods; RESTClient sends each name unchanged as the HTTP verb.
 */
package com.mongodb.utils;

public enum HTTPMethod {
	GET,
	PUT,
	POST,
	DELETE,
	OPTIONS,
	HEAD,
}
