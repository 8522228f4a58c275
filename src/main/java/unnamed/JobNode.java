package unnamed;

/** A listener kept by its owner job and told when that job is cancelled. */
public abstract class JobNode {
    JobSupport owner;

    public final JobSupport getOwner() {
        return owner;
    }

    /** Whether the owner tells this node when it is cancelled. */
    public abstract boolean isOnCancelling();

    public abstract void invoke(Throwable cause);
}
