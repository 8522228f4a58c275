/*
 * An IllegalArgumentException whose message names the unknown element index.
 */
package unnamed;

public final class UnknownFieldException extends IllegalArgumentException {
    public UnknownFieldException(int index) {
        super("An unknown field for index " + index);
    }
}
