/*
 * Tests RESTClient and _RESTClient, first against an in-app API server with an echo resource and a
 * failing resource, then against a plain JDK HttpServer. The checks cover the sent methods, query
 * and path encoding, JSON bodies, retries, refused connections, gzip answers and empty bodies.
 * Every call is logged to a collection named after the client's log name plus the current
 * "yyyy_MM", which logEntry reads. In the first test, the clients are built and one call is made
 * before app.launch sets the log database, so late attachment and queued log entries are checked
 * too.
 */
package com.mongodb.utils;

import app.JMicroApp;
import app.JMicroAppFactory;

import com.mongodb.client.MongoDatabase;
import com.sun.net.httpserver.HttpServer;

import common.api.APIBlueprint;
import common.api.APIProtocol;
import common.api.APIRequest;
import common.api.APIResource;
import common.api.APIResponder;
import common.api.APIResponse;
import common.api.APIStatus;
import common.api.annotation.APIMethod;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import testing.TestSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class RESTClientTest {

    /**
     * Filled in by the server to show which method, path id, query q and raw body reached it.
     */
    public static class Echo {
        public String method;
        public String id;
        public String q;
        public String body;
    }

    public static class EchoResource extends APIResource {
        EchoResource(String path) {
            super(path);
        }

        /**
         * Answers OK with the method name as the message and the captured request as the data,
         * which toAPIResponse(Echo.class) reads back.
         */
        void echo(String method, APIRequest req, APIResponder resp) {
            Echo echo = new Echo();
            echo.method = method;
            echo.id = req.getParams("id");
            echo.q = req.getParams("q");
            echo.body = req.getContent();
            resp.respond(new APIResponse<>(APIStatus.OK, method, echo));
        }

        @APIMethod(name = "GET")
        public void onGet(APIRequest req, APIResponder resp) {
            echo("GET", req, resp);
        }

        @APIMethod(name = "POST")
        public void onPost(APIRequest req, APIResponder resp) {
            echo("POST", req, resp);
        }

        @APIMethod(name = "PUT")
        public void onPut(APIRequest req, APIResponder resp) {
            echo("PUT", req, resp);
        }

        @APIMethod(name = "DELETE")
        public void onDelete(APIRequest req, APIResponder resp) {
            echo("DELETE", req, resp);
        }
    }

    /**
     * Counts every attempt that reaches FailingResource, so the number of retries can be checked.
     */
    static final AtomicInteger FAILED_CALLS = new AtomicInteger();

    public static class FailingResource extends APIResource {
        FailingResource() {
            super("/fail");
        }

        @APIMethod(name = "GET")
        public void onGet(APIRequest req, APIResponder resp) {
            FAILED_CALLS.incrementAndGet();
            // An ERROR status is sent as HTTP 500, as failed.code shows below.
            resp.respond(new APIResponse<>(APIStatus.ERROR, "down"));
        }
    }

    static MongoDatabase db;

    static Document logEntry(String collection, Document filter) {
        // The month suffix is computed at lookup time from the current date, to match the
        // collection the call was logged into.
        return db.getCollection(collection + "_" + new SimpleDateFormat("yyyy_MM").format(new Date())).find(filter).first();
    }

    @Test
    void callsAreSentAsTheirMethodsAndLogged() throws Exception {
        InetSocketAddress mongo = TestSupport.startMongo();
        JMicroApp app = JMicroAppFactory.create().initService("rest-test");
        // Runs when the Mongo client connects: it keeps the database for logEntry and hands it to
        // both client classes for logging.
        app.setupMongoDBClient("log").init(mongo.getHostString(), mongo.getPort(), "logs").handler(TestSupport.onConnect(database -> {
            db = database;
            RESTClient.initLogDatabase(database);
            _RESTClient.initLogDatabase(database);
        }));
        // A fixed free port is used, not port 0, because the client URL must be known before the
        // server launches.
        int port = TestSupport.freePort();
        String base = "http://127.0.0.1:" + port + "/svc";
        app.setupAPIServer("api").init("127.0.0.1", port, APIProtocol.HTTP).route(c -> c.addBlueprint(new APIBlueprint("/svc")
            .addResource(new EchoResource("/echo")).addResource(new EchoResource("/echo/{id}")).addResource(new FailingResource())));
        // Built before the log database is set: initLogDatabase attaches it too.
        RESTClient client = new RESTClient(base + "/echo", "calls");
        // Called before the log database is set: its entry waits in the queue until then.
        String closedUrl = "http://127.0.0.1:" + TestSupport.freePort() + "/";
        new _RESTClient(closedUrl, "early").get();
        app.launch();

        // The value "a b&c" is encoded by the client, so the server sees it unchanged and the &
        // does not split it into another parameter.
        RESTResult get = client.makeRequest(HTTPMethod.GET, Map.of("q", "a b&c"), null, null, null);
        assertEquals(200, get.code);
        Echo echo = get.toAPIResponse(Echo.class).getFirst();
        assertEquals(List.of("GET", "a b&c"), List.of(echo.method, echo.q));
        Document logged = logEntry("calls", new Document("_id", get.logId));
        assertEquals(RESTLogEntry.SUCCESS, logged.getString("status"));
        // Exactly one call_log entry exists, because the first attempt succeeded with 200.
        assertEquals(1, logged.getList("call_log", Document.class).size());
        assertEquals(200, logged.getList("call_log", Document.class).get(0).getInteger("resp_code"));
        assertNotNull(logged.get("total_time"));

        // postJSON sends the map as a JSON body, which the echo resource returns as the text
        // {"k":"v"}.
        Echo posted = client.postJSON(Map.of("k", "v")).toAPIResponse(Echo.class).getFirst();
        assertEquals(List.of("POST", "{\"k\":\"v\"}"), List.of(posted.method, posted.body));
        // The first argument is appended as a path segment, so the request matches "/echo/{id}"
        // with id 7.
        Echo put = client.putJSON("7", Map.of("k", "w")).toAPIResponse(Echo.class).getFirst();
        assertEquals(List.of("PUT", "7", "{\"k\":\"w\"}"), List.of(put.method, put.id, put.body));
        assertEquals("PUT", client.put("7", "text").toAPIResponse(Echo.class).getFirst().method);
        Echo deleted = client.delete("7").toAPIResponse(Echo.class).getFirst();
        assertEquals(List.of("DELETE", "7"), List.of(deleted.method, deleted.id));

        RESTClient failing = new RESTClient(base + "/fail", "calls");
        // With 2 retries a failing call is tried 3 times, which the counter and the three call_log
        // entries below confirm.
        failing.setRetry(2, 10);
        RESTResult failed = failing.get();
        assertEquals(3, FAILED_CALLS.get());
        assertEquals(500, failed.code);
        APIResponse<Echo> error = failed.toAPIResponse(Echo.class);
        assertEquals(APIStatus.ERROR, error.status);
        // For an error the raw response body becomes the APIResponse message.
        assertEquals(failed.body, error.message);
        assertEquals(3, logEntry("calls", new Document("_id", failed.logId)).getList("call_log", Document.class).size());

        _RESTClient queuedClient = new _RESTClient(base + "/echo", "queued");
        // _RESTClient writes its log through a queue; its entry is still marked SUCCESS once the
        // call completes.
        RESTResult queued = queuedClient.get("5");
        assertEquals("5", queued.toAPIResponse(Echo.class).getFirst().id);
        assertEquals(RESTLogEntry.SUCCESS, logEntry("queued", new Document("_id", queued.logId)).getString("status"));
        assertEquals(List.of("PUT", "PUT", "DELETE"), Stream.of(queuedClient.put("5", "t"), queuedClient.putJSON("5", Map.of()), queuedClient.delete("5"))
            .map(r -> r.toAPIResponse(Echo.class).getFirst().method).toList());
        Document early = null;
        // The early entry is written asynchronously after the log database is set, so it is polled
        // up to 50 times, 100 ms apart, about 5 seconds in all.
        for (int i = 0; early == null && i < 50; i++) {
            Thread.sleep(100);
            early = logEntry("early", new Document("req_url", closedUrl).append("status", RESTLogEntry.FAILED));
        }
        assertNotNull(early);

        RESTClient closed = new RESTClient(closedUrl, "calls");
        closed.setRetry(2, 10);
        // A refused connection yields code 500 and body "Failed.", and its log entry is FAILED
        // with a retry_count of 2.
        RESTResult refused = closed.get();
        assertEquals(List.of(500, "Failed."), List.of(refused.code, refused.body));
        Document refusedLog = logEntry("calls", new Document("req_url", closedUrl));
        assertEquals(RESTLogEntry.FAILED, refusedLog.getString("status"));
        assertEquals(2, refusedLog.getInteger("retry_count"));
    }

    @Test
    void gzipAnswersAreUnpackedAndAnswersWithoutABodyKeepTheirCode() throws Exception {
        // A plain JDK server sends answers the API server does not: a gzip-encoded body and a 404
        // with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/empty", exchange -> {
            // A length of -1 sends the headers with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            // A length of 0 means chunked transfer, because the compressed size is not known in
            // advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream os = new GZIPOutputStream(exchange.getResponseBody())) {
                os.write("{\"status\":\"OK\",\"message\":\"packed\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        assertEquals("packed", new RESTClient(url, "gz").get().toAPIResponse(Echo.class).message);
        // Both client classes keep the 404 code even though the response has no body.
        assertEquals(404, new RESTClient(url + "empty", "gz").get().code);
        assertEquals(404, new _RESTClient(url + "empty", "gz").get().code);
    }
}
