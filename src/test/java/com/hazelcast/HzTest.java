/*
 * Tests that HzInstance follows whichever Hazelcast endpoint was started last: first a member on a
 * fixed loopback port, then a client joined to it. Both read and write one map named shared.
 */
package com.hazelcast;

import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Client;
import com.hazelcast.core.Member;

import org.junit.jupiter.api.Test;

import testing.TestSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HzTest {

    @Test
    void memberAndClientShareAMapThroughHzInstance() throws Exception {
        assertTrue(HzInstance.getInstance().isNull());

        int port = TestSupport.freePort();
        Config config = new Config();
        config.getGroupConfig().setName("hz-test");
        // A fixed port with no auto-increment gives the client a known address.
        config.getNetworkConfig().setPort(port).setPortAutoIncrement(false);
        JoinConfig join = config.getNetworkConfig().getJoin();
        // Multicast is off and the TCP list names only this member, so it forms a cluster by
        // itself on loopback.
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(true).addMember("127.0.0.1:" + port);
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        new HzServer().setConfig(config).start();
        assertFalse(HzInstance.getInstance().isNull());
        HzInstance.getInstance().getMap("shared").put("key", "member");
        assertTrue(HzInstance.getInstance().getLocalEndpoint() instanceof Member);

        ClientConfig clientConfig = new ClientConfig();
        clientConfig.getGroupConfig().setName("hz-test");
        clientConfig.getNetworkConfig().addAddress("127.0.0.1:" + port);
        new HzClient().setConfig(clientConfig).start();
        assertTrue(HzInstance.getInstance().getLocalEndpoint() instanceof Client);
        // The client reads the value the member wrote, so both see the same map.
        assertEquals("member", HzInstance.getInstance().getMap("shared").get("key"));
        HzInstance.getInstance().getMap("shared").put("key", "client");
        assertEquals("client", HzInstance.getInstance().getMap("shared").get("key"));
    }
}
