/*
 * Runs a callable through the InterruptibleTask held in the volatile sync field. run delegates to
 * that task and then clears sync. interruptTask acts only when wasInterrupted() reports true and
 * the task's current runner is a Thread: it swaps the runner for a Blocker owned by the calling
 * thread, interrupts that thread, then marks the task DONE and unparks the thread if it had
 * parked. pendingToString shows the task while sync is set.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.locks.LockSupport;

public final class CallableFutureTask extends BaseFuture implements RunnableFuture {
    public volatile InterruptibleTask sync;

    public CallableFutureTask(Callable callable) {
        this.sync = new InterruptibleTask(this, callable);
    }

    @Override
    public final void interruptTask() {
        if (wasInterrupted()) {
            InterruptibleTask task = this.sync;
            if (task != null) {
                Runnable runner = task.get();
                if (runner instanceof Thread) {
                    Blocker blocker = new Blocker(task);
                    blocker.setOwner(Thread.currentThread());
                    // Only a caller whose compare-and-set wins goes on to interrupt. If the runner
                    // changed in the meantime, nothing is interrupted.
                    if (task.compareAndSet(runner, blocker)) {
                        try {
                            ((Thread) runner).interrupt();
                        } finally {
                            // The runner may have parked while the Blocker was in place, so a
                            // previous state of PARKED means it must be woken.
                            if (task.getAndSet(InterruptibleTask.DONE) == InterruptibleTask.PARKED) {
                                LockSupport.unpark((Thread) runner);
                            }
                        }
                    }
                }
            }
        }
        this.sync = null;
    }

    @Override
    public final String pendingToString() {
        InterruptibleTask task = this.sync;
        if (task != null) {
            return "task=[" + task + "]";
        }
        return super.pendingToString();
    }

    @Override
    public final void run() {
        InterruptibleTask task = this.sync;
        if (task != null) {
            task.run();
        }
        this.sync = null;
    }

    public CallableFutureTask() {
    }
}
