/*
 * Opens a MongoDB connection, either on a background thread through connect or in the caller's
 * thread through connectSynchonously, and reports the outcome to a DBInitHandler. doConnect first
 * probes host:port with a plain socket. It then builds client options with a heartbeat listener.
 * Finally setupDatabase creates the MongoClient, with SCRAM-SHA-1 credentials when username and
 * password are both set, and passes the database to onInitSuccess. After a failed heartbeat, the
 * next successful one calls setupDatabase again, so the handler can receive onInitSuccess several
 * times, each time with a database from a new client. Probe or setup failures reach onInitError
 * through run.
 */
package com.mongodb.inst;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;
import com.mongodb.event.ServerHeartbeatFailedEvent;
import com.mongodb.event.ServerHeartbeatStartedEvent;
import com.mongodb.event.ServerHeartbeatSucceededEvent;
import com.mongodb.event.ServerMonitorListener;

import common.api.APIResponse;
import common.api.APIStatus;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class MongoInstance implements Runnable {
	private MongoClient client;
	private MongoClientOptions.Builder optionsBuilder;
	private DBInitHandler callbackHandler;
	private String host;
	private int port;
	private String databaseName;
	private String username;
	private String password;
	private String authDatabase;
	private Thread thread;

	public MongoInstance(String _host, int _port, String _databaseName, DBInitHandler _handler, String _username, String _password, String _authDatabase) {
		callbackHandler = _handler;
		this.host = _host;
		this.port = _port;
		this.databaseName = _databaseName;
		this.username = _username;
		this.password = _password;
		this.authDatabase = _authDatabase;
		// The "admin" default applies only when both credentials are given and no auth database
		// was passed; without credentials authDatabase stays null and is never used.
		if (authDatabase == null && username != null && password != null) {
			authDatabase = "admin";
		}
	}

	public MongoInstance(String _host, int _port, String _databaseName, DBInitHandler _handler) {
		this(_host, _port, _databaseName, _handler, null, null, null);
	}

	public void connect() {
		// At most one thread is ever started per instance; later calls return at once, even after
		// that thread has finished.
		if (this.thread != null)
			return;
		this.thread = new Thread(this);
		this.thread.start();
	}

	/**
	 * Runs in the caller's thread, with no guard against repeated calls or against a thread
	 * already started by connect.
	 */
	public void connectSynchonously() {
		run();
	}

	private APIResponse doConnect() {
		try {
			// A quick reachability probe: if nothing accepts the socket within the timeout, an
			// error response returns before any MongoClient is built.
			Socket sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), 500); // 500 milisecond
			sock.close();
		} catch (Exception ex) {
			return new APIResponse(APIStatus.ERROR, "Cannot connect to " + host + ":" + port);
		}

		this.optionsBuilder = MongoClientOptions.builder()
			.addServerMonitorListener(
				new ServerMonitorListener() {
					// Starts true, so ordinary successful heartbeats rebuild nothing; only the
					// first success after a failure calls setupDatabase again.
					private boolean lastStatus = true;
					
					public void serverHearbeatStarted(ServerHeartbeatStartedEvent shse) {
					}
					
					public void serverHeartbeatSucceeded(ServerHeartbeatSucceededEvent shse) {
						if (!lastStatus) {
							lastStatus = true;
							setupDatabase(host, port, databaseName);
						}
					}
					
					public void serverHeartbeatFailed(ServerHeartbeatFailedEvent shfe) {
						System.out.println("[WARNING] DB's Heartbeat failed.");
						lastStatus = false;
					}
				});

		try{
			// The first call finds no old client, so nothing is closed; any exception from
			// building the client becomes an ERROR response.
			setupDatabase(host, port, databaseName);
			return new APIResponse(APIStatus.OK, "Connect to MongoDB at " + host + ":" + port + " successfully.");
		} catch (Exception ex) {
			ex.printStackTrace();
			return new APIResponse(APIStatus.ERROR, "Failed to connect to database: " + ex.getMessage());
		}
	}

	private void setupDatabase(String host, int port, String databaseName) {
		MongoClient oldClient = this.client;
		if (this.username != null && this.password != null) {
			this.client = new MongoClient(
				new ServerAddress(host, port), 
				Arrays.asList(MongoCredential.createScramSha1Credential(this.username, this.authDatabase, this.password.toCharArray())), 
				optionsBuilder.build());
		} else {
			this.client = new MongoClient(new ServerAddress(host, port), optionsBuilder.build());
		}
		MongoDatabase database = this.client.getDatabase(databaseName);

		// The handler receives the new database before the previous client is closed.
		if (callbackHandler != null)
			callbackHandler.onInitSuccess(database);
		// The client replaced after a recovered heartbeat is closed, with its connections and threads.
		if (oldClient != null)
			oldClient.close();
	}

	@Override
	public void run() {
		APIResponse resp = doConnect();
		// Only non-OK responses go to onInitError; success has already been reported from
		// setupDatabase.
		if (resp.status != APIStatus.OK && callbackHandler != null)
			callbackHandler.onInitError(resp);
	}
}
