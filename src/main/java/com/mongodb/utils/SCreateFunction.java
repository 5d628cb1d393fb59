/*
 * Factory callback making a new value; SObjectPool uses it to prefill and to refill.
 */
package com.mongodb.utils;

public interface SCreateFunction<V> {
	public V create();
}
