/*
 * MongoDB document for one outgoing REST call and its attempts. It is stored through the
 * partitioned model, with its status taken from the constants declared here.
 */
package com.mongodb.utils;

import com.mongodb.model.partition.PartitionedModel;

import java.util.List;
import java.util.Map;

public class RESTLogEntry extends PartitionedModel {

    public static final String NEW = "NEW";
    public static final String SENT = "SENT";
    public static final String WAIT_TO_RETRY = "WAIT_TO_RETRY";
    public static final String FAILED = "FAILED";
    public static final String SUCCESS = "SUCCESS";
    public static final String LOGIC_FAILED = "LOGIC_FAILED";
    public String name;
    public String status;
    public Integer retryCount;
    public String reqUrl;
    public HTTPMethod reqMethod;
    public Map<String, String> reqHeaders;
    public String reqBody;
    public Map<String, String> reqFormData;
    public List<CallResult> callLog;
    public Long totalTime;

    /**
     * Local date as the decimal digits YYYYMMDD, set by RESTClient.
     */
    public Long dateIndex;

    /**
     * Nulls every field except name, including the inherited id, date and timestamps. RESTClient
     * calls it after each store and puts back only _id and date.
     */
    public void clean() {
        this.status = null;
        this.callLog = null;
        this.created_time = null;
        this.date = null;
        this.dateIndex = null;
        this._id = null;
        this.last_updated_time = null;
        this.reqBody = null;
        this.reqFormData = null;
        this.reqHeaders = null;
        this.reqMethod = null;
        this.reqUrl = null;
        this.retryCount = null;
        this.totalTime = null;
    }
}
