package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A job that can be cancelled once. Cancelling tells the nodes that wait for it, which pass it on
 * to child jobs, and the parent through this job's parent handle.
 */
public class JobSupport implements Job {
    public static final long PARENT_HANDLE_OFFSET;

    static {
        try {
            PARENT_HANDLE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(JobSupport.class.getDeclaredField("parentHandle"));
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private volatile ChildHandle parentHandle;
    private final List<JobNode> nodes = new CopyOnWriteArrayList<>();
    private boolean active;
    private boolean cancelled;
    private Throwable cancellationCause;

    public JobSupport(boolean active) {
        this.active = active;
    }

    /** Joins this job to parent: a null parent leaves it without one. */
    public final void initParentJob(Job parent) {
        if (parent instanceof JobSupport) {
            JobChildHandle handle = new JobChildHandle(this);
            handle.owner = (JobSupport) parent;
            ((JobSupport) parent).nodes.add(handle);
            parentHandle = handle;
        }
    }

    public boolean isFinal() {
        return false;
    }

    public boolean isTopLevel() {
        return true;
    }

    public final synchronized boolean isActive() {
        return active;
    }

    public final synchronized Throwable getCancellationCause() {
        return cancellationCause;
    }

    /** Cancels this job once; a later call changes nothing and answers false. */
    public final boolean cancel(Throwable cause) {
        synchronized (this) {
            if (cancelled) {
                return false;
            }
            cancelled = true;
            active = false;
            cancellationCause = cause;
        }
        for (JobNode node : nodes) {
            if (node.isOnCancelling()) {
                node.invoke(cause);
            }
        }
        ChildHandle parent = parentHandle;
        if (parent != null) {
            parent.childCancelled(cause);
        }
        return true;
    }

    /** A child was cancelled: this job is too; the answer is whether this job is top level. */
    public boolean onChildCancelled(Throwable cause) {
        cancel(cause);
        return isTopLevel();
    }

    public final void onParentCancelled(JobSupport parent) {
        cancel(parent.getCancellationCause());
    }
}
