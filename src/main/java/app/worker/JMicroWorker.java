/*
 * Shared background executor with two uses. Callers queue tasks with put, once launchAsyncQueue
 * has built the queue, a fixed pool and a dispatcher thread. launch starts a single delayed or
 * repeating task, following the same rules as an app's worker phase. getInstance gives one shared
 * instance, created on first use through the holder class.
 */
package app.worker;

import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JMicroWorker {
    /**
     * Read only when launchAsyncQueue builds the pool, so it must be set before that call.
     */
    private int pollSize = 50;
    
    private boolean launchAsync = false;
    
    private Queue<Runnable> queue;
    
    public JMicroWorker setPollSize(int pollSize) {
        this.pollSize = pollSize;
        return this;
    }
    
    /**
     * Throws until launchAsyncQueue has created the queue; locking it keeps adds from interleaving
     * with the dispatcher's drain.
     */
    public void put(Runnable rn) throws Exception{
        verifyInstance();
        synchronized (queue) {
            queue.add(rn);
            queue.notify();
        }
    }
    
    /**
     * Only the first call creates the queue, pool and dispatcher; later calls do nothing.
     */
    public void launchAsyncQueue() {
        if (!launchAsync) {
            System.out.println("Run async ThreadPool size " + pollSize);
            launchAsync = true;
            queue = new LinkedBlockingQueue<>();
            ExecutorService pollExec = Executors.newFixedThreadPool(pollSize);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        synchronized (queue) {
                            Runnable rn = null;
                            // Empties the whole queue into the pool per pass, then sleeps briefly
                            // before polling again.
                            while ((rn = queue.poll()) != null) {
                                pollExec.execute(rn);
                            }
                        }
                        try {
                            Thread.sleep(0, 1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }).start();
        }
    }
    
    public void launch(JMicroWorkerOptions opt) {
        System.out.println(opt.name + "   Delay=" + opt.waitTime + " Period=" + opt.waitToLoop + " TimeUnit=" + opt.waitTimeUnit);
        // A positive period with a delay unit schedules runs at a fixed rate, otherwise the task
        // runs once on a new thread, after an optional delay that is interrupted only by skipping
        // the run.
        if (opt.waitToLoop > 0 && opt.waitTimeUnit != null) {
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
            scheduler.scheduleAtFixedRate(opt.runnable, opt.waitTimeUnit.toNanos(opt.waitTime), opt.waitToLoopTimeUnit.toNanos(opt.waitToLoop), TimeUnit.NANOSECONDS);
        } else {
            Thread t;
            if (opt.waitTime > 0) {
                t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(TimeUnit.MILLISECONDS.convert(opt.waitTime, opt.waitTimeUnit));
                        } catch (Exception ex) {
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
    }

    //Singleton
    public static JMicroWorker getInstance() {
        return JMicroWorkerHolder.INSTANCE;
    }
    
    private static class JMicroWorkerHolder { 
        private static final JMicroWorker INSTANCE = new JMicroWorker();
    }
    
    private void verifyInstance() throws Exception{
        if(queue == null)
            throw new Exception("Queue is not inited. Please init Queue before using.");
    }

}
