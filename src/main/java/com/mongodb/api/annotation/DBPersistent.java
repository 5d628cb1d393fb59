/*
 * Runtime field annotation giving a stored name, as PartitionMasterModel maps modelName to
 * "model_name" and collectionName to "collection_name".
 */
package com.mongodb.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DBPersistent {

	String fieldName();
}
