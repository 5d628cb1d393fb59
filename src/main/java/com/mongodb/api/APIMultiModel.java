/*
 * Serves the collection-level API for one model type: GET queries or fetches by ids, POST creates
 * one item, and PUT and DELETE apply a batch listed under a data array. Each handler parses input
 * with a shared Gson and calls the MongoModel service. Bad input is answered as INVALID, and
 * unexpected exceptions are logged and answered as ERROR. The element class passed to the
 * constructor lets Gson build typed models despite erasure.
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class APIMultiModel<K extends APIModel<String>> extends APIResource {
    
    private final static Logger LOGGER = Logger.getLogger(APIMultiModel.class);
    private static final Gson GSON = new Gson();

    private final MongoModel<K> service;
    private final Class<K> type;
    /**
     * ArrayList of the element type, built once and used to re-read the data array with concrete
     * element classes.
     */
    private final Type listType;

    public APIMultiModel(MongoModel<K> modelService, Class<K> type) {
        // The empty path places these handlers at the blueprint's base path.
        super("");
        this.service = modelService;
        this.type = type;
        this.listType = TypeToken.getParameterized(ArrayList.class, type).getType();
    }
    
    /**
     * Parameter precedence: q wins over ids, and with neither an unfiltered paged query runs.
     */
    @APIMethod(name = "GET")
    public void onQuery(APIRequest req, APIResponder resp) {
        try {
            String query = req.getParams("q");
            K modelQuery = null;
            if(query != null) {
                try {
                    // q is a JSON object of the model type used as a query example; malformed JSON
                    // ends the request with INVALID.
                    modelQuery = GSON.fromJson(query, type);
                } catch(Exception ex) {
                    resp.respond(new APIResponse(APIStatus.INVALID, "Invalid query. Please put in JSON format."));
                    return;
                }
            } else {
                String idsStr = req.getParams("ids");
                if(idsStr != null) {
                    String forced = req.getParams("force");
                    // Only the exact string "true" forces; "TRUE" or "1" do not.
                    boolean isForced = forced != null && Boolean.TRUE.toString().equals(forced);
                    // For example, ids=a,b,c gives ["a","b","c"]. There is no trimming, so "a, b"
                    // keeps the space in " b".
                    String[] ids = idsStr.split("\\,");
                    resp.respond(service.get(ids, isForced));
                    return;
                }
            }
            
            String offsetStr = req.getParams("offset");
            // A missing offset or limit defaults to 0; a non-numeric value throws
            // NumberFormatException, which the outer catch reports as ERROR.
            long offset = offsetStr == null ? 0 : Long.parseLong(offsetStr);
            String limitStr = req.getParams("limit");
            long limit = limitStr == null ? 0 : Long.parseLong(limitStr);
            // The mere presence of the parameter turns reverse on, so reverse=false also reverses.
            boolean reverse = req.getParams("reverse") != null;
            APIResponse<K> result = service.query(modelQuery, offset, limit, reverse);
            resp.respond(result);
        } catch(Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            resp.respond(new APIResponse(APIStatus.ERROR, ex.getMessage()));
        }
    }

    @APIMethod(name = "POST")
    public void onPost(APIRequest req, APIResponder resp) {
        try {
            String content = req.getContent();
            K model = null;
            if(content != null) {
                try {
                    // Parse failures are swallowed and leave model null, which the check below
                    // reports as INVALID.
                    model = GSON.fromJson(content, type);
                } catch(Exception ex) {
                }
            }
            if(model == null) {
                resp.respond(new APIResponse(APIStatus.INVALID, "Invalid data. Please put in JSON format."));
                return;
            }
            APIResponse<K> result = service.create(model);
            resp.respond(result);
        } catch(Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            resp.respond(new APIResponse(APIStatus.ERROR, ex.getMessage()));
        }
    }
    
    
    /**
     * Wire shape for batch bodies, {"data":[...]}. The typed list is filled in separately, because
     * MultiData.class alone doesn't tell Gson what K is.
     */
    public class MultiData {
        
        public List<K> data;
    }

    @APIMethod(name = "PUT")
    public void onPut(APIRequest req, APIResponder resp) {
        try {
            String content = req.getContent();
            MultiData modelList = null;
            if(content != null) {
                try {
                    // Parsing takes two passes: the first builds the wrapper, and the second reads
                    // the data member with listType. If the content is JSON null, modelList is
                    // null, the field access throws, and the catch leaves modelList null for the
                    // INVALID reply.
                    modelList = GSON.fromJson(content, MultiData.class);
                    modelList.data = GSON.fromJson(GSON.fromJson(content, JsonObject.class).get("data"), listType);
                } catch(Exception ex) {
                }
            }
            if(modelList == null) {
                resp.respond(new APIResponse(APIStatus.INVALID, "Invalid data. Please put in JSON format."));
                return;
            }
            // A missing data member ends up null and an empty array becomes an empty list; both
            // are rejected.
            if(modelList.data == null || modelList.data.isEmpty()) {
                resp.respond(new APIResponse(APIStatus.INVALID, "Invalid data. Please fill data."));
                return;
            }
            // Status stays OK even when items fail; each failure only appends a line to message,
            // so two failures give " \nerr1 \nerr2".
            final APIResponse<K> result = new APIResponse(APIStatus.OK, "");
            modelList.data.forEach(new Consumer<K>() {
                @Override
                public void accept(K item) {
                    // Items are updated one by one in list order, each keyed by its own _id.
                    // Earlier updates stay applied if a later one fails or throws.
                    APIResponse<K> oneResult = service.update(item._id, item);
                    if(oneResult.status != APIStatus.OK) {
                        result.message = result.message+" \n"+oneResult.message;
                    }
                }
            });
            resp.respond(result);
        } catch(Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            resp.respond(new APIResponse(APIStatus.ERROR, ex.getMessage()));
        }
    }
    
    @APIMethod(name = "DELETE")
    public void onDelete(APIRequest req, APIResponder resp) {
        try {
            String content = req.getContent();
            MultiData modelList = null;
            if(content != null) {
                try {
                    modelList = GSON.fromJson(content, MultiData.class);
                    modelList.data = GSON.fromJson(GSON.fromJson(content, JsonObject.class).get("data"), listType);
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
            // Only each item's _id is used, so entries like {"_id":"a"} suffice; messages
            // accumulate as in onPut.
            final APIResponse<K> result = new APIResponse(APIStatus.OK, "");
            modelList.data.forEach(new Consumer<K>() {
                @Override
                public void accept(K item) {
                    APIResponse<K> oneResult = service.delete(item._id);
                    if(oneResult.status != APIStatus.OK) {
                        result.message = result.message+" \n"+oneResult.message;
                    }
                }
            });
            resp.respond(result);
        } catch(Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            resp.respond(new APIResponse(APIStatus.ERROR, ex.getMessage()));
        }
    }

}
