/*
 * Stores and loads model objects of type K in one MongoDB collection. Writes turn the object into
 * a BSON Document through setupDoc, using Gson with underscore field names. Reads turn Documents
 * back into K through setupObject. A collection must be attached before any operation, through the
 * first constructor, initCollection (usually from a subclass's initDB) or setCollection; otherwise
 * verifyCollection throws and the caller gets an ERROR response. An optional MongoCounter supplies
 * numeric ids on insert. Every public operation logs failures and reports them as an APIResponse
 * status, code and message rather than throwing.
 */
package com.mongodb.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.BasicDBObject;
import com.mongodb.Block;
import com.mongodb.api.APIModel;
import com.mongodb.api.APIModelService;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import common.api.APIResponse;
import common.api.APIStatus;
import common.utils.CustomizedObjectTypeAdapter;
import common.utils.GsonUTCDateAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Base class for one model type: K supplies the String _id, and subclasses pick and prepare the
 * collection in initDB.
 */
public abstract class MongoModel<K extends APIModel<String>> extends APIModelService<String, K> {

    private static final Logger LOGGER = Logger.getLogger(MongoModel.class);
    /**
     * Plain Gson used only to render values inside response messages; it does not go through the
     * underscore naming or the date and map adapters.
     */
    private static final Gson GSON = new Gson();
    /**
     * Stays null until a constructor, initCollection or setCollection assigns it, and every
     * database method checks it through verifyCollection first.
     */
    private MongoCollection collection;
    protected String name;
    protected Class<K> type;
    /**
     * Counter source for the numeric "id" field; create consults it only when it is set, and newId
     * needs it to be set.
     */
    protected MongoCounter counter;
    /**
     * Default options, so findOneAndUpdate in min returns the document as it was before the
     * update; min relies on that when it recomputes the field itself.
     */
    private FindOneAndUpdateOptions opt;
    /**
     * Gson that moves data between K and Document in both directions, so a setGson replacement
     * changes the stored field names and the parsed objects alike.
     */
    private Gson gson;

    /**
     * Uses the simple class name as the model name in messages, and attaches the collection at
     * once.
     */
    public MongoModel(MongoCollection _collection, Class<K> type) {
        this.collection = _collection;
        this.name = type.getSimpleName();
        this.type = type;
        this.opt = new FindOneAndUpdateOptions();
        this.gson = null;
        enableUnderScoreGson();
    }

    /**
     * Leaves the collection unset; initDB, initCollection or setCollection must run before any
     * query. modelName only feeds response messages.
     */
    public MongoModel(String modelName, Class<K> type) {
        collection = null;
        this.name = modelName;
        this.type = type;
        this.opt = new FindOneAndUpdateOptions();
        enableUnderScoreGson();
    }

    public MongoModel(Class<K> type) {
        collection = null;
        this.name = type.getSimpleName();
        this.type = type;
        this.opt = new FindOneAndUpdateOptions();
        enableUnderScoreGson();
    }
    
    /**
     * Builds the mapping Gson: camelCase fields become lower_case_with_underscores keys
     * (createdTime to created_time), Dates go through the UTC adapter, and Maps and Lists go
     * through the shared custom adapter.
     */
    public void enableUnderScoreGson() {
        CustomizedObjectTypeAdapter customAdapter = CustomizedObjectTypeAdapter.getInstance();
        gson = new GsonBuilder().registerTypeAdapter(Date.class, GsonUTCDateAdapter.getInstance()).registerTypeAdapter(Map.class, customAdapter).registerTypeAdapter(List.class, customAdapter).setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    }
    
    public void setGson(Gson _gson) {
        gson = _gson;
    }

    /**
     * Tries to create the collection and ignores the failure, for example when it already exists.
     * It then fetches the collection and stores it in the field, returning null only if that fetch
     * throws.
     */
    protected MongoCollection<Document> initCollection(MongoDatabase db, String collectionName) {
        try {
            db.createCollection(collectionName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            MongoCollection<Document> col = db.getCollection(collectionName);
            collection = col;
            return col;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns this so that setup calls can be chained.
     */
    protected MongoModel setCollection(MongoCollection _collection) {
        collection = _collection;
        return this;
    }

    public MongoCollection getCollection() {
        return collection;
    }

    /**
     * Subclasses attach their collection here, usually through initCollection with their chosen
     * name.
     */
    public abstract void initDB(MongoDatabase db);

    /**
     * Selects how setupDoc shapes a document: GET builds a filter, INSERT builds a full new
     * document with timestamps, and UPDATE builds a $set update without _id.
     */
    private static enum DBAction {
        GET, INSERT, UPDATE
    }

    public String getCollectionName() {
        // Reads the name from the collection namespace, so it can differ from the model name;
        // newId uses it as the counter key.
        return collection == null ? null : collection.getNamespace().getCollectionName();
    }

    /**
     * Puts an underscore before each character whose code lies strictly between '9' and '`', which
     * covers A–Z and a few symbols, then lowercases everything. For example, "createdTime" becomes
     * "created_Time" and then "created_time"; a leading capital yields a leading underscore, so
     * "Id" becomes "_id".
     */
    public static String convertToUnderscore(String input) {
        String result = "";
        boolean lastIsUnderscore = false;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '_') {
                lastIsUnderscore = true;
                result += "_";
            } else {
                lastIsUnderscore = false;
                // Only the character range decides here, so each capital gets its own underscore:
                // "userID" becomes "user_i_d".
                if (c > '9' && c < '`' && !lastIsUnderscore) {
                    result += "_";
                }
                result += String.valueOf(c);
            }
        }
        // Lowercasing comes last, after the underscores were placed using the original capitals.
        return result.toLowerCase();
    }

    /**
     * Turns obj into the Document for the given action and returns it as the first content of an
     * OK response, or an INVALID response when obj is null on insert or update. isSub true leaves
     * an UPDATE document without the $set wrapper, for nesting inside another update.
     */
    public APIResponse setupDoc(Object obj, DBAction action, boolean isSub) {

        // A null example means an empty filter for GET, which matches every document in the
        // collection.
        if (obj == null) {
            switch (action) {
                case INSERT:
                case UPDATE:
                    return new APIResponse(APIStatus.INVALID, "Value is null.");
                case GET: return new APIResponse(APIStatus.OK, "", new Document());
            }
        }

        // Gson leaves out null fields by default, so a GET filter holds only the fields that are
        // set. Primitive fields are always written, though, so their default values, such as 0,
        // become filter terms.
        String jsonStr = gson.toJson(obj);
        Document doc = Document.parse(jsonStr);

        // _id is always removed and put back only for GET and INSERT, so an UPDATE's $set never
        // tries to change the immutable _id.
        if (obj instanceof APIModel) {
            Object id = doc.remove("_id");
            if (id != null && (action == DBAction.GET || action == DBAction.INSERT)) {

                // A 24-hex-digit string becomes an ObjectId so that it matches ids generated by
                // the server; any other string makes the ObjectId constructor throw and is kept
                // as-is.
                if (id instanceof String) {
                    try {
                        doc.put("_id", new ObjectId((String) id));
                    } catch (Exception ex) {
                        doc.put("_id", id);
                    }
                } else {
                    doc.put("_id", id);
                }
            }
        }

        Class<?> aClass = obj.getClass();
        // Collect the class and all its superclasses, then copy their Date fields as-is

        List<Class<?>> classList = new ArrayList<>();
        while (aClass != null) {
            classList.add(aClass);
            aClass = aClass.getSuperclass();
        }

        for (Class<?> cl : classList) {
            Field[] fields = cl.getDeclaredFields();
            for (Field field : fields) {
                // field.get on a field this class may not read reflectively throws, and the empty
                // catch skips it, so only readable Date fields are copied.
                try {
                    Object value = field.get(obj);
                    if (value != null) {
                        String fName = field.getName();
                        if ((value instanceof Date)) {
                            // Replaces Gson's adapter output for the field with the real Date, so
                            // it is stored as a BSON date under the same underscore key the naming
                            // policy produces.
                            doc.put(convertToUnderscore(fName), value);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }

        // One timestamp per call, so on insert created_time and last_updated_time are equal unless
        // the caller already set either of them.
        Date d = new Date(System.currentTimeMillis());

        switch (action) {
            case INSERT:
                if (!doc.containsKey("created_time")) {
                    doc.put("created_time", d);
                }
                if (!doc.containsKey("last_updated_time")) {
                    doc.put("last_updated_time", d);
                }
                break;
            case UPDATE:
                if (!doc.containsKey("last_updated_time")) {
                    doc.put("last_updated_time", d);
                }
                if (!isSub) {
                    // Wraps the fields in $set so that updateOne changes only the listed keys;
                    // without the wrapper the driver would reject a document with no update
                    // operators.
                    doc = new Document("$set", doc);
                }
                break;
        }

        APIResponse<Document> resp = new APIResponse();
        resp.status = APIStatus.OK;
        resp.code = resp.status.value;
        resp.addContent(doc);
        return resp;
    }

    /**
     * Turns a stored Document back into K. _id is pulled out first because the Gson mapping would
     * not carry an ObjectId into the String field; the method returns null, after logging, on any
     * mapping failure.
     */
    public K setupObject(Document doc) {
        try {
            Object id = doc.get("_id");
            // This mutates the caller's Document: after create, for example, the inserted doc no
            // longer holds _id.
            doc.remove("_id");
            String str = gson.toJson(doc);
            K obj = gson.fromJson(str, type);

            // ObjectIds are exposed as their 24-character hex form, which setupKey can later turn
            // back into the same ObjectId; other id types use toString.
            if (obj instanceof APIModel) {
                if (id instanceof ObjectId) {
                    try {
                        obj._id = ((ObjectId) id).toHexString();
                    } catch (Exception ex) {
                        obj._id = id.toString();
                    }
                } else {
                    obj._id = id == null ? null : id.toString();
                }
            }

            return obj;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Enables numeric id assignment in create; returns this for chaining.
     */
    public MongoModel setCounter(MongoCounter counter) {
        this.counter = counter;
        return this;
    }

    @Override
    public APIResponse<K> create(K v) {
        // Same as create with no partition fields.
        return create(v, null);
    }

    /**
     * Copies every partition key and value into the target, overwriting any same-named key, so the
     * partition values always win over the object's own fields.
     */
    private void applyFilter(Map<String, Object> doc, Map<String, Object> partitionFilter) {
        if (partitionFilter == null) {
            return;
        }
        Set<Map.Entry<String, Object>> entrySet = partitionFilter.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            doc.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Draws the next value from the counter under this collection's name; setCounter and an
     * attached collection are both required first.
     */
    public long newId() {
        return counter.incre(getCollectionName());
    }

    public long newId(String model) {
        return counter.incre(model);
    }

    public boolean isCounter() {
        return counter != null;
    }

    /**
     * Inserts v, with the counter id and partition fields added, and returns the stored form of
     * the object. A failed setupDoc check, such as a null v, is returned as-is.
     */
    public APIResponse<K> create(K v, Map<String, Object> partitionFilter) {
        final APIResponse response = new APIResponse(APIStatus.OK, "Create " + name + " successfully.");
        try {
            verifyCollection();
            APIResponse docResult = setupDoc(v, DBAction.INSERT, false);
            if (docResult.status != APIStatus.OK) {
                return docResult;
            }
            Document doc = (Document) docResult.getFirst();
            // The counter is used only when the serialized object has no "id" of its own, so ids
            // the caller supplies are kept.
            if (counter != null && doc.get("id") == null) {
                doc.put("id", newId());
            }
            applyFilter(doc, partitionFilter);
            collection.insertOne(doc);

            // insertOne adds a generated _id to doc when none was given, so the object returned
            // here carries the server-side key.
            K inserted = setupObject(doc);
            response.addContent(inserted);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }
        response.code = response.status.value;
        return response;
    }

    /**
     * Turns a key into an ObjectId when it is valid 24-digit hex, otherwise keeps it as a string,
     * so keys match documents whichever way they were stored.
     */
    private Object setupKey(String key) {
        Object k;
        try {
            k = new ObjectId(key);
        } catch (Exception ex) {
            k = key;
        }
        return k;
    }

    @Override
    public APIResponse<K> get(String key) {
        return get(key, null);
    }

    /**
     * Finds at most one document by _id, narrowed by the optional partition fields, and returns
     * NOT_FOUND when nothing matches or the match cannot be mapped to K. A null key is rejected as
     * INVALID before the collection is checked.
     */
    public APIResponse<K> get(String key, Map<String, Object> partitionFilter) {
        if (key == null) {
            return new APIResponse(APIStatus.INVALID, "Id of " + name + " must be not null.");
        }
        final APIResponse response = new APIResponse(APIStatus.OK, "Get " + name + " successfully.");
        try {
            verifyCollection();
            // BasicDBObject is a Map, so applyFilter can add the partition fields beside _id in
            // the same filter.
            BasicDBObject doc = new BasicDBObject("_id", setupKey(key));
            applyFilter(doc, partitionFilter);
            FindIterable fi = collection.find(doc).limit(1).maxAwaitTime(1000, TimeUnit.MILLISECONDS);

            fi.forEach(new Block() {
                @Override
                public void apply(Object result) {
                    K outputData = setupObject((Document) result);
                    if (outputData != null) {
                        response.addContent(outputData);
                    }
                }
            });

            if (response.data == null || response.data.isEmpty()) {
                response.status = APIStatus.NOT_FOUND;
                response.message = name + " with key " + key + " is not found.";
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }
        response.code = response.status.value;
        return response;
    }

    public APIResponse<K> get(List<String> keys, boolean force) {
        return get(keys, force, null);
    }

    /**
     * Looks up each key in order and adds every mapped match to one response, counting matches in
     * total. The partition filter is not used in these lookups.
     */
    public APIResponse<K> get(List<String> keys, boolean force, Map<String, Object> partitionFilter) {
        final APIResponse response = new APIResponse(APIStatus.OK, "Get " + name + " successfully.");
        response.total = 0L;

        try {
            verifyCollection();
            for (String key : keys) {
                FindIterable fi = collection.find(new BasicDBObject("_id", setupKey(key))).maxAwaitTime(1000, TimeUnit.MILLISECONDS);
                Long lastTotal = response.total;
                fi.forEach(new Block() {
                    @Override
                    public void apply(Object result) {
                        K outputData = setupObject((Document) result);
                        if (outputData != null) {
                            response.addContent(outputData);
                            response.total++;
                        }
                    }
                });

                // Compares the running total from before and after this key. Without force, a key
                // that added nothing ends the call with a fresh NOT_FOUND response that drops the
                // matches gathered so far.
                if (lastTotal == response.total && !force) {
                    return new APIResponse(APIStatus.NOT_FOUND, name + " with key " + key + " is not found.");
                }
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }
        response.code = response.status.value;
        return response;
    }

    /**
     * Array form of the list lookup, with no partition fields.
     */
    public APIResponse<K> get(String[] keys, boolean force) {
        return get(Arrays.asList(keys), force);
    }

    /**
     * Applies the set fields of value to the document with this key, refreshing last_updated_time.
     * The key filter takes the optional partition fields. If nothing matches but value carries an
     * _id, the object is inserted through create instead.
     */
    public APIResponse update(String key, K value, Map<String, Object> partitionFilter) {
        final APIResponse response = new APIResponse(APIStatus.OK, "Update " + name + " successfully.");
        try {
            verifyCollection();
            APIResponse docResult = setupDoc(value, DBAction.UPDATE, false);
            if (docResult.status != APIStatus.OK) {
                return docResult;
            }
            BasicDBObject keyObj = new BasicDBObject("_id", setupKey(key));
            applyFilter(keyObj, partitionFilter);
            UpdateResult result = collection.updateOne(keyObj, (Document) docResult.getFirst());
            // A zero matched count means no document had this key within the partition.
            if (result.getMatchedCount() <= 0) {
                // The INSERT shaping is run only as a check; create builds its own document again
                // from value.
                if (value._id != null) {
                    docResult = setupDoc(value, DBAction.INSERT, false);
                    if (docResult.status != APIStatus.OK) {
                        return docResult;
                    }
                    return create(value, partitionFilter);
                }
                response.status = APIStatus.NOT_FOUND;
                response.message = name + " with query " + key + "=" + GSON.toJson(value) + " is not found.";

            } else if (!result.isModifiedCountAvailable() || result.getModifiedCount() < 1) {
                // The document matched, but the server reported no changed field, or no count at
                // all; status stays OK.
                response.message = "Nothing change.";
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }
        response.code = response.status.value;
        return response;
    }

    @Override
    public APIResponse update(String key, K value) {
        return update(key, value, null);
    }

    /**
     * Sends doc unchanged as the update document, so it must carry update operators such as $set
     * or $inc. A missing key is caught first by get and returned as that NOT_FOUND response; no
     * timestamp is added.
     */
    public APIResponse update(String key, Document doc) {
        final APIResponse response = new APIResponse(APIStatus.OK, "Update " + name + " successfully.");
        try {
            verifyCollection();
            APIResponse<K> getResult = get(key);
            if (getResult.status != APIStatus.OK) {
                return getResult;
            }
            // Matches on _id alone, with no partition fields.
            UpdateResult result = collection.updateOne(new BasicDBObject("_id", setupKey(key)), doc);
            if (result.getMatchedCount() <= 0) {
                response.status = APIStatus.NOT_FOUND;
                response.message = name + " with key " + key + " is not found.";

            } else if (!result.isModifiedCountAvailable() || result.getModifiedCount() < 1) {
                response.message = "Nothing change.";
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }
        response.code = response.status.value;
        return response;
    }

    @Override
    public APIResponse delete(String key) {
        // Removes at most one document by key and reports NOT_FOUND when nothing was deleted.
        final APIResponse response = new APIResponse(APIStatus.OK, "Delete " + name + " successfully.");
        try {
            verifyCollection();
            DeleteResult result = collection.deleteOne(new BasicDBObject("_id", setupKey(key)));
            if (result.getDeletedCount() < 1) {
                response.status = APIStatus.NOT_FOUND;
                response.message = name + " with key " + key + " is not found.";
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }
        response.code = response.status.value;
        return response;
    }

    /**
     * Builds a filter from obj's serialized fields, with ObjectId conversion of _id, and delegates
     * to queryMongoDB sorted by _id. A null obj queries the whole collection.
     */
    @Override
    public APIResponse<K> query(K obj, long offset, long limit, boolean reverse) {
        try {
            verifyCollection();
            APIResponse docResult = setupDoc(obj, DBAction.GET, false);
            if (docResult.status != APIStatus.OK) {
                return docResult;
            }
            Document doc = (Document) docResult.getFirst();
            return queryMongoDB(doc, offset, limit, reverse);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
        }
    }

    /**
     * Exact-match lookup on one stored field name, which must use the underscore naming, such as
     * "user_name". It returns the first matching document with total set to 1, or NOT_FOUND.
     */
    public APIResponse<K> queryOne(String field, Object value) {
        final APIResponse response = new APIResponse(APIStatus.OK, "Query " + name + " successfully.");
        try {
            verifyCollection();
            Document doc = new Document();
            doc.put(field, value);
            FindIterable find = collection.find(doc).limit(1).maxAwaitTime(1000, TimeUnit.MILLISECONDS);

            find.forEach(new Block() {
                @Override
                public void apply(Object result) {
                    K outputData = setupObject((Document) result);
                    if (outputData != null) {
                        response.addContent(outputData);
                    }
                }
            });

            if (response.data == null || response.data.isEmpty()) {
                response.status = APIStatus.NOT_FOUND;
                response.message = "No " + name + " is found for " + field + "=" + GSON.toJson(value);
            } else {
                response.total = 1L;
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
        }
        response.code = response.status.value;
        return response;
    }

    /**
     * Like the field lookup, but the filter is every serialized field of obj; the first match is
     * returned with total 1.
     */
    public APIResponse<K> queryOne(K obj) {
        final APIResponse response = new APIResponse(APIStatus.OK, "Query " + name + " successfully.");
        try {
            verifyCollection();
            APIResponse docResult = setupDoc(obj, DBAction.GET, false);
            if (docResult.status != APIStatus.OK) {
                return docResult;
            }
            Document doc = (Document) docResult.getFirst();
            FindIterable find = collection.find(doc).limit(1).maxAwaitTime(1000, TimeUnit.MILLISECONDS);

            find.forEach(new Block() {
                @Override
                public void apply(Object result) {
                    K outputData = setupObject((Document) result);
                    if (outputData != null) {
                        response.addContent(outputData);
                    }
                }
            });

            if (response.data == null || response.data.isEmpty()) {
                response.status = APIStatus.NOT_FOUND;
                response.message = "No " + name + " is found for query " + GSON.toJson(obj);
            } else {
                response.total = 1L;
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new APIResponse(APIStatus.ERROR, "Internal error: " + ex.getMessage());
        }
        response.code = response.status.value;
        return response;
    }

    /**
     * Counts all matches first, so total is the full match count and not the page size. It then
     * fetches one page sorted by _id, ascending or descending when reverse is true. Example: 25
     * matches with offset 20 and limit 10 give total 25 and 5 items.
     */
    public APIResponse<K> queryMongoDB(Document doc, long offset, long limit, boolean reverse) {
        final APIResponse response = new APIResponse(APIStatus.OK, "Query " + name + " successfully.");

        try {
            verifyCollection();
            // An empty match returns NOT_FOUND before any find is issued.
            response.total = collection.count(doc);

            if (response.total == 0) {
                response.status = APIStatus.NOT_FOUND;
                response.code = response.status.value;
                response.message = "No " + name + " is found for query " + GSON.toJson(doc);
                return response;
            }

            // Offset and limit are cast to int; in MongoDB a limit of 0 means no limit.
            FindIterable find = collection.find(doc).skip((int) offset).limit((int) limit).maxAwaitTime(1000, TimeUnit.MILLISECONDS).sort(new BasicDBObject("_id", reverse ? -1 : 1));

            find.forEach(new Block() {
                @Override
                public void apply(Object result) {
                    try {
                        // A document that fails to map is logged and skipped, so a page can hold
                        // fewer items than limit while total still counts it.
                        K outputData = setupObject((Document) result);
                        if (outputData != null) {
                            response.addContent(outputData);
                        }
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }

        response.code = response.status.value;
        return response;
    }

    /**
     * Same paging as the reverse variant, but the caller gives the sort document, for example
     * {"created_time": -1}.
     */
    public APIResponse<K> queryMongoDB(Document doc, long offset, long limit, BasicDBObject sort) {
        final APIResponse response = new APIResponse(APIStatus.OK, "Query " + name + " successfully.");

        try {
            verifyCollection();
            response.total = collection.count(doc);

            if (response.total == 0) {
                response.status = APIStatus.NOT_FOUND;
                response.message = "No " + name + " is found for query " + GSON.toJson(doc);
                response.code = response.status.value;
                return response;
            }

            FindIterable find = collection.find(doc).skip((int) offset).limit((int) limit).maxAwaitTime(1000, TimeUnit.MILLISECONDS).sort(sort);

            find.forEach(new Block() {
                @Override
                public void apply(Object result) {
                    try {
                        K outputData = setupObject((Document) result);
                        if (outputData != null) {
                            response.addContent(outputData);
                        }
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);
                    }
                }
            });

        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }

        response.code = response.status.value;
        return response;
    }

    /**
     * Paged find with no count and no sort, so result order is whatever the server returns. total
     * here is the number of items on this page.
     */
    public APIResponse<K> query(Document doc, long offset, long limit) {
        final APIResponse response = new APIResponse(APIStatus.OK, "Query " + name + " successfully.");
        try {
            verifyCollection();
            FindIterable find = collection.find(doc).skip((int) offset).limit((int) limit).maxAwaitTime(1000, TimeUnit.MILLISECONDS);
            find.forEach(new Block() {
                @Override
                public void apply(Object result) {
                    try {
                        K outputData = setupObject((Document) result);
                        if (outputData != null) {
                            response.addContent(outputData);
                        }
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);
                    }
                }
            });
            // Taken after mapping, so documents that failed to map are not counted.
            response.total = response.data == null ? 0L : response.data.size();

            if (response.total == 0) {
                response.status = APIStatus.NOT_FOUND;
                response.code = response.status.value;
                response.message = "No " + name + " is found for query " + GSON.toJson(doc);
                return response;
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            response.status = APIStatus.ERROR;
            response.message = "Internal error: " + ex.getMessage();
        }

        response.code = response.status.value;
        return response;
    }

    /**
     * Adds 1, as a long, to the field with $inc, then reads the document again through get. The
     * response has no content if that read fails; the two steps are separate calls.
     */
    public APIResponse<K> incre(String key, String fieldName) {
        APIResponse<K> result = new APIResponse(APIStatus.OK, "Update successfully.");
        try {
            verifyCollection();
            BasicDBObject keyQuery = new BasicDBObject("_id", setupKey(key));
            collection.updateOne(keyQuery, new BasicDBObject("$inc", new BasicDBObject(fieldName, 1L)));
            // The re-read runs get without partition fields, as the $inc above does.
            APIResponse<K> get = get(key);
            if (get.status == APIStatus.OK) {
                result.addContent(get.getFirst());
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            result.status = APIStatus.ERROR;
            result.message = "Update error: " + ex.getMessage();
        }
        result.code = result.status.value;
        return result;
    }

    /**
     * $inc by the given amount; a negative value decreases the field.
     */
    public APIResponse<K> incre(String key, String fieldName, Double value) {
        APIResponse<K> result = new APIResponse(APIStatus.OK, "Update successfully.");
        try {
            verifyCollection();
            collection.updateOne(new BasicDBObject("_id", setupKey(key)), new BasicDBObject("$inc", new BasicDBObject(fieldName, value)));
            APIResponse<K> get = get(key);
            if (get.status == APIStatus.OK) {
                result.addContent(get.getFirst());
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            result.status = APIStatus.ERROR;
            result.message = "Update error: " + ex.getMessage();
        }
        result.code = result.status.value;
        return result;
    }

    public APIResponse<K> incre(String key, String fieldName, Long value) {
        APIResponse<K> result = new APIResponse(APIStatus.OK, "Update successfully.");
        try {
            verifyCollection();
            collection.updateOne(new BasicDBObject("_id", setupKey(key)), new BasicDBObject("$inc", new BasicDBObject(fieldName, value)));
            APIResponse<K> get = get(key);
            if (get.status == APIStatus.OK) {
                result.addContent(get.getFirst());
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            result.status = APIStatus.ERROR;
            result.message = "Update error: " + ex.getMessage();
        }
        result.code = result.status.value;
        return result;
    }

    /**
     * $max writes value only when it is greater than the stored field or the field is missing,
     * then returns the re-read document.
     */
    public APIResponse<K> max(String key, String fieldName, Double value) {
        APIResponse<K> result = new APIResponse(APIStatus.OK, "Update successfully.");
        try {
            verifyCollection();
            collection.updateOne(new BasicDBObject("_id", setupKey(key)), new BasicDBObject("$max", new BasicDBObject(fieldName, value)));
            APIResponse<K> get = get(key);
            if (get.status == APIStatus.OK) {
                result.addContent(get.getFirst());
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            result.status = APIStatus.ERROR;
            result.message = "Update error: " + ex.getMessage();
        }
        result.code = result.status.value;
        return result;
    }

    /**
     * Long form of max: $max with a long value, then re-reads the document with get.
     */
    public APIResponse<K> max(String key, String fieldName, Long value) {
        APIResponse<K> result = new APIResponse(APIStatus.OK, "Update successfully.");
        try {
            verifyCollection();
            collection.updateOne(new BasicDBObject("_id", setupKey(key)), new BasicDBObject("$max", new BasicDBObject(fieldName, value)));
            APIResponse<K> get = get(key);
            if (get.status == APIStatus.OK) {
                result.addContent(get.getFirst());
            }
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            result.status = APIStatus.ERROR;
            result.message = "Update error: " + ex.getMessage();
        }
        result.code = result.status.value;
        return result;
    }

    /**
     * Returns the document without a second read: findOneAndUpdate gives back the pre-update
     * document, and the field is recomputed locally as min(old, value). Example: stored 5.0 with
     * value 3.0 gives 3.0 in both the database and the response.
     */
    public APIResponse<K> min(String key, String fieldName, Double value) {
        APIResponse<K> result = new APIResponse(APIStatus.OK, "Update successfully.");
        try {
            verifyCollection();
            Document update = (Document) collection.findOneAndUpdate(new BasicDBObject("_id", setupKey(key)), new BasicDBObject("$min", new BasicDBObject(fieldName, value)), opt);
            // If no document has this key, findOneAndUpdate returns null, and this line throws
            // into the ERROR branch. The stored field must hold a Double, or the cast throws the
            // same way.
            update.put(fieldName, Math.min((Double) update.get(fieldName), value));
            K obj = setupObject(update);
            result.addContent(obj);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            result.status = APIStatus.ERROR;
            result.message = "Update error: " + ex.getMessage();
        }
        result.code = result.status.value;
        return result;
    }

    public APIResponse<K> min(String key, String fieldName, Long value) {
        APIResponse<K> result = new APIResponse(APIStatus.OK, "Update successfully.");
        try {
            verifyCollection();
            Document update = (Document) collection.findOneAndUpdate(new BasicDBObject("_id", setupKey(key)), new BasicDBObject("$min", new BasicDBObject(fieldName, value)), opt);
            // The stored field must be a Long here; an integer stored as a 32-bit value fails this
            // cast and ends as ERROR.
            update.put(fieldName, Math.min((Long) update.get(fieldName), value));
            K obj = setupObject(update);
            result.addContent(obj);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            result.status = APIStatus.ERROR;
            result.message = "Update error: " + ex.getMessage();
        }
        result.code = result.status.value;
        return result;
    }

    /**
     * Counts documents matching the example object's serialized fields; a null query counts the
     * whole collection. Returns -1 after logging any failure.
     */
    public long count(K query) {
        try {
            verifyCollection();
            APIResponse<Document> docResult = setupDoc(query, DBAction.GET, false);
            return collection.count(docResult.getFirst());
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
        return -1;
    }

    /**
     * Counts documents matching a raw filter; -1 signals a failure such as a missing collection.
     */
    public long count(Document query) {
        try {
            verifyCollection();
            return collection.count(query);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
        return -1;
    }

    /**
     * Guard called at the start of each database operation; the exception it throws becomes an
     * ERROR response, or -1 from count.
     */
    private void verifyCollection() throws Exception {
        if (collection == null) {
            throw new Exception("DB Collection is not inited. Please init DB before using.");
        }
    }
}
