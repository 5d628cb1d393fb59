/*
 * Keeps reusable objects in a concurrent queue. get hands out a pooled object or makes a fresh one
 * with the creator; free keeps an object only while the queue holds fewer than the maximum. The
 * optional onFree and onFreeFail callbacks run after an object is kept or refused.
 */
package com.mongodb.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SObjectPool<V> {

	protected final ConcurrentLinkedQueue<V> poolQueue;
	protected final SCreateFunction<V> creator;
	protected int size;
	protected SFunction onFree;
	protected SFunction onFreeFail;

	public SObjectPool(SCreateFunction<V> creator, int maxSize) {
		this(creator, 0, maxSize);
	}

	public SObjectPool(SCreateFunction<V> creator, int initSize, int maxSize) {

		this.creator = creator;
		this.poolQueue = new ConcurrentLinkedQueue<>();
		this.size = maxSize;
		this.onFree = null;
		this.onFreeFail = null;
		// initSize objects are created up front, even when that is more than maxSize.
		if (initSize > 0) {
			for (int i = 0; i < initSize; ++i) {
				poolQueue.add(creator.create());
			}
		}
	}

	/**
	 * An empty pool never blocks or refuses; it creates a new object each time.
	 */
	public V get() {
		V val = poolQueue.poll();
		if (val == null) {
			return this.creator.create();
		}
		return val;
	}

	public void setOnFree(SFunction func) {
		onFree = func;
	}

	public void setOnFreeFail(SFunction func) {
		onFreeFail = func;
	}

	public int getMaxSize() {
		return this.size;
	}

	public void setMaxSize(int _value) {
		this.size = _value;
	}

	public int getCurrentSize() {
		return this.poolQueue.size();
	}

	/**
	 * With maxSize 2 and two objects queued, freeing a third calls onFreeFail and does not keep
	 * it. Lowering the maximum removes nothing already queued.
	 */
	public void free(V obj) {
		if (this.poolQueue.size() < this.size) {
			this.poolQueue.add(obj);
			if (this.onFree != null) {
				this.onFree.run(obj);
			}
		} else if (this.onFreeFail != null) {
			this.onFreeFail.run(obj);
		}
	}
}
