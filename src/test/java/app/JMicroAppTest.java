/*
 * Tests the app's launch and the MongoDB client's recovery against in-memory MongoDB servers. The
 * first test sets up two DB clients, one reachable and one on a closed port, plus three workers.
 * After launch it checks the order of their events, the timing of the workers, and the status and
 * pid files. The second test stops the server under a connected MongoInstance and waits for it to
 * hand on a database from a new server on the same address.
 */
package app;

import com.mongodb.client.MongoDatabase;
import com.mongodb.inst.DBInitHandler;
import com.mongodb.inst.MongoInstance;

import common.api.APIResponse;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import testing.TestSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JMicroAppTest {

    @Test
    void launchSetsUpEveryConfigInOrderThenMarksTheAppStarted() throws Exception {
        // Cleared first so that the later read proves this launch wrote the file.
        Files.deleteIfExists(Paths.get("app.status"));
        InetSocketAddress mongo = TestSupport.startMongo();
        int closedPort = TestSupport.freePort();
        // Callbacks and workers add to this list from other threads, so a concurrent list is used.
        List<String> events = new CopyOnWriteArrayList<>();
        DBInitHandler handler = new DBInitHandler() {
            @Override
            public void onInitSuccess(MongoDatabase db) {
                events.add("db " + db.getName());
            }

            @Override
            public void onInitError(APIResponse resp) {
                events.add(resp.status + " " + resp.message);
            }
        };
        CountDownLatch repeats = new CountDownLatch(3);
        CountDownLatch delayed = new CountDownLatch(1);

        JMicroApp app = JMicroAppFactory.create().initService("test");
        app.setupMongoDBClient("main").init(mongo.getHostString(), mongo.getPort(), "appdb").handler(handler);
        app.setupMongoDBClient("down").init("127.0.0.1", closedPort, "none").handler(handler);
        app.setupWorker("once").setTask(() -> events.add("worker"));
        // The period's unit is smaller than the delay's: it must repeat every 100 ms.
        app.setupWorker("repeat").setTask(repeats::countDown).wait(0, TimeUnit.SECONDS).repeat(100, TimeUnit.MILLISECONDS);
        // The delay is finer than the period: the first run comes after 900 ms, not at once.
        app.setupWorker("delayed").setTask(delayed::countDown).wait(900, TimeUnit.MILLISECONDS).repeat(1, TimeUnit.SECONDS);
        app.launch();

        assertTrue(repeats.await(3, TimeUnit.SECONDS));
        // Three repeats take about 200 ms from the start, well before the 900 ms delay ends, so
        // the delayed worker must not have run yet.
        assertEquals(1, delayed.getCount());
        assertTrue(delayed.await(3, TimeUnit.SECONDS));
        assertEquals(List.of("db appdb", "ERROR Cannot connect to 127.0.0.1:" + closedPort, "worker"), events);
        assertEquals("started", Files.readString(Paths.get("app.status")));
        assertEquals(String.valueOf(ProcessHandle.current().pid()), Files.readString(Paths.get("app.pid")));
        // A second create() in the same JVM is expected to throw.
        assertThrows(Exception.class, JMicroAppFactory::create);
    }

    @Test
    void aRecoveredConnectionHandsOnANewDatabaseAndClosesTheOldClient() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        List<MongoDatabase> connected = new CopyOnWriteArrayList<>();
        new MongoInstance(address.getHostString(), address.getPort(), "appdb", TestSupport.onConnect(connected::add)).connectSynchonously();
        // Waits until the client has connected to this first server.
        connected.get(0).listCollectionNames().first();
        server.shutdownNow();
        new MongoServer(new MemoryBackend()).bind(address.getHostString(), address.getPort());

        // The next heartbeat, within about ten seconds, fails on the old socket; the one after it succeeds.
        for (int i = 0; connected.size() < 2 && i < 300; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, connected.size());
        connected.get(1).listCollectionNames().first();
        // The first database must be unusable, because its client has been closed.
        assertThrows(IllegalStateException.class, () -> connected.get(0).listCollectionNames().first());
    }
}
