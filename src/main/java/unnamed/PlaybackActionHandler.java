package unnamed;

/** Takes the notification buttons' actions, e.g. "nex1music.action.PAUSE". */
public interface PlaybackActionHandler {
    void onAction(String action);
}
