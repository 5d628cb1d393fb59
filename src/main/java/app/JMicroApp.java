/*
 * Builds and starts a service from a chain of fluent option calls. Each setup call creates an
 * inner options object, appends it to the shared config list and returns it so its settings can be
 * chained, and done() returns the owning app to continue the chain. launch then walks the list in
 * insertion order, one logged phase per entry: it connects to MongoDB, starts an API server, or
 * schedules a background task, depending on the entry's type. Options are read only at launch, so
 * every setting must be made before launch is called.
 */
package app;

import com.mongodb.client.MongoDatabase;
import com.mongodb.inst.DBInitHandler;
import com.mongodb.inst.MongoInstance;

import common.api.APIActionHandler;
import common.api.APIContainer;
import common.api.APIFactory;
import common.api.APIProtocol;
import common.api.APIRespActionHandler;
import common.api.APIResponse;
import common.api.APIServer;
import common.api.AutobuildHelper;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JMicroApp extends JInstance{
    /**
     * Connection settings for one database; it keeps the localhost default port until init
     * overrides them.
     */
    public class MongoDBOptions extends JConfig{
        String host = "127.0.0.1";
        int port = 27017;
        String dbName;
        
        String username;
        String password;
        String dbAuth;
        
        DBInitHandler handler;
        DBInitHandler coreHandler;
        
        /**
         * The name given to setupMongoDBClient becomes the config name shown in launch logs; the
         * database name itself is set only by init.
         */
        private MongoDBOptions(String _name) {
            this.type = JConfigType.MONGODB_CONNECTION;
            this.name = _name;
        }
        
        public MongoDBOptions init(String _host, int _port, String _dbName) {
            this.host = _host;
            this.port = _port;
            this.dbName = _dbName;
            
            return this;
        }
        
        /**
         * launch uses these credentials only when all three are non-null, otherwise it connects
         * without authentication.
         */
        public MongoDBOptions auth(String _username, String _password, String _dbAuth) {
            this.username = _username;
            this.password = _password;
            this.dbAuth = _dbAuth;
            
            return this;
        }
        
        /**
         * Wraps the caller's handler so a successful connection first logs its address; host, port
         * and dbName are read when the callback fires, so calling init after handler still logs
         * the final values. Errors pass through unchanged.
         */
        public MongoDBOptions handler(final DBInitHandler _handler) {
            this.handler = new DBInitHandler() {
    
                @Override
                public void onInitSuccess(MongoDatabase database) {
                    System.out.println("[DB - " + host + ":" + port + "/" + dbName + "] " + new Date() + " => Connected! ");
                    
                    _handler.onInitSuccess(database);
                }
    
                @Override
                public void onInitError(APIResponse resp) {
                    _handler.onInitError(resp);
                }
                
            };
            return this;
        }
        
        public JMicroApp done() {
            return JMicroApp.this;
        }
    }
    
    public class APIServerOptions extends JConfig{
        String host;
        int port;
        public APIProtocol protocol;
        APIContainer container;
        
        APIActionHandler defaultHandler;
        APIActionHandler beforeRequestHandler;
        APIRespActionHandler afterRequestHandler;
        
        private APIServerOptions(String _name) {
            this.type = JConfigType.APISERVER;
            this.name = _name;
        }
        /**
         * A port of 0 makes launch ask the server for a random port instead of a fixed one.
         */
        public APIServerOptions init(String _host, int _port, APIProtocol _protocol) {
            this.host = _host;
            this.port = _port;
            this.protocol = _protocol;
            
            return this;
        }
    
        /**
         * The routing handler runs right away, not at launch, and each call builds a new
         * container, so a second call drops the routes from the first.
         */
        public APIServerOptions route(RoutingInitHandler handler) {
            this.container = new APIContainer();
            
            handler.initRouting(container);
            
            return this;
        }
    
        public APIServerOptions beforeRequest(APIActionHandler actionHandler) {
            this.beforeRequestHandler = actionHandler;
            
            return this;
        }
        public APIServerOptions afterRequest(APIRespActionHandler actionHandler) {
            this.afterRequestHandler = actionHandler;
        
            return this;
        }
        /**
         * launch installs this only when set, unlike the before and after handlers, which are
         * passed on even when null.
         */
        public APIServerOptions defaultHandler(APIActionHandler actionHandler) {
            this.defaultHandler = actionHandler;
    
            return this;
        }
        public JMicroApp done() {
            return JMicroApp.this;
        }
    }
    
    public class WorkerOptions extends JConfig{
        long waitTime;
        TimeUnit waitTimeUnit;
        long waitToLoop;
        TimeUnit waitToLoopTimeUnit;
        Runnable runnable;
        
        private WorkerOptions(String _name) {
            this.type = JConfigType.WORKER;
            this.name = _name;
        }
        
        public WorkerOptions setTask(Runnable run) {
            this.runnable = run;
            
            return this;
        }
        
        /**
         * Overloads Object.wait with a TimeUnit parameter; it only stores the initial delay and
         * never blocks.
         */
        public WorkerOptions wait(long _delay, TimeUnit _waitTimeUnit) {
            this.waitTime = _delay;
            this.waitTimeUnit = _waitTimeUnit;
            
            return this;
        }
        
        /**
         * A period above zero makes launch run the task repeatedly; the period keeps its own unit,
         * separate from the delay's.
         */
        public WorkerOptions repeat(long _waitToLoop, TimeUnit _waitTimeUnit) {
            this.waitToLoop = _waitToLoop;
            this.waitToLoopTimeUnit = _waitTimeUnit;
            
            return this;
        }
        
        public JMicroApp done() {
            return JMicroApp.this;
        }
    }
    
    /**
     * Passing the factory shares its config list, service name and environment with this app.
     */
    public JMicroApp(JInstance ins) {
        super(ins);
    }
    
    
    /**
     * Each setup call appends to configs, so call order decides launch order.
     */
    public APIServerOptions setupAPIServer(String serverName) {
        APIServerOptions options = new APIServerOptions(serverName);
        this.configs.add(options);
        
        return options;
    }
    
    public MongoDBOptions setupMongoDBClient(String dbName) {
        MongoDBOptions options = new MongoDBOptions(dbName);
        this.configs.add(options);
        
        return options;
    }
    
    public WorkerOptions setupWorker(String taskName) {
        WorkerOptions options = new WorkerOptions(taskName);
        this.configs.add(options);
        
        return options;
    }
    
    public void launch() throws IOException {
        System.out.println("[JMicroApp - " + this.serviceName + "] " + new Date() + " => Begin to launch app: ");
        
        // Counts phases for the log only; each config is one phase.
        int phase = 1;
        
        for(JConfig config : configs) {
            System.out.println("[JMicroApp - " + this.serviceName + "] Phase " + phase + " => Setup " + config.type + " " + config.name);
            
            switch (config.type) {
                case MONGODB_CONNECTION: {
                    MongoDBOptions opt = (MongoDBOptions) config;
    
                    System.out.println("   Host=" + opt.host + " Port=" + opt.port + " DBName=" + opt.dbName);
                    
                    MongoInstance inst;
                    if (opt.username != null && opt.password != null && opt.dbAuth != null) {
                        inst = new MongoInstance(opt.host, opt.port, opt.dbName, opt.handler, opt.username, opt.password, opt.dbAuth);
                    } else {
                        inst = new MongoInstance(opt.host, opt.port, opt.dbName, opt.handler);
                    }
                    // launch moves to the next config only after this call returns, so a database
                    // set up earlier is handled before later servers or workers start.
                    inst.connectSynchonously();
                    
                    break;
                }
                case APISERVER: {
                    APIServerOptions opt = (APIServerOptions) config;
                    
                    System.out.println("   Host=" + opt.host + " Port=" + opt.port + " Protocol=" + opt.protocol);
                    
                    APIServer server = APIFactory.createAPIServer(opt.protocol, opt.name);
                    
                    server.setContainer(opt.container);
                    server.setBeforeRequest(opt.beforeRequestHandler);
                    server.setAfterRequest(opt.afterRequestHandler);
                    
                    // Keeps the server's own default handler unless one was configured.
                    if (null != opt.defaultHandler) server.setDefaultHandler(opt.defaultHandler);
                    
                    int startedPort = 0;
                    
                    server.setConfiguration(opt.host, opt.port);
                    
                    // With port 0 the server picks a port and returns it, so the log shows the
                    // real port; with port 8080 it starts there and logs 8080.
                    if (opt.port != 0) {
                        server.start();
                        startedPort = opt.port;
                    } else {
                        startedPort = server.startRandomPort();
                    }
                    System.out.println("   Started on port " + startedPort);
                    break;
                }
                case WORKER: {
                    WorkerOptions opt = (WorkerOptions) config;
    
                    System.out.println("   Delay=" + opt.waitTime + " Period=" + opt.waitToLoop + " TimeUnit=" + opt.waitTimeUnit);
                    
                    // Recurring case. For example, wait(5, SECONDS).repeat(1, MINUTES) gives a
                    // first run after 5e9 ns, then one run every 6e10 ns.
                    if (opt.waitToLoop > 0 && opt.waitTimeUnit != null) {
                        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                        // Each worker gets its own one-thread scheduler; at fixed rate a slow run
                        // delays the next rather than overlapping it, and a run that throws stops
                        // the later ones.
                        scheduler.scheduleAtFixedRate(opt.runnable, opt.waitTimeUnit.toNanos(opt.waitTime), opt.waitToLoopTimeUnit.toNanos(opt.waitToLoop), TimeUnit.NANOSECONDS);
                    } else {
                        Thread t;
                        // One-shot case: the task runs once, on its own thread, either after the
                        // delay or at once.
                        if (opt.waitTime > 0) {
                            t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The delay is cut down to whole milliseconds: 2 SECONDS
                                        // becomes 2000, while 500 MICROSECONDS becomes 0.
                                        Thread.sleep(TimeUnit.MILLISECONDS.convert(opt.waitTime, opt.waitTimeUnit));
                                    } catch (Exception ex) {
                                        // If the sleep is interrupted, the task is skipped, not
                                        // run early.
                                        return;
                                    }
    
                                    opt.runnable.run();
                                }
                            });
                        } else {
                            t = new Thread(opt.runnable);
                        }
                        t.start();
                    }
                    break;
                }
            }
            
            phase++;
        }
    
        // Reached only after every phase returned without throwing.
        AutobuildHelper.commitStarted();
        
        System.out.println("[JMicroApp - " + this.serviceName + "] Launched!");
    }
    
    
    
    
}
