/*
 * Process-wide singleton of the forwarding SHazelcastInstance; initHz just stores the started
 * instance, and the holder class creates the singleton lazily on the first getInstance call.
 */
package com.hazelcast;

import com.hazelcast.core.HazelcastInstance;

public class HzInstance extends SHazelcastInstance {

    private HzInstance() {
    }

    @Override
    public void initHz(HazelcastInstance hazelcast) {
        setHazelcastInstance(hazelcast);
    }

    public static HzInstance getInstance() {
        return HzInstanceHolder.INSTANCE;
    }

    private static class HzInstanceHolder {

        private static final HzInstance INSTANCE = new HzInstance();
    }
}
