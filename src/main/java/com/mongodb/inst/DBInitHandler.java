/*
 * Callback pair: onInitSuccess receives a database, onInitError receives the failure response.
 */
package com.mongodb.inst;

import com.mongodb.client.MongoDatabase;

import common.api.APIResponse;

public interface DBInitHandler {
	void onInitSuccess(MongoDatabase mongoDb);
	void onInitError(APIResponse resp);
}
