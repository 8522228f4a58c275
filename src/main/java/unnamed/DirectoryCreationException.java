/*
 * A FileCopyException subtype whose message has the same source, target and reason form.
 */
package unnamed;

import java.io.File;

public class DirectoryCreationException extends FileCopyException {
    public DirectoryCreationException(File source, File target, String reason) {
        super(source, target, reason);
    }
}
