/*
 * Records one attempt of a REST call inside a RESTLogEntry's callLog; each field is stored under
 * the database name given in its annotation.
 */
package com.mongodb.utils;

import com.mongodb.api.annotation.DBPersistent;
import com.mongodb.api.annotation.Updatable;

import java.util.Date;
import java.util.Map;

public class CallResult {
	@DBPersistent(fieldName = "date")
	@Updatable
	public Date time;

	@DBPersistent(fieldName = "resp_code")
	@Updatable
	public Integer respCode;

	@DBPersistent(fieldName = "resp_headers")
	@Updatable
	public Map<String,String> respHeaders;

	@DBPersistent(fieldName = "resp_body")
	@Updatable
	public String respBody;

	@DBPersistent(fieldName = "error_log")
	@Updatable
	public String errorLog;

	@DBPersistent(fieldName = "response_time")
	@Updatable
	public Long responseTime;

	public CallResult() {
		this.time = new Date();
	}

	/**
	 * Copies code, body and headers from a response and stamps the time; RESTClient fills in
	 * responseTime, and errorLog on a failed attempt.
	 */
	public CallResult(RESTResult result) {
		this.respBody = result.body;
		this.respCode = result.code;
		this.respHeaders= result.headers;
		this.time = new Date();
	}
}
