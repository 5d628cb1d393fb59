/*
 * One row per partition collection: the owning model's class name, the collection name, the hex
 * _id range it covers and its record count, kept by MongoPartitionedModel. The stored names come
 * from DBPersistent.
 */
package com.mongodb.model.partition;

import com.mongodb.api.APIModel;
import com.mongodb.api.annotation.DBPersistent;
import com.mongodb.api.annotation.Updatable;

public class PartitionMasterModel extends APIModel<String> {

	@DBPersistent(fieldName = "model_name")
	public String modelName;

	@DBPersistent(fieldName = "collection_name")
	@Updatable
	public String collectionName;

	@DBPersistent(fieldName = "start_id")
	@Updatable
	public String startId;

	@DBPersistent(fieldName = "end_id")
	@Updatable
	public String endId;

	@DBPersistent(fieldName = "count")
	@Updatable
	public Long count;
}
