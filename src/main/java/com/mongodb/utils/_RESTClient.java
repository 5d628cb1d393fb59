/*
 * Wraps HttpURLConnection calls to one base URL and records each call made through makeRequest as
 * a log entry in a MongoDB log collection split by month. Each request creates its entry before
 * the first attempt, retries up to maxRetryTime extra times, and updates the entry with status,
 * timings and per-attempt results in a finally block. Log writes go straight to the database once
 * initLogDatabase has supplied it. Until then they are queued as CREATE or UPDATE actions, which
 * the daemon thread started by the constructor replays. A static map ties each collection name to
 * its model, so a database given later reaches every client already built, and log entries and
 * queue actions are drawn from and handed back to object pools.
 */
package com.mongodb.utils;

import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.model.MongoModel;
import com.mongodb.model.partition.MongoPartitionedModel;
import com.mongodb.model.partition.PartitionType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.bson.Document;

public class _RESTClient implements Runnable {
    /**
     * Log store split into partition collections; both places in this class that call setDatabase
     * pass PartitionType.MONTH.
     */
    public static class LogModel extends MongoPartitionedModel<RESTLogEntry> {

        public LogModel(String name) {
            super(RESTLogEntry.class, name);
        }

        /**
         * Builds the model for one partition collection named _name and sets it up in db at once,
         * before returning it.
         */
        @Override
        protected MongoModel<RESTLogEntry> initCollection(final String _name, MongoDatabase db) {
            MongoModel<RESTLogEntry> model = new MongoModel<RESTLogEntry>(RESTLogEntry.class) {

                @Override
                public void initDB(MongoDatabase db) {
                    // Each step swallows its exception, so a create that fails, for example
                    // because the collection already exists, still lets the collection be fetched
                    // and indexed.
                    try {
                        db.createCollection(_name);
                    } catch (Exception e) {
                    }
                    MongoCollection<Document> coll = db.getCollection(_name);
                    setCollection(coll);
                    try {
                        // One index on date and a compound one on status then total_time; a failed
                        // index build leaves the rest of the setup going.
                        coll.createIndex(new BasicDBObject("date", 1));
                    } catch (Exception e) {
                    }
                    try {
                        coll.createIndex(new BasicDBObject("status", 1).append("total_time", 1));
                    } catch (Exception e) {
                    }
                }
            };
            model.initDB(db);
            return model;
        }

    }

    private static final Logger LOGGER = Logger.getLogger(_RESTClient.class);
    /**
     * Receives the JSON of every finished log entry, whether or not the database is ready.
     */
    private static final Logger LOGGER_DB = Logger.getLogger("logdb");
    /**
     * Collection name to model for all clients built so far; a second client with the same name
     * replaces the earlier entry, so only the newest model is reached by initLogDatabase.
     */
    private static final Map<String, LogModel> DB_MAP = new HashMap<>();
    private static MongoDatabase LOG_DB;

    /**
     * Keeps the database for clients built later and gives it, with monthly partitions, to each
     * model already registered; from then on run() can write their queued actions.
     */
    public static void initLogDatabase(MongoDatabase logDatabase) {
        LOG_DB = logDatabase;
        if (!DB_MAP.isEmpty()) {
            Set<Map.Entry<String, LogModel>> entrySet = DB_MAP.entrySet();
            for (Map.Entry<String, LogModel> entry : entrySet) {
                LogModel logMd = entry.getValue();
                logMd.setDatabase(LOG_DB, PartitionType.MONTH);
            }
        }
    }

    protected final String url;
    /**
     * Extra attempts after the first; 0 means a single attempt.
     */
    protected int maxRetryTime = 0;
    /**
     * Milliseconds slept between attempts.
     */
    protected int waitTime = 0;
    /**
     * Connect and read timeout in milliseconds; 0 or below leaves the connection defaults.
     */
    protected int timeout = 2000;
    public final LogModel logModel;
    protected Gson gson;
    protected ResponseHandler respVerifier;
    private Thread dumpThread;
    /**
     * Log writes waiting for the database, filled by makeRequest and drained by the writer thread.
     */
    private Queue<DumpAction> queue;
    /**
     * Reusable queue actions and log entries, taken with get and handed back with free.
     */
    private SObjectPool<DumpAction> dumpPool;
    private SObjectPool<RESTLogEntry> logEntryPool;

    public _RESTClient(final String url, final String collectionName) {
        this.url = url;
        logModel = new LogModel(collectionName);
        gson = new Gson();
        DB_MAP.put(collectionName, logModel);
        // Without LOG_DB the model stays uninitialised, and run() keeps queued actions until
        // initLogDatabase gives it the database.
        if (LOG_DB != null) {
            logModel.setDatabase(LOG_DB, PartitionType.MONTH);
        }
        queue = new ConcurrentLinkedQueue<>();
        dumpThread = new Thread(this);
        // A daemon, so the writer thread does not keep the JVM from exiting.
        dumpThread.setDaemon(true);
        dumpThread.start();
        dumpPool = new SObjectPool<>(new SCreateFunction<DumpAction>() {
            @Override
            public DumpAction create() {
                return new DumpAction();
            }
        }, 200);
        logEntryPool = new SObjectPool<>(new SCreateFunction<RESTLogEntry>() {
            @Override
            public RESTLogEntry create() {
                return new RESTLogEntry();
            }
        }, 100);
    }

    @Override
    public void run() {
        //For log db write thread
        DumpAction act = null;
        // The queue is drained once the log database is ready, then the thread sleeps 200 ms. An
        // interrupt during the sleep ends the thread.
        while (!Thread.currentThread().isInterrupted()) {
            // Nothing is polled until the model's database is ready, so actions queued earlier
            // wait in the queue in arrival order.
            while (logModel.dbInited() && (act = queue.poll()) != null) {
                MongoModel mod;
                try {
                    switch (act.action) {
                        case "CREATE":
                            logModel.create(act.entry);
                            break;
                        case "UPDATE":
                            // UPDATE looks up the model for one month before now and prints its
                            // collection name; the write itself goes to the partition chosen by
                            // the entry's own date.
                            Calendar calendar = Calendar.getInstance();
                            //I assume LogModel only usesMonth Model Package
                            calendar.add(Calendar.MONTH, -1);
                            mod = logModel.getModel(calendar.getTime());
                            if (mod != null) {
                                System.out.println(mod.getCollectionName());
                            }

                            System.out.println("=========" + mod.getCollectionName());
                            // The entry keeps the date its CREATE used, so the update reaches the
                            // partition holding the created record.
                            logModel.getModel(act.entry.date).update(act.entry._id, act.entry);
                            break;
                    }
                    // After a write the entry and the action go back to their pools, with the
                    // action's fields nulled first.
                    act.entry.clean();
                    logEntryPool.free(act.entry);
                    act.entry = null;
                    act.action = null;
                    dumpPool.free(act);
                } catch (Exception e) {
                    // A failing write is logged and its entry and action are not handed back to
                    // the pools; draining goes on with the next action.
                    LOGGER.error(e.getMessage(), e);
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
    //================ RETRY setting ================

    public void setRetry(int maxRetryTime, int waitTime) {
        this.maxRetryTime = maxRetryTime;
        this.waitTime = waitTime;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    //================ JSON tool ================

    public void setGson(Gson _gson) {
        gson = _gson;
    }
    //==================== HTTP CALL METHOD AREA ====================

    private RESTResult readResponse(HttpURLConnection connection) throws IOException {
        RESTResult restResult = new RESTResult(connection.getResponseCode(), gson);
        // Codes below 300 read the normal stream; 300 and above, such as 404, read the error
        // stream.
        InputStream is = restResult.code < 300 ? connection.getInputStream() : connection.getErrorStream();
        // An error answer without a body has no error stream; it reads as an empty body.
        if (is == null) {
            is = InputStream.nullInputStream();
        }

        StringBuilder result = new StringBuilder();

        // check if it is gzip
        String headerField = connection.getHeaderField("Content-Encoding");
        // Only the exact value gzip unwraps the body; any other encoding is read as it arrives.
        if (headerField != null && "gzip".equals(headerField)) {
            try (
                 GZIPInputStream stream = new GZIPInputStream(is);
                 BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
                String inputLine;
                // readLine drops line endings, so a body with lines a and b comes back as ab.
                while ((inputLine = in.readLine()) != null) {
                    result.append(inputLine);
                }
            }
        } else {
            // The reader decodes with the platform default charset.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    result.append(inputLine);
                }
            }
        }
        restResult.body = result.toString();

        restResult.headers = new HashMap<>();
        // Only the first value of each header name is kept; HttpURLConnection lists the status
        // line under a null key, which is skipped.
        Set<Map.Entry<String, List<String>>> entrySet = connection.getHeaderFields().entrySet();
        if (entrySet != null && !entrySet.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : entrySet) {
                String key = entry.getKey();
                if (key != null && !"null".equals(key)) {
                    restResult.headers.put(entry.getKey(), entry.getValue().get(0));
                }
            }
        }
        return restResult;
    }

    /**
     * Shortcuts to makeRequest; none of them passes parameters, and get() and post() use the base
     * URL without a sub path.
     */
    public RESTResult get() {
        return makeRequest(HTTPMethod.GET, null, null, null, null);
    }

    public RESTResult get(String subPath) {
        return makeRequest(HTTPMethod.GET, null, null, null, subPath);
    }

    public RESTResult post(String content) {
        return makeRequest(HTTPMethod.POST, null, null, content, null);
    }

    /**
     * The object is turned into JSON by the current gson, which setGson may have replaced.
     */
    public RESTResult postJSON(Object object) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        return makeRequest(HTTPMethod.POST, null, headers, gson.toJson(object), null);
    }

    public RESTResult put(String subPath, String content) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/plain; charset=utf-8");
        return makeRequest(HTTPMethod.PUT, null, headers, content, subPath);
    }

    public RESTResult putJSON(String subPath, Object object) {
        Map<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json; charset=utf-8");
        return makeRequest(HTTPMethod.PUT, null, headers, gson.toJson(object), subPath);
    }

    public RESTResult delete(String subPath) {
        return makeRequest(HTTPMethod.DELETE, null, null, null, subPath);
    }

    /**
     * Sends one request with retries and returns the last answer, or a RESTResult built with 500
     * and "Failed." when the last attempt threw. The log entry exists before the first attempt and
     * is updated in the finally block, so it is written even after a return inside the loop.
     */
    public RESTResult makeRequest(HTTPMethod method, Map<String, String> param, Map<String, String> headers, String content, String subPath) {
        // subpath
        long t0 = System.currentTimeMillis();
        String urlStr = url;
        if (subPath != null) {
            // A slash is added only when neither side has one, so base a with sub path b gives
            // a/b.
            urlStr = urlStr + ((urlStr.endsWith("/") || subPath.startsWith("/")) ? "" : "/") + subPath;
        }
        // method
        if ((method == HTTPMethod.GET
                || (method == HTTPMethod.POST
                && headers != null
                && ("application/x-www-form-urlencoded".equals(headers.get("Content-Type")))))
                && param != null && !param.isEmpty()) {
            String urlParameters = "";
            Set<Map.Entry<String, String>> entrySet = param.entrySet();
            for (Map.Entry<String, String> ent : entrySet) {
                try {
                    if (!urlParameters.isEmpty()) {
                        urlParameters += "&";
                    }
                    // Keys are used as given and values are UTF-8 form-encoded, a null value
                    // becoming the text null; q mapped to "a b" gives q=a+b.
                    urlParameters += ent.getKey() + "=" + URLEncoder.encode(String.valueOf(ent.getValue()), "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    //ignore
                }
            }
            if (method == HTTPMethod.GET) {
                urlStr = urlStr + "?" + urlParameters;
            } else if (content == null || content.isEmpty()) {
                content = urlParameters;
            }
        }
        RESTLogEntry logEntry = logEntryPool.get();
        logEntry.status = RESTLogEntry.NEW;
        logEntry.reqBody = content;
        logEntry.reqFormData = param;
        logEntry.reqMethod = method;
        logEntry.reqUrl = urlStr;
        logEntry.retryCount = 0;
        logEntry.date = new Date();
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(logEntry.date);
        // Date as a YYYYMMDD number: the 7th of March of year Y gives Y*10000 + 3*100 + 7, the +1
        // turning Calendar's zero-based month 2 into 3.
        logEntry.dateIndex = (long) (cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH));
        // The id is the current milliseconds followed by the text of a random double below
        // 99999999999.
        logEntry._id = System.currentTimeMillis() + "" + (Math.random() * 99999999999L);
        String logId = logEntry._id;
        Date date = logEntry.date;
        // With the database ready the entry is inserted now and the same object serves the rest of
        // the call; otherwise the queue takes that object and a fresh pooled entry replaces it.
        if (logModel.dbInited()) {
            logModel.create(logEntry);
            logEntry.clean();
        } else {
            DumpAction act = dumpPool.get();
            act.action = "CREATE";
            act.entry = logEntry;
            queue.add(act);
            logEntry = logEntryPool.get();
        }
        // _id and date are set on whichever object is now in use, so the final update addresses
        // the created record in the partition of its date.
        logEntry._id = logId;
        logEntry.date = date;

        List<CallResult> callLog = new ArrayList<>();
        try {
            // The counter runs down from maxRetryTime to 0, giving maxRetryTime + 1 attempts; with
            // 2 the attempts run at 2, 1 and 0.
            int canRetryCount = maxRetryTime;
            while (canRetryCount >= 0) {
                try {
                    //DO_REST
                    long startTime = System.currentTimeMillis();
                    HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();

                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    if (timeout > 0) {
                        connection.setConnectTimeout(timeout);
                        connection.setReadTimeout(timeout);
                    }
                    // optional default is GET
                    connection.setRequestMethod(method.name());
                    //add request header
                    connection.setRequestProperty("accept", "*/*");
                    connection.setRequestProperty("User-Agent", "JAVA Client");
                    connection.setRequestProperty("accept-encoding", "gzip");
                    connection.setRequestProperty("origin", "NONE");
                    connection.setRequestProperty("referer", "NONE");
                    // add user's request headers
                    if (headers != null) {
                        Set<Map.Entry<String, String>> entrySet = headers.entrySet();
                        for (Map.Entry<String, String> entry : entrySet) {
                            connection.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                    if (content != null && !content.isEmpty()) {
                        //Send post request
                        String length = Long.toString(content.getBytes(StandardCharsets.UTF_8).length);
                        connection.setRequestProperty("Content-Length", length);
                        connection.setUseCaches(false);
                        try (final OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                            wr.write(content);
                            wr.flush();
                        }
                    }
                    // GATHER RESULT
                    RESTResult response = readResponse(connection);
                    response.logId = logId;

                    // logId is always set above, so each answered attempt adds a CallResult with
                    // its own response time, while totalTime runs from the start of makeRequest.
                    if (logId != null && !logId.isEmpty()) {
                        CallResult cr = new CallResult(response);
                        // Only code 200 counts as success; any other, 201 or 404 alike, marks the
                        // entry FAILED and leads to another attempt while any remain.
                        logEntry.status = response.code == 200 ? RESTLogEntry.SUCCESS : RESTLogEntry.FAILED;
                        cr.responseTime = System.currentTimeMillis() - startTime;
                        logEntry.totalTime = System.currentTimeMillis() - t0;
                        callLog.add(cr);
                        logEntry.callLog = callLog;
                    }
                    // The last attempt returns whatever answer it got, so an answered last attempt
                    // never ends in the 500 result.
                    if (RESTLogEntry.SUCCESS.equals(logEntry.status) || canRetryCount <= 0) {
                        return response;
                    }
                } catch (Exception ex) {
                    LOGGER.error(ex.getMessage(), ex);
                    if (logId != null && !logId.isEmpty()) {
                        // A thrown attempt records its message and at most 15 stack frames, each
                        // followed by " - ".
                        CallResult cr = new CallResult();
                        cr.errorLog = ex.getMessage() + " : ";
                        StackTraceElement[] stackTrace = ex.getStackTrace();
                        if (stackTrace != null && stackTrace.length > 0) {
                            int maxTrace = 15;
                            for (StackTraceElement ele : stackTrace) {
                                if (maxTrace <= 0) {
                                    break;
                                }
                                cr.errorLog = cr.errorLog + ele.toString() + " - ";
                                maxTrace--;
                            }
                        }
                        // WAIT_TO_RETRY while attempts remain, FAILED on the last one.
                        logEntry.status = canRetryCount >= 1 ? RESTLogEntry.WAIT_TO_RETRY : RESTLogEntry.FAILED;
                        callLog.add(cr);
                        logEntry.callLog = callLog;
                    }
                }
                // No wait follows the last attempt; an interrupt during the wait is logged and the
                // loop goes on.
                if (canRetryCount >= 1) {
                    try {
                        Thread.sleep(waitTime); // This is wait for next retry
                    } catch (InterruptedException ex) {
                        LOGGER.error(ex.getMessage(), ex);
                    }
                }
                canRetryCount--;
                // The shared callLog list keeps every attempt. Only the entry's reference is
                // dropped until the next attempt sets it again. retryCount is the number of
                // attempts already made.
                if (canRetryCount >= 0 && logId != null && !logId.isEmpty()) {
                    logEntry.callLog = null;
                    logEntry.retryCount = maxRetryTime - canRetryCount;
                }
            }
            // Reached only when the last attempt threw.
            logEntry.totalTime = System.currentTimeMillis() - t0;
            return new RESTResult(500, "Failed.", gson);
        } finally {
            // The finally block runs on every return: the entry is logged as JSON and then updated
            // in the database, or queued as UPDATE for run() to write and free.
            LOGGER_DB.info(gson.toJson(logEntry));
            if (logModel.dbInited()) {
                logModel.getModel(logEntry.date).update(logEntry._id, logEntry);
                logEntry.clean();
                // Only a directly written entry is freed here; a queued one is freed by run()
                // after its write.
                logEntryPool.free(logEntry);
            } else {
                DumpAction act = dumpPool.get();
                act.action = "UPDATE";
                act.entry = logEntry;
                queue.add(act);
            }
        }
    }
}
