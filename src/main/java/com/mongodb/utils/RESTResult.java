/*
 * Holds one HTTP answer (code, body, headers and the id of its log entry) and parses the body with
 * the Gson it was given. toAPIResponse turns a 200 body into an APIResponse whose data items
 * become the requested type; any other code gives an ERROR response carrying the raw body.
 */
package com.mongodb.utils;

import com.google.gson.Gson;

import common.api.APIResponse;
import common.api.APIStatus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RESTResult {

    private static final Logger LOGGER = Logger.getLogger(RESTResult.class);
    public int code;
    public String body;
    public Map<String, String> headers;
    public String logId;
    private Gson gson;

    public RESTResult(int _code, Gson _gson) {
        this(_code, null, _gson);
    }


    /**
     * The Gson passed in is what every getBodyObject and toAPIResponse call uses.
     */
    public RESTResult(int _code, String _body, Gson _gson) {
        this.code = _code;
        this.body = _body;
        this.gson = _gson;
    }

    /**
     * Parses the whole body as one JSON value of the given class.
     */
    public <T> T getBodyObject(Class<T> classObj) {
        return gson.fromJson(this.body, classObj);
    }

    public <T> T getBodyObject(Type type) {
        return gson.fromJson(this.body, type);
    }

    /**
     * Any code other than 200 skips parsing and wraps the raw body in an ERROR response.
     */
    public <T> APIResponse<T> toAPIResponse(Class<T> classObj) {
        if (this.code != 200) {
            return new APIResponse<>(APIStatus.ERROR, body);
        }
        try {
            // Parsing into the raw APIResponse class leaves each data item as Gson's generic form.
            // Each item is written back to JSON and read again as classObj, so every element of
            // data ends up of type T.
            APIResponse<T> resp = gson.fromJson(this.body, APIResponse.class);
            if (resp.data != null && !resp.data.isEmpty()) {
                List<T> list = new ArrayList<>();
                for (Object o : resp.data) {
                    list.add(gson.fromJson(gson.toJson(o), classObj));
                }
                resp.data = list;
            }
            // A parsed response also keeps the raw text and this result's headers.
            resp.setRawText(body);
            resp.headers = headers;
            return resp;
        } catch (Exception ex) {
            LOGGER.error("Body = " + body);
            LOGGER.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Works like the Class form but accepts a generic Type; a parse failure propagates without
     * logging the body.
     */
    public <T> APIResponse<T> toAPIResponse(Type type) {
        if (this.code != 200) {
            return new APIResponse<>(APIStatus.ERROR, body);
        }
        APIResponse<T> resp = gson.fromJson(this.body, APIResponse.class);
        if (resp.data != null && !resp.data.isEmpty()) {
            List<T> list = new ArrayList<>();
            for (Object o : resp.data) {
                list.add(this.gson.fromJson(gson.toJson(o), type));
            }
            resp.data = list;
        }
        resp.setRawText(body);
        resp.headers = headers;
        return resp;
    }
}
