/*
 * Handles one model addressed by its id. The id segment of the path reaches each handler through
 * req.getParams(varName) and is passed to the MongoModel's get, update or delete, and whatever
 * that call returns is sent back. Any exception is logged and answered as ERROR with its message.
 */
package com.mongodb.api;

import com.google.gson.Gson;
import com.mongodb.model.MongoModel;

import common.api.APIRequest;
import common.api.APIResource;
import common.api.APIResponder;
import common.api.APIResponse;
import common.api.APIStatus;
import common.api.annotation.APIMethod;

import org.apache.log4j.Logger;

/**
 * One-model resource at /{varName}: GET reads, PUT updates and DELETE deletes the model whose id
 * the path names.
 */
public class APISingleModel<K extends APIModel<String>> extends APIResource {

    private final static Logger LOGGER = Logger.getLogger(APISingleModel.class);
    private static final Gson GSON = new Gson();

    private final String varName;
    private final MongoModel<K> service;
    /**
     * Kept because Gson needs the runtime class to build a K, since the type parameter is erased.
     */
    private final Class<K> type;

    public APISingleModel(String varName, MongoModel<K> modelService, Class<K> type) {
        // With varName "id" under a blueprint based at /api/item, the pattern is /api/item/{id},
        // so a request to /api/item/abc gives getParams("id") = "abc".
        super("/{" + varName + "}");
        this.varName = varName;
        this.service = modelService;
        this.type = type;
    }

    @APIMethod(name = "GET")
    public void onGet(APIRequest req, APIResponder resp) {
        try {
            resp.respond(service.get(req.getParams(varName)));
        } catch(Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            resp.respond(new APIResponse(APIStatus.ERROR, ex.getMessage()));
        }
    }

    @APIMethod(name = "PUT")
    public void onPut(APIRequest req, APIResponder resp) {
        try {
            String content = req.getContent();
            K model = null;
            if(content != null) {
                // Parse errors are swallowed so that a malformed body ends the same way as no
                // body: model stays null and the client gets INVALID.
                try {
                    model = GSON.fromJson(content, type);
                } catch(Exception ex) {
                }
            }
            if(model == null) {
                resp.respond(new APIResponse(APIStatus.INVALID, "Invalid data. Please put in JSON format."));
                return;
            }
            resp.respond(service.update(req.getParams(varName), model));
        } catch(Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            resp.respond(new APIResponse(APIStatus.ERROR, ex.getMessage()));
        }
    }

    @APIMethod(name = "DELETE")
    public void onDelete(APIRequest req, APIResponder resp) {
        try {
            resp.respond(service.delete(req.getParams(varName)));
        } catch(Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            resp.respond(new APIResponse(APIStatus.ERROR, ex.getMessage()));
        }
    }
}
