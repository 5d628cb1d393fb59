package app;

import com.mongodb.client.MongoDatabase;
import com.mongodb.inst.DBInitHandler;

import common.api.APIResponse;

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
        Files.deleteIfExists(Paths.get("app.status"));
        InetSocketAddress mongo = TestSupport.startMongo();
        int closedPort = TestSupport.freePort();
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
        assertEquals(1, delayed.getCount());
        assertTrue(delayed.await(3, TimeUnit.SECONDS));
        assertEquals(List.of("db appdb", "ERROR Cannot connect to 127.0.0.1:" + closedPort, "worker"), events);
        assertEquals("started", Files.readString(Paths.get("app.status")));
        assertEquals(String.valueOf(ProcessHandle.current().pid()), Files.readString(Paths.get("app.pid")));
        assertThrows(Exception.class, JMicroAppFactory::create);
    }
}
