/*
 * Tests MongoPartitionedModel, which spreads Event records over one collection per month named
 * "event_yyyy_MM" by each event's date. It records each partition collection in "partition_master"
 * under model_name "Event". The Events subclass supplies a plain MongoModel for every partition
 * through initCollection. The tests cover create, get, update and delete by key, date-range and
 * example queries, and concurrent creates across all twelve months.
 */
package com.mongodb.model.partition;

import com.mongodb.client.MongoDatabase;
import com.mongodb.model.MongoModel;

import common.api.APIResponse;
import common.api.APIStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import testing.TestSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MongoPartitionedModelTest {

    /**
     * PartitionedModel supplies the date field that decides which month's collection an event goes
     * to.
     */
    public static class Event extends PartitionedModel {
        public String title;
    }

    static class Events extends MongoPartitionedModel<Event> {
        Events() {
            super(Event.class);
        }

        /**
         * Called with a partition's collection name; returns a model that is already initialised
         * for that collection.
         */
        @Override
        protected MongoModel<Event> initCollection(String colName, MongoDatabase db) {
            MongoModel<Event> model = new MongoModel<Event>(Event.class) {
                @Override
                public void initDB(MongoDatabase db) {
                    initCollection(db, colName);
                }
            };
            model.initDB(db);
            return model;
        }
    }

    static Event event(String title, int month, int day) {
        Event e = new Event();
        e.title = title;
        // GregorianCalendar months count from zero, so month 0 is January and lands in
        // event_2026_01.
        e.date = new GregorianCalendar(2026, month, day).getTime();
        return e;
    }

    @Test
    void recordsGoToTheirMonthsCollectionAndAreFoundByKey() {
        MongoDatabase db = TestSupport.mongoDatabase("events");
        Events events = new Events();
        events.setDatabase(db, PartitionType.MONTH);

        APIResponse<Event> jan = events.create(event("jan", 0, 15));
        assertEquals(APIStatus.OK, jan.status, jan.message);
        String janKey = jan.getFirst()._id;
        String febKey = ((Event) events.create(event("feb", 1, 10)).getFirst())._id;
        events.create(event("feb2", 1, 20));

        // The January event fills the 2026_01 collection, and both February events fill 2026_02.
        assertEquals(1L, db.getCollection("event_2026_01").countDocuments());
        assertEquals(2L, db.getCollection("event_2026_02").countDocuments());
        List<String> partitions = new ArrayList<>();
        // Each month is registered once, in the order its first record was created.
        db.getCollection("partition_master").find(new Document("model_name", "Event")).map(d -> d.getString("collection_name")).into(partitions);
        assertEquals(List.of("event_2026_01", "event_2026_02"), partitions);

        // Lookup by key alone finds the record without being told its month.
        assertEquals("feb", ((Event) events.get(febKey).getFirst()).title);
        Event change = new Event();
        change.title = "january";
        assertEquals(APIStatus.OK, events.update(janKey, change).status);
        assertEquals("january", ((Event) events.get(janKey).getFirst()).title);

        // The range from 1 to 15 February takes "feb" on the 10th and leaves "feb2" on the 20th,
        // so total is 1.
        APIResponse<Event> between = events.query(new GregorianCalendar(2026, 1, 1).getTime(), new GregorianCalendar(2026, 1, 15).getTime(), 0, 0, false);
        assertEquals(1L, between.total);
        assertEquals("feb", between.getFirst().title);
        // A null example gives 2, not 3 (one January and two February records remain), so it
        // matches only February's two records.
        assertEquals(2L, events.query(null, 0, 0, false).total);
        Event inJanuary = new Event();
        inJanuary.date = new GregorianCalendar(2026, 0, 15).getTime();
        // An example whose date is in January sends the query to January's collection, which holds
        // the renamed record.
        assertEquals("january", ((Event) events.query(inJanuary, 0, 0, false).getFirst()).title);

        assertEquals(APIStatus.OK, events.delete(febKey).status);
        assertEquals(APIStatus.NOT_FOUND, events.get(febKey).status);
        // The key alone resolves to the model of its partition.
        assertTrue(events.getModelByKey(janKey) != null);
    }

    @Test
    void concurrentCreatesRecordOneRowPerPartitionAndStayFoundByKey() throws Exception {
        MongoDatabase db = TestSupport.mongoDatabase("busy");
        Events events = new Events();
        events.setDatabase(db, PartitionType.MONTH);
        ExecutorService pool = Executors.newFixedThreadPool(8);
        CountDownLatch start = new CountDownLatch(1);
        List<Future<List<String>>> created = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            created.add(pool.submit(() -> {
                start.await();
                List<String> keys = new ArrayList<>();
                for (int month = 0; month < 12; month++) {
                    APIResponse<Event> result = events.create(event("e", month, 5));
                    // A failed assertion inside a task ends that task, and it resurfaces as an
                    // exception from keys.get() below.
                    assertEquals(APIStatus.OK, result.status, result.message);
                    keys.add(result.getFirst()._id);
                }
                return keys;
            }));
        }
        start.countDown();
        for (Future<List<String>> keys : created) {
            for (String key : keys.get()) {
                assertEquals(APIStatus.OK, events.get(key).status, key);
            }
        }
        pool.shutdown();
        assertEquals(12L, db.getCollection("partition_master").countDocuments(new Document("model_name", "Event")));
    }
}
