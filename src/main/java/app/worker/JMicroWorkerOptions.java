/*
 * Fluent timing and task settings for JMicroWorker.launch. The fields are package-private so the
 * worker reads them directly, and the type is always WORKER.
 */
package app.worker;

import app.JConfig;
import app.JConfigType;

import java.util.concurrent.TimeUnit;

public class JMicroWorkerOptions extends JConfig {
    long waitTime;
    TimeUnit waitTimeUnit;
    long waitToLoop;
    TimeUnit waitToLoopTimeUnit;
    Runnable runnable;

    public JMicroWorkerOptions(String _name) {
        this.type = JConfigType.WORKER;
        this.name = _name;
    }

    public JMicroWorkerOptions setTask(Runnable run) {
        this.runnable = run;

        return this;
    }

    /**
     * Stores the initial delay only; this overload of Object.wait never blocks.
     */
    public JMicroWorkerOptions wait(long _delay, TimeUnit _waitTimeUnit) {
        this.waitTime = _delay;
        this.waitTimeUnit = _waitTimeUnit;

        return this;
    }

    /**
     * A period above zero makes the task repeat.
     */
    public JMicroWorkerOptions repeat(long _waitToLoop, TimeUnit _waitTimeUnit) {
        this.waitToLoop = _waitToLoop;
        this.waitToLoopTimeUnit = _waitTimeUnit;

        return this;
    }

}
