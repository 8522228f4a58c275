/*
 * Links a child job to its owning job. A child's cancellation is reported to the owner, and
 * invoking the handle tells the child that the owner was cancelled. isOnCancelling always reports
 * true.
 */
package unnamed;

public final class JobChildHandle extends JobNode implements ChildHandle {
    public final JobSupport job;

    public JobChildHandle(JobSupport childJob) {
        this.job = childJob;
    }

    @Override
    public final boolean childCancelled(Throwable cause) {
        return getOwner().onChildCancelled(cause);
    }

    @Override
    public final Job getParent() {
        return getOwner();
    }

    @Override
    public final boolean isOnCancelling() {
        return true;
    }

    @Override
    public final void invoke(Throwable cause) {
        this.job.onParentCancelled(getOwner());
    }
}
