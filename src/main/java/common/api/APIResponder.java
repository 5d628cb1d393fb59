/*
 * Sends one request's answer. respond() turns an APIResponse into UTF-8 JSON, with Dates written
 * as UTC text by GsonUTCDateAdapter, and writes it with the status's code. APIServer builds one of
 * these per request and reads responded to tell whether a handler has already answered.
 */
package common.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import common.utils.GsonUTCDateAdapter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Answers one request: the response goes out as JSON with its status' HTTP code, then the
 * after-request handler sees it. Only the first response of a request is sent.
 */
public class APIResponder {
    private static final Logger LOGGER = Logger.getLogger(APIResponder.class);
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, GsonUTCDateAdapter.getInstance()).create();

    private final HttpExchange exchange;
    private final APIRespActionHandler afterRequest;
    private final APIRequest request;
    boolean responded = false;

    APIResponder(HttpExchange _exchange, APIRequest _request, APIRespActionHandler _afterRequest) {
        this.exchange = _exchange;
        this.request = _request;
        this.afterRequest = _afterRequest;
    }

    /**
     * Synchronized together with the flag, so when two calls come in, even from different threads,
     * only the first writes.
     */
    public synchronized void respond(APIResponse response) {
        if (responded) {
            return;
        }
        // Set before writing, so a failed write still counts as the answer and the after-request
        // handler still runs.
        responded = true;
        byte[] body = GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The body is never empty, since Gson writes at least "{}", so the length is never 0,
            // which the JDK server would take as a chunked body.
            exchange.sendResponseHeaders(response.status.value, body.length);
            os.write(body);
        } catch (IOException ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
        if (afterRequest != null) {
            afterRequest.handle(request, response);
        }
    }
}
