package unnamed;

/** A unit of work in a tree of jobs, cancelled with its parent and children. */
public interface Job {
}
