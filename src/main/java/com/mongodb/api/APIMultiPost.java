/*
 * Handles POST on /multi to create many models from one {"data":[...]} body, calling create for
 * each item in order and collecting the results into one response.
 */
package com.mongodb.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mongodb.model.MongoModel;

import common.api.APIRequest;
import common.api.APIResource;
import common.api.APIResponder;
import common.api.APIResponse;
import common.api.APIStatus;
import common.api.annotation.APIMethod;

import java.util.List;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class APIMultiPost<K extends APIModel<String>> extends APIResource {
    
    private final static Logger LOGGER = Logger.getLogger(APIMultiPost.class);
    private static final Gson GSON = new Gson();

    private final MongoModel<K> service;
    private final Class<K> type;

    public APIMultiPost(MongoModel<K> modelService, Class<K> type) {
        super("/multi");
        this.service = modelService;
        this.type = type;
    }

    @APIMethod(name = "POST")
    public void onPost(APIRequest req, APIResponder resp) {
        try {
            String content = req.getContent();
            APIMultiModel.MultiData modelList = null;
            if(content != null) {
                try {
                    modelList = GSON.fromJson(content, APIMultiModel.MultiData.class);
                    // Reuses APIMultiModel.MultiData as the wrapper and re-reads data as a List of
                    // the element class on each request. Parse errors are swallowed here and
                    // caught by the checks below.
                    modelList.data = GSON.fromJson(GSON.fromJson(content, JsonObject.class).get("data"), TypeToken.getParameterized(List.class, type).getType());
                } catch(Exception ex) {
                }
            }
            if(modelList == null) {
                resp.respond(new APIResponse(APIStatus.INVALID, "Invalid data. Please put in JSON format."));
                return;
            }
            if(modelList.data == null || modelList.data.isEmpty()) {
                resp.respond(new APIResponse(APIStatus.INVALID, "Invalid data. Please fill data."));
                return;
            }
            // Status stays OK: each created item's first content entry is added, and each failure
            // appends its message. For example, three items with the second failing give two
            // content entries and one message line.
            final APIResponse<K> result = new APIResponse(APIStatus.OK, "");
            modelList.data.forEach(new Consumer<K>() {
                @Override
                public void accept(K item) {
                    // Creates are not rolled back, so items before a failing or throwing one
                    // remain created.
                    APIResponse<K> oneResult = service.create(item);
                    if(oneResult.status != APIStatus.OK) {
                        result.message = result.message+" \n"+oneResult.message;
                    } else {
                        result.addContent(oneResult.getFirst());
                    }
                }
            });
            resp.respond(result);
        } catch(Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            resp.respond(new APIResponse(APIStatus.ERROR, ex.getMessage()));
        }
    }
    
    
    public class MultiData {
        
        public List<K> data;
    }
}
