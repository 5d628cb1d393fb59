/*
 * Callback that keeps a fixed initParam and acts on each value passed to run.
 */
package com.mongodb.utils;

public abstract class SFunction<U, V> {
	public final U initParam;

	public SFunction(U o) {
		initParam = o;
	}

	public abstract void run(V v);
}
