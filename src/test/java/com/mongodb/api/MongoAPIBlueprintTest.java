/*
 * Exercises the REST blueprint that MongoAPIBlueprintFactory builds for the Note model against a
 * live MongoDB. The first test starts an app with a Mongo client and an HTTP API server. It then
 * drives POST, GET, PUT and DELETE requests through the call helper and checks status codes, the
 * "data" array and the stored count. The NOTES model only has its collection once the Mongo
 * connect handler has run initDB, so the app is launched before any request. The second test calls
 * validate and updateAttr directly on the model.
 */
package com.mongodb.api;

import app.JMicroApp;
import app.JMicroAppFactory;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mongodb.api.annotation.CreationRequire;
import com.mongodb.api.annotation.Updatable;
import com.mongodb.client.MongoDatabase;
import com.mongodb.model.MongoCounter;
import com.mongodb.model.MongoModel;

import common.api.APIProtocol;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import testing.TestSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MongoAPIBlueprintTest {

    public static class Note extends APIModel<String> {
        @CreationRequire
        public String title;
        @Updatable
        public String body;
        public String owner;
    }

    /**
     * The counter, kept in the "counter" collection, hands each created note its numeric id; the
     * second POST below gets "2".
     */
    static final MongoModel<Note> NOTES = new MongoModel<Note>(Note.class) {
        @Override
        public void initDB(MongoDatabase db) {
            initCollection(db, "note");
            setCounter(new MongoCounter(db.getCollection("counter")));
        }
    };

    /**
     * Set once the server is launched to the resource URL, so call only appends a suffix such as
     * "/{_id}" or "?query".
     */
    String base;

    /**
     * Asserts the status first, with the body as the failure message, then parses the body as a
     * JSON object, so even 400 and 404 answers must carry a JSON body.
     */
    JsonObject call(String method, String path, String body, int expectedCode) throws Exception {
        HttpResponse<String> resp = TestSupport.call(method, base + path, body);
        assertEquals(expectedCode, resp.statusCode(), resp.body());
        return new Gson().fromJson(resp.body(), JsonObject.class);
    }

    /**
     * Reads the named field of the index-th element of the response's "data" array as a string.
     */
    static String field(JsonObject resp, int index, String name) {
        return resp.getAsJsonArray("data").get(index).getAsJsonObject().get(name).getAsString();
    }

    @Test
    void eachResourceMethodServesTheStoredDocuments() throws Exception {
        InetSocketAddress mongo = TestSupport.startMongo();
        JMicroApp app = JMicroAppFactory.create().initService("blueprint-test");
        app.setupMongoDBClient("main").init(mongo.getHostString(), mongo.getPort(), "notes").handler(TestSupport.onConnect(NOTES::initDB));
        app.setupAPIServer("api").init("127.0.0.1", 0, APIProtocol.HTTP)
            .route(c -> c.addBlueprint(MongoAPIBlueprintFactory.createBlueprint("/api/note", Note.class, NOTES, "id")));
        // Port 0 lets the OS choose a port; launch returns the bound ports, and the first belongs
        // to the only server.
        base = "http://127.0.0.1:" + TestSupport.launch(app).get(0) + "/api/note";

        String a = field(call("POST", "", "{\"title\":\"a\"}", 200), 0, "_id");
        JsonObject created = call("POST", "", "{\"title\":\"b\"}", 200);
        String b = field(created, 0, "_id");
        assertEquals("2", field(created, 0, "id"));

        // The q parameter is the URL-encoded JSON filter {"title":"a"}, so only note a matches.
        assertEquals(a, field(call("GET", "?q=%7B%22title%22:%22a%22%7D", null, 200), 0, "_id"));
        assertEquals(2, call("GET", "?ids=" + a + "," + b, null, 200).get("total").getAsInt());
        // One unknown id in ids fails the whole request with 404; adding force=true instead
        // returns just the found ones, so total is 1.
        call("GET", "?ids=" + a + ",missing", null, 404);
        assertEquals(1, call("GET", "?ids=" + a + ",missing&force=true", null, 200).get("total").getAsInt());
        // reverse=1 puts the newest note (b) first, so offset 1 with limit 1 leaves only a, while
        // total still counts both matching notes.
        JsonObject page = call("GET", "?offset=1&limit=1&reverse=1", null, 200);
        assertEquals(1, page.getAsJsonArray("data").size());
        assertEquals(a, field(page, 0, "_id"));
        assertEquals(2, page.get("total").getAsInt());

        call("PUT", "", "{\"data\":[{\"_id\":\"" + a + "\",\"title\":\"a2\"},{\"_id\":\"" + b + "\",\"title\":\"b2\"}]}", 200);
        assertEquals("a2", field(call("GET", "/" + a, null, 200), 0, "title"));
        assertEquals("b2", field(call("GET", "/" + b, null, 200), 0, "title"));
        call("PUT", "/" + a, "{\"title\":\"a3\"}", 200);
        assertEquals("a3", field(call("GET", "/" + a, null, 200), 0, "title"));

        // "/multi" creates every element of the data array in one request and answers with them in
        // order, so index 1 is "d".
        JsonArray multi = call("POST", "/multi", "{\"data\":[{\"title\":\"c\"},{\"title\":\"d\"}]}", 200).getAsJsonArray("data");
        assertEquals(2, multi.size());
        assertEquals("d", multi.get(1).getAsJsonObject().get("title").getAsString());
        // A null example counts all four stored notes: a, b, c and d.
        assertEquals(4, NOTES.count((Note) null));

        // Bulk DELETE takes the _id of each element of the data array; deleting b a second time by
        // path answers 404.
        call("DELETE", "", "{\"data\":[{\"_id\":\"" + a + "\"}]}", 200);
        call("GET", "/" + a, null, 404);
        call("DELETE", "/" + b, null, 200);
        call("DELETE", "/" + b, null, 404);
        assertEquals(2, NOTES.count((Note) null));

        // A missing body, unparsable JSON and an empty bulk update array are all rejected with
        // 400.
        call("POST", "", null, 400);
        call("POST", "", "not json{", 400);
        call("PUT", "", "{\"data\":[]}", 400);
        call("PUT", "/" + a, "not json{", 400);
    }

    @Test
    void validateNeedsCreationFieldsAndUpdateAttrCopiesOnlyUpdatableOnes() {
        Note note = new Note();
        assertFalse(NOTES.validate(note));
        note.title = "t";
        assertTrue(NOTES.validate(note));

        Note old = new Note();
        old.body = "old";
        Note change = new Note();
        change.owner = "x";
        // Only owner is set on the change and it is not updatable, so nothing is copied and
        // updateAttr returns false.
        assertFalse(NOTES.updateAttr(old, change));
        change.body = "new";
        assertTrue(NOTES.updateAttr(old, change));
        assertEquals("new", old.body);
        // owner is still null on the old note: the change's owner "x" was skipped even though body
        // was copied.
        assertNull(old.owner);
    }
}
