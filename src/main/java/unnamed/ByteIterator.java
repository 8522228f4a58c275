package unnamed;

import java.util.Iterator;

public abstract class ByteIterator implements Iterator {
    public final byte kind;

    public ByteIterator(byte kind) {
        this.kind = kind;
    }

    /**
     * remove is never supported; every kind value throws UnsupportedOperationException.
     */
    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }
}
