/*
 * Contract for model create, get, update, delete and query operations returning APIResponse, plus
 * two reflection helpers driven by field annotations: validate checks creation-required fields and
 * updateAttr merges updatable ones.
 */
package com.mongodb.api;

import com.mongodb.api.annotation.CreationRequire;
import com.mongodb.api.annotation.Updatable;

import common.api.APIResponse;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public abstract class APIModelService<K, V extends APIModel<K>> {

    public abstract APIResponse create(V model);

    public abstract APIResponse get(K id);

    public abstract APIResponse update(K id, V model);

    public abstract APIResponse delete(K id);

    public abstract APIResponse query(V query, long offset, long limit, boolean reverse);
    
    public boolean validate(V instance) {
        Field[] fields = instance.getClass().getDeclaredFields();
        boolean valid = true;
        for(Field f : fields) {
            Annotation[] annotations = f.getAnnotations();
            for(Annotation annotation : annotations) {
                if(annotation instanceof CreationRequire) {
                    try {
                        Object fieldValue = f.get(instance);
                        if(fieldValue == null) {
                            valid = false;
                        }
                    } catch(Exception ex) {
                        
                    }
                }
            }
        }
        return valid;
    }
    
    protected boolean updateAttr(V old, V newInstance) {
        Field[] fields = newInstance.getClass().getDeclaredFields();
        boolean hasUpdated = false;
        for(Field f : fields) {
            Annotation[] annotations = f.getAnnotations();
            for(Annotation annotation : annotations) {
                if(annotation instanceof Updatable) {
                    try {
                        Object fieldValue = f.get(newInstance);
                        if(fieldValue != null) {
                            f.set(old, fieldValue);
                            hasUpdated = true;
                        }
                    } catch(Exception ex) {

                    }
                }
            }
        }
        return hasUpdated;
    }
}
