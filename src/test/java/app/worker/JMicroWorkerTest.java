/*
 * Tests JMicroWorker's shared instance. Tasks put on its async queue run only after
 * launchAsyncQueue(). Launched options first wait their delay and then repeat at their period,
 * each in its own time unit.
 */
package app.worker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JMicroWorkerTest {

    @Test
    void asyncQueueRunsPutTasksOnlyOnceLaunched() throws Exception {
        JMicroWorker worker = JMicroWorker.getInstance();
        CountDownLatch ran = new CountDownLatch(2);
        // Putting a task before the queue is launched must throw.
        assertThrows(Exception.class, () -> worker.put(ran::countDown));

        worker.launchAsyncQueue();
        worker.put(ran::countDown);
        worker.put(ran::countDown);
        assertTrue(ran.await(3, TimeUnit.SECONDS));
    }

    @Test
    void launchRepeatsAfterTheDelayEachInItsOwnUnit() throws Exception {
        CountDownLatch repeats = new CountDownLatch(3);
        CountDownLatch delayed = new CountDownLatch(1);
        JMicroWorker.getInstance().launch(new JMicroWorkerOptions("delayed").setTask(delayed::countDown).wait(900, TimeUnit.MILLISECONDS).repeat(1, TimeUnit.SECONDS));
        JMicroWorker.getInstance().launch(new JMicroWorkerOptions("repeat").setTask(repeats::countDown).wait(0, TimeUnit.SECONDS).repeat(100, TimeUnit.MILLISECONDS));
        assertTrue(repeats.await(3, TimeUnit.SECONDS));
        // The 100 ms worker reaches three runs near 200 ms, long before the 900 ms delay ends.
        assertEquals(1, delayed.getCount());
        assertTrue(delayed.await(3, TimeUnit.SECONDS));
    }
}
