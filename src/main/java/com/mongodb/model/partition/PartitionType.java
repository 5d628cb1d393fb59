/*
 * Granularity for partition collection names: per day, month or year.
 */
package com.mongodb.model.partition;

public enum PartitionType {
	DAY, MONTH, YEAR
}
