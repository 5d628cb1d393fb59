/*
 * Routes every HTTP request through a single "/" context. handle() gathers the query parameters
 * and body into an APIRequest and gives the before-request handler the first chance to answer. It
 * then walks blueprints and their resources in insertion order, taking the first resource that has
 * a handler for the HTTP method and whose joined path pattern matches. The setters set state that
 * handle() reads on each request, so they belong before start() or startRandomPort().
 */
package common.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import common.api.annotation.APIMethod;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Serves a container's blueprints over HTTP with the JDK's own server. Each request passes the
 * before-request handler, then goes to the first resource, in the order added, whose path and
 * method match; else to the default handler, else it is answered NOT_FOUND.
 */
public class APIServer {
    private static final Logger LOGGER = Logger.getLogger(APIServer.class);

    private final String name;
    private APIContainer container;
    private APIActionHandler beforeRequest;
    private APIRespActionHandler afterRequest;
    private APIActionHandler defaultHandler;
    private String host;
    private int port;
    private HttpServer server;

    APIServer(String _name) {
        this.name = _name;
    }

    public void setContainer(APIContainer _container) {
        this.container = _container;
    }

    public void setBeforeRequest(APIActionHandler handler) {
        this.beforeRequest = handler;
    }

    public void setAfterRequest(APIRespActionHandler handler) {
        this.afterRequest = handler;
    }

    public void setDefaultHandler(APIActionHandler handler) {
        this.defaultHandler = handler;
    }

    public void setConfiguration(String _host, int _port) {
        this.host = _host;
        this.port = _port;
    }

    public void start() throws IOException {
        bind(port);
    }

    /**
     * Binds a free port on the configured host and returns it.
     */
    public int startRandomPort() throws IOException {
        // Port 0 asks the system for any free port; the port actually bound is read back from the
        // server address.
        bind(0);
        return server.getAddress().getPort();
    }

    private void bind(int _port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, _port), 0);
        server.createContext("/", this::handle);
        // A cached pool lets requests run at the same time on separate threads, and
        // APIResponder.respond() is synchronized for that.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        LOGGER.info("API server " + name + " listens on " + server.getAddress());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        // For the raw query "a=1&b&c=x%20y" the map gets a="1", b="" and c="x y"; a repeated name
        // keeps its last value.
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // A parameter without "=" is present with an empty value.
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        // The whole body is read before routing; an empty body becomes null content, so
        // APISingleModel answers a PUT without one with INVALID.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        APIRequest request = new APIRequest(params, body.isEmpty() ? null : body);
        APIResponder responder = new APIResponder(exchange, request, afterRequest);
        try {
            if (beforeRequest != null) {
                beforeRequest.handle(request, responder);
                // The before-request handler ends the request only by responding; if it returns
                // without an answer, routing goes on.
                if (responder.responded) {
                    return;
                }
            }
            String[] segments = split(exchange.getRequestURI().getPath());
            if (container != null) {
                for (APIBlueprint blueprint : container.blueprints) {
                    for (APIResource resource : blueprint.resources) {
                        // The HTTP method is checked before the path. A resource whose path
                        // matches but that has no handler for the method is passed over, and with
                        // no other match the request ends at the default handler or as NOT_FOUND
                        // (404).
                        Method method = findMethod(resource, exchange.getRequestMethod());
                        if (method != null && match(split(blueprint.basePath + resource.path), segments, params)) {
                            // The handler gets the same request, whose params now also hold the
                            // path variables.
                            method.invoke(resource, request, responder);
                            return;
                        }
                    }
                }
            }
            if (defaultHandler != null) {
                defaultHandler.handle(request, responder);
            } else {
                responder.respond(new APIResponse(APIStatus.NOT_FOUND, "No resource for " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()));
            }
        } catch (Exception ex) {
            // Exceptions thrown inside an invoked handler arrive wrapped in
            // InvocationTargetException, so the cause is unwrapped for the log and the message. If
            // the handler had already answered, the responder drops this ERROR response.
            Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            LOGGER.error(cause.getMessage(), cause);
            responder.respond(new APIResponse(APIStatus.ERROR, "Internal error: " + cause.getMessage()));
        }
    }

    private static Method findMethod(APIResource resource, String httpMethod) {
        for (Method method : resource.getClass().getMethods()) {
            APIMethod annotation = method.getAnnotation(APIMethod.class);
            if (annotation != null && annotation.name().equals(httpMethod)) {
                return method;
            }
        }
        return null;
    }

    /**
     * On a match, each {name} segment of the pattern is put into params under its name.
     */
    private static boolean match(String[] pattern, String[] segments, Map<String, String> params) {
        if (pattern.length != segments.length) {
            return false;
        }
        // Variables are gathered on their own and copied into params only on a full match, so a
        // pattern that fails halfway leaves params untouched. A path variable replaces a query
        // parameter of the same name.
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith("{") && pattern[i].endsWith("}")) {
                vars.put(pattern[i].substring(1, pattern[i].length() - 1), segments[i]);
            } else if (!pattern[i].equals(segments[i])) {
                return false;
            }
        }
        params.putAll(vars);
        return true;
    }

    private static String[] split(String path) {
        // Empty segments are dropped, so "/api/item/42/" and "api//item/42" both give [api, item,
        // 42], and "/" gives no segments.
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
