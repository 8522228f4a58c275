package unnamed;

/** A value checked against named conditions; a failed check gives a specification with no value. */
public abstract class Specification {
    public final int kind;

    public Specification(int kind) {
        this.kind = kind;
    }

    public abstract Object getValue();

    /** Checks the value with predicate under the condition's name. */
    public abstract Specification copyWithName(String name, UnaryFunction predicate);

    public static int coerceAtMost(int value, int max) {
        return Math.min(value, max);
    }
}
