/*
 * Wires one service together: a MongoDB client whose successful init binds ITEMS to its
 * collections and sets up the REST client's log database, an HTTP server that exposes ITEMS at
 * /api/item through a generated blueprint keyed by id, and a worker that prints the stored count.
 * Every host, port and database name goes through setting(), so the service still starts with
 * local defaults, and launch() at the end starts what was set up.
 */
import app.JMicroApp;
import app.JMicroAppFactory;
import com.mongodb.api.APIModel;
import com.mongodb.api.MongoAPIBlueprintFactory;
import com.mongodb.client.MongoDatabase;
import com.mongodb.inst.DBInitHandler;
import com.mongodb.model.MongoCounter;
import com.mongodb.model.MongoModel;
import com.mongodb.utils.RESTClient;
import common.api.APIProtocol;
import common.api.APIResponse;
import common.utils.config.SConfig;

import java.util.concurrent.TimeUnit;

/**
 * Example service: items stored in MongoDB and served over REST at /api/item, with a worker that
 * prints how many are stored. Settings come from conf/<appenv>.ini (dev by default).
 */
public class ExampleService {

    public static class Item extends APIModel<String> {
        public String title;
    }

    /**
     * Shared by the blueprint and the worker; it has no collection until onInitSuccess calls
     * initDB, which binds the item collection and a counter kept in the counter collection.
     */
    static final MongoModel<Item> ITEMS = new MongoModel<Item>(Item.class) {
        @Override
        public void initDB(MongoDatabase db) {
            initCollection(db, "item");
            setCounter(new MongoCounter(db.getCollection("counter")));
        }
    };

    /**
     * A setting from the loaded INI file, or the fallback when the file or the key is missing.
     */
    static String setting(String section, String key, String fallback) {
        String value = SConfig.get(section, key);
        return value == null ? fallback : value;
    }

    public static void main(String[] args) throws Exception {
        JMicroApp app = JMicroAppFactory.create().initService("example");

        // With no [mongodb] port key, setting yields "27017" and parseInt gives 27017; a value
        // that is not a number makes parseInt throw, and main ends before launch.
        app.setupMongoDBClient("main")
            .init(setting("mongodb", "host", "127.0.0.1"), Integer.parseInt(setting("mongodb", "port", "27017")), setting("mongodb", "database", "example"))
            .handler(new DBInitHandler() {
                @Override
                public void onInitSuccess(MongoDatabase db) {
                    ITEMS.initDB(db);
                    RESTClient.initLogDatabase(db);
                }

                @Override
                public void onInitError(APIResponse resp) {
                    System.out.println("[example] " + resp.status + " " + resp.message);
                }
            });

        app.setupAPIServer("api")
            .init(setting("api", "host", "127.0.0.1"), Integer.parseInt(setting("api", "port", "8080")), APIProtocol.HTTP)
            .route(c -> c.addBlueprint(MongoAPIBlueprintFactory.createBlueprint("/api/item", Item.class, ITEMS, "id")));

        // The first run comes one second after launch, then one every five seconds.
        app.setupWorker("count")
            .setTask(() -> System.out.println("[example] items stored: " + ITEMS.count((Item) null)))
            .wait(1, TimeUnit.SECONDS)
            .repeat(5, TimeUnit.SECONDS);

        app.launch();
    }
}
