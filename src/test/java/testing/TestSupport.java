package testing;

import app.JMicroApp;

import com.mongodb.client.MongoDatabase;
import com.mongodb.inst.DBInitHandler;
import com.mongodb.inst.MongoInstance;

import common.api.APIResponse;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What several tests start: an in-process MongoDB wire-protocol server, a launch that reports the
 * ports its API servers bound, and plain HTTP calls.
 */
public class TestSupport {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * An in-memory MongoDB server on a free loopback port; it lives as long as the test JVM.
     */
    public static InetSocketAddress startMongo() {
        return new MongoServer(new MemoryBackend()).bind();
    }

    /**
     * A handler that hands the connected database on and ignores connection errors.
     */
    public static DBInitHandler onConnect(Consumer<MongoDatabase> consumer) {
        return new DBInitHandler() {
            @Override
            public void onInitSuccess(MongoDatabase db) {
                consumer.accept(db);
            }

            @Override
            public void onInitError(APIResponse resp) {
            }
        };
    }

    /**
     * A database of a new in-memory server, connected through MongoInstance.
     */
    public static MongoDatabase mongoDatabase(String name) {
        InetSocketAddress mongo = startMongo();
        List<MongoDatabase> connected = new ArrayList<>();
        new MongoInstance(mongo.getHostString(), mongo.getPort(), name, onConnect(connected::add)).connectSynchonously();
        return connected.get(0);
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Launches the app and returns the ports it printed for its API servers, in launch order.
     */
    public static List<Integer> launch(JMicroApp app) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            app.launch();
        } finally {
            System.setOut(out);
            out.print(printed);
        }
        List<Integer> ports = new ArrayList<>();
        Matcher m = Pattern.compile("Started on port (\\d+)").matcher(printed.toString());
        while (m.find()) {
            ports.add(Integer.parseInt(m.group(1)));
        }
        return ports;
    }

    public static HttpResponse<String> call(String method, String url, String body) throws Exception {
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body);
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).method(method, publisher).build(), HttpResponse.BodyHandlers.ofString());
    }
}
