package unnamed;

import java.util.concurrent.locks.AbstractOwnableSynchronizer;

/**
 * Put in a task's place by the thread that interrupts its runner, so the runner waits for the
 * interrupt to finish; the owner shows in thread dumps as the thread that blocks.
 */
public final class Blocker extends AbstractOwnableSynchronizer implements Runnable {
    public final InterruptibleTask task;

    public Blocker(InterruptibleTask task) {
        this.task = task;
    }

    public void setOwner(Thread thread) {
        setExclusiveOwnerThread(thread);
    }

    @Override
    public void run() {
    }

    @Override
    public String toString() {
        return task.toString();
    }
}
