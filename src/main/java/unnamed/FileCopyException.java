/*
 * An IOException whose message reads "a -> b: reason", or "a: reason" when target is null.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

public class FileCopyException extends IOException {
    public FileCopyException(File source, File target, String reason) {
        super(source + (target != null ? " -> " + target : "") + ": " + reason);
    }
}
