/*
 * Logs warning messages to Android's log under the tag "Nex1Music".
 */
package unnamed;

import android.util.Log;

public final class Diagnostics {
    private Diagnostics() {
    }

    public static void report(String message) {
        Log.w("Nex1Music", message);
    }
}
