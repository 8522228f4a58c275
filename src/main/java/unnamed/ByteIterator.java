package unnamed;

import java.util.Iterator;

public abstract class ByteIterator implements Iterator {
    public final byte kind;

    public ByteIterator(byte kind) {
        this.kind = kind;
    }

    /**
     * remove is never supported, whatever the kind.
     */
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
