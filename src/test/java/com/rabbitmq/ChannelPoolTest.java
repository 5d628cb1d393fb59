/*
 * Tests the RabbitMQ channel pools that JMicroRabbit keeps for each connected host. It covers the
 * error raised before any connection, a failed connect to a closed port, and the reuse of freed
 * channels with the closing of extras. It also publishes to and consumes from a server-named
 * queue, and checks that getChannel alternates between hosts.
 */
package com.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.inst.JMicroRabbit;
import com.rabbitmq.inst.RabbitConfig;
import com.rabbitmq.inst.RabbitInstance;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import testing.TestSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Needs a RabbitMQ broker on 127.0.0.1:5672 with the guest account; .ci/run starts one.
 */
class ChannelPoolTest {

    @Test
    void pooledChannelsPublishAndConsume() throws Exception {
        // No RabbitInstance has connected yet, so asking for a channel fails with the "not inited"
        // message.
        Exception notInited = assertThrows(Exception.class, () -> JMicroRabbit.getInstance().getChannel());
        assertTrue(notInited.getMessage().contains("RabbitMQ is not inited"));

        int closedPort = TestSupport.freePort();
        // Nothing listens on the free port, so doConnect throws ChannelException.
        assertThrows(ChannelException.class, () -> new RabbitInstance().doConnect(new RabbitConfig("localhost", closedPort, "guest", "guest")));

        new RabbitInstance().doConnect(new RabbitConfig("127.0.0.1", 5672, "guest", "guest", null, 1)).done();
        ChannelPool pool = JMicroRabbit.getInstance().getChannel();
        // With one connected host, the no-argument getChannel returns the same pool as asking for
        // that host by name.
        assertSame(pool, JMicroRabbit.getInstance().getChannel("127.0.0.1"));

        Channel channel = pool.get();
        // The broker names the new queue; publishing to the default exchange "" routes each
        // message by that queue name.
        String queue = channel.queueDeclare().getQueue();
        channel.basicPublish("", queue, null, "one".getBytes(StandardCharsets.UTF_8));
        channel.basicPublish("", queue, null, "two".getBytes(StandardCharsets.UTF_8));
        Channel other = pool.get();
        pool.free(channel);
        // A freed channel is handed out again by the next get.
        assertSame(channel, pool.get());
        // One channel is kept at most: the second one freed is closed.
        pool.free(channel);
        pool.free(other);
        // other was freed second and closed, while channel stays open for the reads below.
        assertFalse(other.isOpen());

        // Messages arrive in the order they were published, "one" then "two".
        GetResponse first = waitFor(channel, queue);
        GetResponse second = waitFor(channel, queue);
        assertEquals("one", new String(first.getBody(), StandardCharsets.UTF_8));
        assertEquals("two", new String(second.getBody(), StandardCharsets.UTF_8));

        // Two hosts on the one broker: round-robin alternates between their pools.
        new RabbitInstance().doConnect(new RabbitConfig("localhost", 5672, "guest", "guest")).done();
        assertNotSame(JMicroRabbit.getInstance().getChannel(), JMicroRabbit.getInstance().getChannel());
    }

    /**
     * Delivery is asynchronous, so basicGet with auto-ack is polled up to 50 times, 100 ms apart,
     * before failing.
     */
    static GetResponse waitFor(Channel channel, String queue) throws Exception {
        for (int i = 0; i < 50; i++) {
            GetResponse response = channel.basicGet(queue, true);
            if (response != null) {
                return response;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Nothing arrived on " + queue);
    }
}
