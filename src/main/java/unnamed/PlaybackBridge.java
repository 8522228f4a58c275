package unnamed;

/** Where PlaybackControlReceiver finds the live activity; null while none is running. */
public final class PlaybackBridge {
    public static volatile PlaybackActionHandler handler;

    private PlaybackBridge() {
    }
}
