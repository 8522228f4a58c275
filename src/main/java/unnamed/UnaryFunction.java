/*
 * A function from one argument to one result, such as a specification's predicate.
 */
package unnamed;

public interface UnaryFunction {
    Object apply(Object value);
}
