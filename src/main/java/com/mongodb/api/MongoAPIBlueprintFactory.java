/*
 * Builds one API blueprint for a model type at basePath. It registers the /multi batch-create
 * resource, the collection resource, and a single-item resource keyed by varName, all sharing one
 * MongoModel.
 */
package com.mongodb.api;

import com.mongodb.model.MongoModel;

import common.api.APIBlueprint;

public class MongoAPIBlueprintFactory {

    public static <K extends APIModel<String>> APIBlueprint createBlueprint(String basePath, Class<K> type, MongoModel<K> modelService, String varName) {
        APIBlueprint blueprint = new APIBlueprint(basePath);
        blueprint.addResource(new APIMultiPost(modelService, type));
        blueprint.addResource(new APIMultiModel(modelService, type));
        blueprint.addResource(new APISingleModel(varName, modelService, type));
        return blueprint;
    }
}
