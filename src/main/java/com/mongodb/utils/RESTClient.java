/*
 * Sends HTTP requests to one base URL and records each call in a MongoDB collection partitioned by
 * month. makeRequest builds the URL and body and writes a log entry, then loops over attempts:
 * each opens an HttpURLConnection and sends headers and body, and readResponse turns the answer
 * into a RESTResult whose outcome is appended to the entry as a CallResult. The static DB_MAP
 * holds each client's LogModel by collection name, so initLogDatabase can attach a database
 * whether it runs before or after the clients are built. Until then dbInited() is false and
 * nothing is stored. The finally block writes the entry's last state whichever way makeRequest
 * returns.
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
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.bson.Document;

public class RESTClient {
    /**
     * Partitioned log model; each partition collection is made by initCollection with an index on
     * date and a compound index on status and total_time.
     */
    public static class LogModel extends MongoPartitionedModel<RESTLogEntry> {
        public LogModel(String name) {
            super(RESTLogEntry.class, name);
        }

        @Override
        protected MongoModel<RESTLogEntry> initCollection(final String _name, MongoDatabase db) {
            MongoModel<RESTLogEntry> model = new MongoModel<RESTLogEntry>(RESTLogEntry.class) {
                @Override
                public void initDB(MongoDatabase db) {
                    try {
                        db.createCollection(_name);
                    } catch (Exception ex) {

                    }
                    MongoCollection<Document> coll = db.getCollection(_name);
                    this.setCollection(coll);

                    try {
                        coll.createIndex(new BasicDBObject("date", 1));
                    } catch (Exception ex) {

                    }
                    try {
                        coll.createIndex(new BasicDBObject("status", 1).append("total_time", 1));
                    } catch (Exception ex) {

                    }
                }
            };
            model.initDB(db);
            return model;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(RESTClient.class);
    private static final Logger LOGGER_DB = Logger.getLogger("external");
    /**
     * Registry keyed by collection name; a later client with the same name replaces the earlier
     * model.
     */
    private static final Map<String, LogModel> DB_MAP = new HashMap<>();
    /**
     * Stays null until initLogDatabase runs; the constructor reads it to attach new clients right
     * away.
     */
    private static MongoDatabase LOG_DB = null;

    /**
     * Keeps the database for clients built later and attaches it, with monthly partitions, to
     * every LogModel already registered.
     */
    public static void initLogDatabase(MongoDatabase logDatabase) {
        LOG_DB = logDatabase;
        if (!RESTClient.DB_MAP.isEmpty()) {
            Set<Map.Entry<String, LogModel>> entrySet = RESTClient.DB_MAP.entrySet();
            for (Map.Entry<String, LogModel> entry : entrySet) {
                LogModel logMd = entry.getValue();
                logMd.setDatabase(logDatabase, PartitionType.MONTH);
            }
        }
    }

    protected final String url;
    protected String name;
    /**
     * Extra attempts after the first; 0 means exactly one attempt.
     */
    protected int maxRetryTime = 0;
    /**
     * Pause between attempts in milliseconds, passed to Thread.sleep.
     */
    protected int waitTime = 0;
    /**
     * Connect and read timeout in milliseconds; 0 or less leaves the connection's defaults
     * untouched.
     */
    protected int timeout = 2000;
    public final LogModel logModel;
    protected Gson gson;

    protected ResponseHandler respVerifier;

    /**
     * The collection name also becomes the name written into every log entry of this client.
     */
    public RESTClient(String url, String collectionName) {
        this.url = url;
        this.logModel = new LogModel(collectionName);
        this.gson = new Gson();
        this.name = collectionName;
        RESTClient.DB_MAP.put(collectionName, this.logModel);
        if (RESTClient.LOG_DB != null) {
            this.logModel.setDatabase(RESTClient.LOG_DB, PartitionType.MONTH);
        }
    }

    public void setRetry(int maxRetryTime, int waitTime) {
        this.maxRetryTime = maxRetryTime;
        this.waitTime = waitTime;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setGson(Gson _gson) {
        this.gson = _gson;
    }

    /**
     * Reads the status code, the whole body and the headers into a new RESTResult carrying this
     * client's Gson.
     */
    private RESTResult readResponse(HttpURLConnection connection) throws IOException {
        RESTResult restResult = new RESTResult(connection.getResponseCode(), gson);
        InputStream is = null;
        StringBuilder result = new StringBuilder();

        // A code below 300 reads the normal stream; for example, 404 or 500 reads the error
        // stream.
        if (restResult.code < 300) {
            is = connection.getInputStream();
        } else {
            is = connection.getErrorStream();
        }
        // An error answer without a body has no error stream; it reads as an empty body.
        if (is == null) {
            is = InputStream.nullInputStream();
        }
        // Only a Content-Encoding equal to exactly "gzip" is unzipped; both readers decode with
        // the platform default charset.
        String headerField = connection.getHeaderField("Content-Encoding");
        if (headerField != null && "gzip".equals(headerField)) {
            try (GZIPInputStream stream = new GZIPInputStream(is)) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
                    String inputLine;
                    // Lines are joined without separators, so a body "a\nb" comes back as "ab".
                    while ((inputLine = in.readLine()) != null) {
                        result.append(inputLine);
                    }
                }
            }
        } else {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    result.append(inputLine);
                }
            }
        }

        restResult.body = result.toString();
        restResult.headers = new HashMap<>();
        Set<Map.Entry<String, List<String>>> entrySet = connection.getHeaderFields().entrySet();
        if (entrySet != null && !entrySet.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : entrySet) {
                String key = entry.getKey();
                // the status line is reported under a null key
                if (key != null && !"null".equals(key)) {
                    // Only the first value of a repeated header is kept.
                    restResult.headers.put(entry.getKey(), entry.getValue().get(0));
                }
            }
        }
        return restResult;
    }

    /**
     * These wrappers all reach makeRequest with no params and with logging off.
     */
    public RESTResult get() {
        return this.makeRequest(HTTPMethod.GET, null, null, null, null);
    }

    public RESTResult get(String subPath) {
        return this.makeRequest(HTTPMethod.GET, null, null, null, subPath);
    }

    public RESTResult post(String content) {
        return this.makeRequest(HTTPMethod.POST, null, null, content, null);
    }

    /**
     * Serializes with this client's Gson, so setGson changes the JSON sent here and by putJSON.
     */
    public RESTResult postJSON(Object object) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        return this.makeRequest(HTTPMethod.POST, null, headers, this.gson.toJson(object), null);
    }

    public RESTResult put(String subPath, String content) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/plain; charset=utf-8");
        return this.makeRequest(HTTPMethod.PUT, null, headers, content, subPath);
    }

    public RESTResult putJSON(String subPath, Object object) {
        Map<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json; charset=utf-8");
        return this.makeRequest(HTTPMethod.PUT, null, headers, this.gson.toJson(object), subPath);
    }

    public RESTResult delete(String subPath) {
        return this.makeRequest(HTTPMethod.DELETE, null, null, null, subPath);
    }

    /**
     * Same as the full form with enableLog false.
     */
    public RESTResult makeRequest(HTTPMethod method, Map<String, String> param, Map<String, String> headers, String content, String subPath) {
        return makeRequest(method, param, headers, content, subPath, false);
    }

    /**
     * Returns the first 200 response, or the last attempt's response whatever its code, or a
     * made-up 500 result with body "Failed." when the final attempt throws.
     */
    public RESTResult makeRequest(HTTPMethod method, Map<String, String> param, Map<String, String> headers, String content, String subPath, boolean enableLog) {
        long t0 = System.currentTimeMillis();

        String urlStr = url;
        if (subPath != null) {
            urlStr += ((!urlStr.endsWith("/") && !subPath.startsWith("/")) ? "/" : "") + subPath;
        }

        // Params become a query string for GET, or the body of a POST whose "Content-Type" entry,
        // looked up with exactly that case, is form-urlencoded. For any other request they appear
        // only in the log entry.
        if (((method == HTTPMethod.GET) || (method == HTTPMethod.POST && headers != null && "application/x-www-form-urlencoded".equals(headers.get("Content-Type"))))
                && (param != null && !param.isEmpty())) {
            String urlParameters = "";
            Set<Map.Entry<String, String>> entrySet = param.entrySet();
            for (Map.Entry<String, String> ent : entrySet) {
                try {
                    if (!urlParameters.isEmpty()) {
                        urlParameters += "&";
                    }
                    // Keys go in as they are; values pass through String.valueOf, so null becomes
                    // "null", and are then URL-encoded, e.g. q = "a b" gives q=a+b. The order
                    // follows the map's iteration.
                    urlParameters += ent.getKey() + "=" + (URLEncoder.encode(String.valueOf(ent.getValue()), "UTF-8"));
                } catch (UnsupportedEncodingException ex) {

                }
            }
            if (method == HTTPMethod.GET) {
                urlStr = urlStr + "?" + urlParameters;
            } else if (content == null || content.isEmpty()) {
                content = urlParameters;
            }
        }
        RESTLogEntry logEntry = new RESTLogEntry();
        logEntry.name = name;
        logEntry.status = RESTLogEntry.NEW;
        logEntry.reqBody = content;
        logEntry.reqFormData = param;
        logEntry.reqMethod = method;
        logEntry.reqUrl = urlStr;
        logEntry.retryCount = 0;
        logEntry.date = new Date();

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(logEntry.date);
        // Packs the local date as the decimal digits YYYYMMDD: year times 10000, plus month times
        // 100 (Calendar counts months from 0, hence the +1), plus the day.
        logEntry.dateIndex = (long) (cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH));
        // The text of a random double is appended to the millisecond time as a string, not added
        // to it.
        logEntry._id = (System.currentTimeMillis() + "") + Math.random() * 99999999999.0;
        String logId = logEntry._id;
        Date d = logEntry.date;
        // When storage is ready, the entry is inserted as NEW and then cleared. Only _id and date
        // are put back, because the update in finally needs the id to find the record and the date
        // to pick the month partition. From here on the entry holds name, id, date and whatever
        // the attempts set.
        if (this.logModel.dbInited()) {
            this.logModel.create(logEntry);
            logEntry.clean();
        }
        logEntry._id = logId;
        logEntry.date = d;
        // One CallResult per attempt, in order.
        List<CallResult> callLog = new ArrayList<>();
        try {
            // With maxRetryTime 2 the attempts run at counts 2, 1 and 0, with a sleep after each
            // of the first two.
            int canRetryCount = this.maxRetryTime;
            while (canRetryCount >= 0) {
                try {
                    long startTime = System.currentTimeMillis();
                    HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    if (this.timeout > 0) {
                        connection.setConnectTimeout(timeout);
                        connection.setReadTimeout(timeout);
                    }
                    connection.setRequestMethod(method.name());
                    connection.setRequestProperty("charset", "utf-8");
                    connection.setRequestProperty("accept", "*/*");
                    connection.setRequestProperty("User-Agent", "JAVA Client");
                    connection.setRequestProperty("origin", "NONE");
                    connection.setRequestProperty("referer", "NONE");
                    // Caller headers are set after the defaults, so they replace a default of the
                    // same name.
                    if (headers != null) {
                        Set<Map.Entry<String, String>> entrySet = headers.entrySet();
                        for (Map.Entry<String, String> entry : entrySet) {
                            connection.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                    if (content != null && !content.isEmpty()) {
                        // The body is sent as UTF-8, as the charset header says; the declared
                        // length counts those bytes.
                        String length = Long.toString(content.getBytes(StandardCharsets.UTF_8).length);
                        connection.setRequestProperty("Content-Length", length);
                        connection.setUseCaches(false);
                        try (OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                            wr.write(content);
                            wr.flush();
                        }
                    }
                    RESTResult response = readResponse(connection);
                    response.logId = logId;
                    if (logId != null && !logId.isEmpty()) {
                        CallResult cr = new CallResult(response);
                        // Only code 200 is SUCCESS; any other code, such as 201 or 404, is
                        // recorded as FAILED and retried while attempts remain.
                        logEntry.status = response.code == 200 ? RESTLogEntry.SUCCESS : RESTLogEntry.FAILED;
                        // responseTime covers this attempt from opening the connection; totalTime
                        // runs from the start of makeRequest.
                        cr.responseTime = System.currentTimeMillis() - startTime;
                        logEntry.totalTime = System.currentTimeMillis() - t0;
                        callLog.add(cr);
                        logEntry.callLog = callLog;
                    }
                    // The last attempt returns its response even when the code is not 200.
                    if (RESTLogEntry.SUCCESS.equals(logEntry.status) || canRetryCount <= 0) {
                        return response;
                    }
                } catch (Exception ex) {
                    // URL, connection and I/O errors are logged here, and the attempt is recorded
                    // with the message and at most 15 stack frames joined by " - ".
                    LOGGER.error(ex.getMessage(), ex);
                    if (logId != null && !logId.isEmpty()) {
                        CallResult cr = new CallResult();
                        cr.errorLog = ex.getMessage() + " : ";
                        StackTraceElement[] stackTrace = ex.getStackTrace();
                        if (stackTrace != null && stackTrace.length > 0) {
                            int maxTrace = 15;
                            for (StackTraceElement ele : stackTrace) {
                                if (maxTrace <= 0) {
                                    break;
                                }
                                cr.errorLog += ele.toString() + " - ";
                                maxTrace--;
                            }
                        }
                        // WAIT_TO_RETRY while attempts remain, otherwise FAILED.
                        logEntry.status = (canRetryCount >= 1) ? RESTLogEntry.WAIT_TO_RETRY : RESTLogEntry.FAILED;
                        callLog.add(cr);
                        logEntry.callLog = callLog;
                    }
                }
                // No pause follows the last attempt; an interrupted sleep is logged and the loop
                // carries on.
                if (canRetryCount >= 1) {
                    try {
                        Thread.sleep(waitTime);
                    } catch (InterruptedException ex) {
                        LOGGER.error(ex.getMessage(), ex);
                    }
                }
                if (--canRetryCount >= 0 && logId != null && !logId.isEmpty()) {
                    // The list keeps growing, and the next attempt attaches it to the entry again;
                    // retryCount counts attempts made so far.
                    logEntry.callLog = null;
                    logEntry.retryCount = (maxRetryTime - canRetryCount);
                }
            }
            // Reached only when the final attempt threw.
            logEntry.totalTime = System.currentTimeMillis() - t0;
            return new RESTResult(500, "Failed.", gson);
        } finally {
            // Runs on every exit, so the optional "external" log line and the stored record both
            // get the last status, callLog and times.
            if (enableLog) {
                LOGGER_DB.info(gson.toJson(logEntry));
            }
            if (this.logModel.dbInited()) {
                this.logModel.getModel(logEntry.date).update(logEntry._id, logEntry);
                logEntry.clean();
            }
        }
    }
}
