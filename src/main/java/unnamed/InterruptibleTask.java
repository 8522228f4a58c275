/*
 * Runs a callable at most once for a CallableFutureTask and passes its result or thrown error to
 * that future. The state lives in this AtomicReference. run claims it by swapping null for its own
 * thread, and when it finishes it swaps its thread for DONE. If that swap fails because an
 * interrupter stored a Blocker, run parks until the state is neither a Blocker nor PARKED, and
 * only then completes the future.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/**
 * Runs a CallableFutureTask's callable once. It holds null before the run, the running thread
 * during it, a Blocker while an interrupter works, PARKED while the runner waits for that, and
 * DONE after.
 */
public final class InterruptibleTask extends AtomicReference<Runnable> implements Runnable {
    public static final MarkerRunnable PARKED = new MarkerRunnable();
    public static final MarkerRunnable DONE = new MarkerRunnable();

    public final CallableFutureTask future;
    public final Callable callable;

    public InterruptibleTask(CallableFutureTask future, Callable callable) {
        this.future = future;
        this.callable = callable;
    }

    @Override
    public void run() {
        Thread current = Thread.currentThread();
        // Only the thread that swaps null out runs the task; a second call, or a call after any
        // other state is stored, returns at once.
        if (!compareAndSet(null, current)) {
            return;
        }
        // A future that is already done, e.g. cancelled, skips the callable but still goes through
        // the finally to store DONE or wait.
        boolean runs = !future.isDone();
        Object value = null;
        Throwable failure = null;
        try {
            if (runs) {
                value = callable.call();
            }
        } catch (Throwable t) {
            failure = t;
        } finally {
            if (!compareAndSet(current, DONE)) {
                waitForInterrupt(current);
            }
            if (runs) {
                if (failure == null) {
                    future.set(value);
                } else {
                    future.setException(failure);
                }
            }
        }
    }

    /** Waits until the interrupter stored DONE, then keeps the interrupt for the thread's owner. */
    private void waitForInterrupt(Thread current) {
        boolean interrupted = false;
        Runnable state = get();
        while (state instanceof Blocker || state == PARKED) {
            if (state == PARKED || compareAndSet(state, PARKED)) {
                // park returns at once while the interrupt flag is set, so the flag is cleared
                // here and remembered.
                interrupted |= Thread.interrupted();
                LockSupport.park(this);
            }
            state = get();
        }
        if (interrupted) {
            // An interrupt taken while waiting is set again on the thread.
            current.interrupt();
        }
    }

    @Override
    public String toString() {
        Runnable state = get();
        String running;
        if (state == DONE) {
            running = "done";
        } else if (state instanceof Blocker || state == PARKED) {
            running = "interrupted";
        } else if (state instanceof Thread) {
            running = "running on " + ((Thread) state).getName();
        } else {
            running = "not started";
        }
        return "state=[" + running + "], " + callable;
    }
}
