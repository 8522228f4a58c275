/*
 * A Specification node holding a value together with a mode and a handler. copyWithName applies
 * the predicate to the value. It keeps this node when the predicate returns true, otherwise it
 * builds a FailedPredicateNode with the same value, handler and mode plus the given name.
 */
package unnamed;

public final class PredicateNode extends Specification {
    public final int mode;
    public final SpecificationHandler handler;
    public final Object value;

    public PredicateNode(Object value, int mode, SpecificationHandler handler) {
        super(0);
        this.value = value;
        this.mode = mode;
        this.handler = handler;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final Specification copyWithName(String name, UnaryFunction predicate) {
        // The predicate result is unboxed, so a null result throws NullPointerException.
        return (Boolean) predicate.apply(this.value) ? this : new FailedPredicateNode(this.value, name, this.handler, this.mode);
    }
}
