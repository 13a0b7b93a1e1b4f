// Stand-in for Paper's ScheduledTask: a task on one of the stand-in schedulers, which can be cancelled.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class ScheduledTask {
    private volatile Future<?> future;
    private volatile boolean cancelled;

    private ScheduledTask() {}

    /** A period of 0 runs the task once. A fixed-rate task never overlaps itself. */
    static ScheduledTask schedule(ScheduledExecutorService executor, Consumer<ScheduledTask> task,
                                  long delay, long period, TimeUnit unit) {
        ScheduledTask t = new ScheduledTask();
        Runnable run = () -> task.accept(t);
        t.future = period > 0 ? executor.scheduleAtFixedRate(run, delay, period, unit) : executor.schedule(run, delay, unit);
        // A task that cancelled itself before its future was known.
        if (t.cancelled) t.future.cancel(false);
        return t;
    }

    public void cancel() {
        cancelled = true;
        Future<?> f = future;
        if (f != null) f.cancel(false);
    }

    public boolean isCancelled() { return cancelled; }
}
