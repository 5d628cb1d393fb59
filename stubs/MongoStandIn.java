/*
 * Stand-in for a MongoDB server, for running the example service: mongo-java-server's in-memory
 * backend (it speaks the MongoDB wire protocol) on the host and port that conf/dev.ini names.
 * Nothing is kept after it stops.
 */
import common.utils.config.SConfig;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {
    public static void main(String[] args) throws Exception {
        SConfig.init("./conf/dev.ini");
        String host = SConfig.get("mongodb", "host");
        int port = Integer.parseInt(SConfig.get("mongodb", "port"));
        new MongoServer(new MemoryBackend()).bind(host, port);
        System.out.println("MongoDB stand-in listening on " + host + ":" + port);
        Thread.currentThread().join();
    }
}
