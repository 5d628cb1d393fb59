/*
 * Starts a Hazelcast client, using the given ClientConfig or the library defaults when none was
 * set, and hands the resulting instance to the shared HzInstance singleton.
 */
package com.hazelcast;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.core.HazelcastInstance;

public class HzClient {

    private ClientConfig config;

    public HzClient() {
    }

    public HzClient setConfig(ClientConfig _config) {
        config = _config;
        return this;
    }

    public void start() {
        HazelcastInstance hazelcast;
        if (config == null) {
            hazelcast = HazelcastClient.newHazelcastClient();
        } else {
            hazelcast = HazelcastClient.newHazelcastClient(config);
        }
        // Replaces any delegate the singleton already held, so the last client or server started
        // is the one that is shared.
        HzInstance.getInstance().initHz(hazelcast);
    }
}
