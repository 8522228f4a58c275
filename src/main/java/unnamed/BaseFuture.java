package unnamed;

import com.google.common.util.concurrent.AbstractFuture;

/** Guava's AbstractFuture with set and setException open to InterruptibleTask. */
public abstract class BaseFuture extends AbstractFuture {
    @Override
    protected boolean set(Object value) {
        return super.set(value);
    }

    @Override
    protected boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }
}
