/*
 * A job whose topLevel flag is fixed at construction by following parent handles upward. After
 * initParentJob(null), it reads its parent handle through Unsafe at PARENT_HANDLE_OFFSET. It then
 * walks owners until one reports isTopLevel true, which sets the flag, or until a handle is not a
 * JobChildHandle, which clears it. isFinal always returns true.
 */
package unnamed;

import sun.misc.Unsafe;

public class RootJobNode extends JobSupport {
    public final boolean topLevel;

    public RootJobNode() {
        super(true);
        boolean result;
        initParentJob(null);
        Unsafe unsafe = UnsafeAccess.UNSAFE;
        long offset = JobSupport.PARENT_HANDLE_OFFSET;
        ChildHandle parentHandle = (ChildHandle) unsafe.getObjectVolatile(this, offset);
        // Any other handle, including null, leaves topLevel false without walking.
        JobChildHandle jobChildHandle = parentHandle instanceof JobChildHandle ? (JobChildHandle) parentHandle : null;
        if (jobChildHandle == null) {
            result = false;
        } else {
            // Walk up the chain of parent jobs until one is top level or the chain ends
            JobSupport parentJob = jobChildHandle.getOwner();
            while (true) {
                if (parentJob.isTopLevel()) {
                    result = true;
                    break;
                }
                // Each ancestor's handle is read at the same field offset with a volatile read.
                ChildHandle handle = (ChildHandle) UnsafeAccess.UNSAFE.getObjectVolatile(parentJob, offset);
                JobNode node = handle instanceof JobChildHandle ? (JobChildHandle) handle : null;
                if (node == null) {
                    result = false;
                    break;
                }
                parentJob = node.getOwner();
            }
        }
        this.topLevel = result;
    }

    @Override
    public final boolean isFinal() {
        return true;
    }

    @Override
    public final boolean isTopLevel() {
        return this.topLevel;
    }
}
