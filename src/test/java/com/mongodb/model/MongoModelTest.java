/*
 * Tests MongoModel against a database that TestSupport provides: counter-assigned ids, update
 * semantics, paged queries and their totals, atomic numeric updates, and type round trips. Every
 * test builds its own model over a separate collection with model(). All of these models share one
 * "counter" collection for their ids. Each call returns an APIResponse whose status, total and
 * first item are checked.
 */
package com.mongodb.model;

import com.mongodb.BasicDBObject;
import com.mongodb.api.APIModel;
import com.mongodb.client.MongoDatabase;

import common.api.APIResponse;
import common.api.APIStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testing.TestSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MongoModelTest {

    /**
     * The field types cover a string, a Double, two Longs and a raw Map, so the tests can see how
     * each kind is converted on the way to and from the database.
     */
    public static class Score extends APIModel<String> {
        public String name;
        public Double score;
        public Long hits;
        public Long best;
        public Map extra;
    }

    /**
     * Opened once in connect before any test runs and shared by every model built in this class.
     */
    static MongoDatabase db;

    @BeforeAll
    static void connect() {
        db = TestSupport.mongoDatabase("models");
    }

    /**
     * Binds an anonymous model to the named collection and runs initDB at once, so the returned
     * model is ready to use.
     */
    static MongoModel<Score> model(String collection) {
        MongoModel<Score> model = new MongoModel<Score>(Score.class) {
            @Override
            public void initDB(MongoDatabase db) {
                initCollection(db, collection);
                setCounter(new MongoCounter(db.getCollection("counter")));
            }
        };
        model.initDB(db);
        return model;
    }

    static Score score(String name, Double value) {
        Score s = new Score();
        s.name = name;
        s.score = value;
        return s;
    }

    @Test
    void createCountsIdsAndUpdateInsertsOnlyThroughAnId() {
        MongoModel<Score> scores = model("ids");
        // create answers with the stored record, whose id the counter filled in: 1 for the first
        // record and 2 for the second.
        assertEquals(1L, scores.create(score("a", 1.0)).getFirst().id);
        Score second = scores.create(score("b", 1.0)).getFirst();
        assertEquals(2L, second.id);

        // A counter built without a name returns null from incre, while a named counter counts up
        // from 1.
        assertNull(new MongoCounter(db.getCollection("counter")).incre());
        MongoCounter named = new MongoCounter(db.getCollection("counter"), "named");
        assertEquals(1L, named.incre());
        assertEquals(2L, named.incre());

        Score withId = score("c", 1.0);
        // update with an unknown key inserts the record only when the record itself carries that
        // _id; without one (score d) the answer is NOT_FOUND.
        withId._id = "5f0000000000000000000001";
        assertEquals(APIStatus.OK, scores.update(withId._id, withId).status);
        assertEquals("c", scores.get(withId._id).getFirst().name);
        assertEquals(APIStatus.NOT_FOUND, scores.update("5f0000000000000000000002", score("d", 1.0)).status);

        // A Document argument is applied as an update operator such as $set, and an unknown key
        // again gives NOT_FOUND.
        assertEquals(APIStatus.OK, scores.update(second._id, new Document("$set", new Document("name", "b2"))).status);
        assertEquals("b2", scores.get(second._id).getFirst().name);
        assertEquals(APIStatus.NOT_FOUND, scores.update("5f0000000000000000000003", new Document("$set", new Document("name", "x"))).status);
    }

    @Test
    void queryTotalsCountAllMatchesOrThePage() {
        MongoModel<Score> scores = model("queries");
        // Makes even records with scores 0.0 and 2.0 and odd records with 1.0 and 3.0.
        for (int i = 0; i < 4; i++) {
            scores.create(score(i % 2 == 0 ? "even" : "odd", (double) i));
        }
        // Offset 0 and limit 1 return one item, while total counts both even matches; reverse puts
        // the later record (2.0) first.
        APIResponse<Score> page = scores.queryMongoDB(new Document("name", "even"), 0, 1, true);
        assertEquals(2L, page.total);
        assertEquals(1, page.data.size());
        assertEquals(2.0, page.getFirst().score);

        // query totals the page, not all matches: two odd records minus an offset of 1 leaves 1.
        assertEquals(1L, scores.query(new Document("name", "odd"), 1, 5).total);
        assertEquals(APIStatus.NOT_FOUND, scores.query(score("none", null), 0, 0, false).status);
        assertEquals(3.0, scores.queryOne("score", 3.0).getFirst().score);
        assertEquals(APIStatus.NOT_FOUND, scores.queryOne(score("none", null)).status);
        assertEquals(2L, scores.count(score("odd", null)));
        assertEquals(4L, scores.count(new Document()));
        // Sorting by score descending with limit 1 gives 3.0, while total counts all 4 records.
        APIResponse<Score> sorted = scores.queryMongoDB(new Document(), 0, 1, new BasicDBObject("score", -1));
        assertEquals(4L, sorted.total);
        assertEquals(3.0, sorted.getFirst().score);
    }

    @Test
    void increMaxAndMinAnswerTheStoredValue() {
        MongoModel<Score> scores = model("numbers");
        Score s = score("n", 5.0);
        s.best = 7L;
        String key = scores.create(s).getFirst()._id;

        // hits starts absent: the default step of 1 makes it 1, and a step of 3 makes it 4. Each
        // call answers with the stored value after the change.
        assertEquals(1L, scores.incre(key, "hits").getFirst().hits);
        assertEquals(4L, scores.incre(key, "hits", 3L).getFirst().hits);
        assertEquals(5.5, scores.incre(key, "score", 0.5).getFirst().score);
        // max writes only a larger value: 3.0 leaves 5.5 in place, 9.0 replaces it, and the Long
        // field best works the same way (7 to 9).
        assertEquals(5.5, scores.max(key, "score", 3.0).getFirst().score);
        assertEquals(9.0, scores.max(key, "score", 9.0).getFirst().score);
        assertEquals(9L, scores.max(key, "best", 9L).getFirst().best);

        // min writes only a smaller value: 2.0 replaces 9.0, 4.0 leaves 2.0, and the get calls
        // confirm the stored values.
        assertEquals(2.0, scores.min(key, "score", 2.0).getFirst().score);
        assertEquals(2.0, scores.get(key).getFirst().score);
        assertEquals(2.0, scores.min(key, "score", 4.0).getFirst().score);
        assertEquals(3L, scores.min(key, "best", 3L).getFirst().best);
        assertEquals(3L, scores.get(key).getFirst().best);
    }

    @Test
    void datesAndRawMapsSurviveTheRoundTrip() {
        MongoModel<Score> scores = model("roundtrip");
        Score s = score("r", 1.0);
        // The millisecond part of the time (123) must survive storage, and the Map values must
        // come back as Long 5 and Double 1.5.
        s.created_time = new Date(1700000000123L);
        s.extra = new HashMap<>(Map.of("n", 5L, "f", 1.5));
        Score stored = scores.get(scores.create(s).getFirst()._id).getFirst();

        assertEquals(s.created_time, stored.created_time);
        assertEquals(5L, stored.extra.get("n"));
        assertEquals(1.5, stored.extra.get("f"));
    }
}
