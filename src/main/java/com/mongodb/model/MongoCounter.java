/*
 * Keeps named counters as documents of the form {_id: name, value: n} and raises them atomically
 * with findOneAndUpdate, $inc and upsert. With the driver's default options the call returns the
 * document as it was before the update, so the new value is computed by adding one. For example, a
 * stored value of 4 is returned as 4 and reported as 5. A name with no document is created by the
 * upsert with value 1; the call returns null, and the result is 1. Any exception is logged and
 * yields null.
 */
package com.mongodb.model;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.FindOneAndUpdateOptions;

import common.utils.cache.SLocalCache;

import org.apache.log4j.Logger;
import org.bson.Document;

public class MongoCounter {
	private final static Logger LOGGER = Logger.getLogger(MongoModel.class);
	private final static SLocalCache<String, Long> LOCAL_CACHE_COUNTER = new SLocalCache<String, Long>(100, 12 * 30 * 24 * 3600L);

	protected MongoCollection collection;
	protected String model;
	protected FindOneAndUpdateOptions opt;

	public MongoCounter(MongoCollection _collection, String _defaultModel) {
		this.collection = _collection;
		// Index on the counter value, created each time a MongoCounter is constructed.
		this.collection.createIndex(new BasicDBObject("value", 1));
		this.model = _defaultModel;
		this.opt = new FindOneAndUpdateOptions();
		// Upsert lets the first increment of an unknown name create its counter document instead
		// of matching nothing.
		opt.upsert(true);
	}

	public MongoCounter(MongoCollection _collection) {
		this(_collection, null);
	}

	/**
	 * @return null if the default model is not set
	 */
	public Long incre() {
		// Returns null when no default name was given, without touching the collection.
		if (model == null) return null;
		try {
			Document update = (Document) this.collection.findOneAndUpdate(
				new BasicDBObject("_id", this.model),
				new BasicDBObject("$inc", new BasicDBObject("value", 1L)),
				opt);
			return update == null ? 1L : ((Long) update.get("value")) + 1L;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Same increment as above, but for a caller-given counter name instead of the default.
	 */
	public Long incre(String model) {
		try {
			Document update = (Document) this.collection.findOneAndUpdate(
				new BasicDBObject("_id", model),
				new BasicDBObject("$inc", new BasicDBObject("value", 1L)),
				opt);
			return update == null ? 1L : ((Long) update.get("value")) + 1L;
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return null;
		}
	}
}
