/*
 * Base for documents exposed over the API, carrying a key _id, a numeric id and timestamps;
 * toString renders the public fields as JSON with Gson.
 */
package com.mongodb.api;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Date;

public class APIModel<K> implements Serializable {

    private static final Gson GSON = new Gson();

    public K _id;
    public Long id;
    
    
    
    public Date created_time;

    public Date last_updated_time;
    
    @Override
    public String toString() {
        return GSON.toJson(this);
    }
    
            
}
