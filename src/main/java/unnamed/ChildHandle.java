package unnamed;

/** A child's link to its parent job. */
public interface ChildHandle {
    /** Tells the parent that the child was cancelled with cause. */
    boolean childCancelled(Throwable cause);

    Job getParent();
}
