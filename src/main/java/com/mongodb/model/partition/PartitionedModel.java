/*
 * Base for partitioned records; its date picks the collection and seeds the generated _id.
 */
package com.mongodb.model.partition;

import com.mongodb.api.APIModel;
import com.mongodb.api.annotation.DBPersistent;

import java.util.Date;

public class PartitionedModel extends APIModel<String> {

    @DBPersistent(fieldName = "date")
    public Date date;

}
