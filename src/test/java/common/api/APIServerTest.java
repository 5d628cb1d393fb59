/*
 * Starts one app with two HTTP API servers on port 0, whose bound ports launch returns in setup
 * order. "full" adds a beforeRequest key check, an afterRequest hook that queues each final
 * status, and a default handler; "bare" has only the route. The test checks path and query
 * parameters, short-circuiting, fallback routing and the mapping of statuses to HTTP codes.
 */
package common.api;

import app.JMicroApp;
import app.JMicroAppFactory;

import common.api.annotation.APIMethod;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import testing.TestSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class APIServerTest {

    /**
     * Counts onGet runs, to prove that a request stopped by beforeRequest never reaches the
     * resource.
     */
    static final AtomicInteger CALLS = new AtomicInteger();

    public static class ItemResource extends APIResource {
        ItemResource() {
            super("/items/{id}");
        }

        @APIMethod(name = "GET")
        public void onGet(APIRequest req, APIResponder resp) {
            CALLS.incrementAndGet();
            // The message joins the path id and the decoded query value, for example "7|a b".
            resp.respond(new APIResponse<>(APIStatus.OK, req.getParams("id") + "|" + req.getParams("q")));
        }

        @APIMethod(name = "DELETE")
        public void onDelete(APIRequest req, APIResponder resp) {
            // The exception becomes HTTP 500, and afterRequest sees the status ERROR.
            throw new IllegalStateException("broken");
        }
    }

    @Test
    void routesRequestsThroughTheHandlersWithTheirStatusCodes() throws Exception {
        BlockingQueue<String> after = new LinkedBlockingQueue<>();
        JMicroApp app = JMicroAppFactory.create().initService("api-test");
        app.setupAPIServer("full").init("127.0.0.1", 0, APIProtocol.HTTP)
            .route(c -> c.addBlueprint(new APIBlueprint("/api").addResource(new ItemResource())))
            .beforeRequest((req, resp) -> {
                // Responding here ends the request before routing; INVALID is sent as HTTP 400.
                if (req.getParams("key") == null) resp.respond(new APIResponse<>(APIStatus.INVALID, "key is missing"));
            })
            .afterRequest((req, resp) -> after.add(resp.status.name()))
            .defaultHandler((req, resp) -> resp.respond(new APIResponse<>(APIStatus.OK, "default")));
        app.setupAPIServer("bare").init("127.0.0.1", 0, APIProtocol.HTTP)
            .route(c -> c.addBlueprint(new APIBlueprint("/api").addResource(new ItemResource())));
        List<Integer> ports = TestSupport.launch(app);
        assertEquals(2, ports.size());
        String full = "http://127.0.0.1:" + ports.get(0);
        String bare = "http://127.0.0.1:" + ports.get(1);

        HttpResponse<String> routed = TestSupport.call("GET", full + "/api/items/7?key=k&q=a%20b", null);
        assertEquals(200, routed.statusCode());
        assertTrue(routed.body().contains("\"message\":\"7|a b\""), routed.body());
        assertEquals("OK", after.poll(2, TimeUnit.SECONDS));

        HttpResponse<String> refused = TestSupport.call("GET", full + "/api/items/7", null);
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("key is missing"), refused.body());
        // Still 1: the request refused for its missing key never reached onGet.
        assertEquals(1, CALLS.get());
        assertEquals("INVALID", after.poll(2, TimeUnit.SECONDS));

        HttpResponse<String> unknown = TestSupport.call("GET", full + "/api/other?key=k", null);
        assertEquals(200, unknown.statusCode());
        assertTrue(unknown.body().contains("default"), unknown.body());
        assertEquals("OK", after.poll(2, TimeUnit.SECONDS));
        // A path that matches, with a method the resource does not take, is not routed to it.
        assertTrue(TestSupport.call("POST", full + "/api/items/7?key=k", "{}").body().contains("default"));
        assertEquals("OK", after.poll(2, TimeUnit.SECONDS));

        assertEquals(500, TestSupport.call("DELETE", full + "/api/items/7?key=k", null).statusCode());
        assertEquals("ERROR", after.poll(2, TimeUnit.SECONDS));

        // The bare server has no default handler or key check, so an unknown path gives 404 and a
        // known one answers 200 without a key.
        assertEquals(404, TestSupport.call("GET", bare + "/api/other", null).statusCode());
        assertEquals(200, TestSupport.call("GET", bare + "/api/items/8", null).statusCode());
    }
}
