package unnamed;

/** A specification whose value failed the named condition: it has no value and stays failed. */
public final class FailedPredicateNode extends Specification {
    public final Object value;
    public final String name;
    public final SpecificationHandler handler;
    public final int mode;

    public FailedPredicateNode(Object value, String name, SpecificationHandler handler, int mode) {
        super(0);
        this.value = value;
        this.name = name;
        this.handler = handler;
        this.mode = mode;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public Specification copyWithName(String otherName, UnaryFunction predicate) {
        return this;
    }
}
