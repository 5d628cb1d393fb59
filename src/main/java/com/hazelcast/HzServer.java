/*
 * Starts an embedded Hazelcast member, using the given Config or the default configuration when
 * none was set, then registers it in the HzInstance singleton so other code reaches the cluster
 * through it.
 */
package com.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

public class HzServer {
    
    private Config config;
    
    public HzServer() {
    }
    
    public HzServer setConfig(Config _config) {
        config = _config;
        return this;
    }
    
    public void start() {
        HazelcastInstance hazelcast;
        if(config == null)
            hazelcast = Hazelcast.newHazelcastInstance();
        else
            hazelcast = Hazelcast.newHazelcastInstance(config);
        HzInstance.getInstance().initHz(hazelcast);
    }
}
