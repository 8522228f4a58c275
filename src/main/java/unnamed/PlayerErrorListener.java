package unnamed;

import android.media.MediaPlayer;

import elvivex.nex1music.app.MainActivity;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final MainActivity activity;

    public PlayerErrorListener(MainActivity activity) {
        this.activity = activity;
    }

    /** Keeps the error for status and answers true, so the player doesn't also report completion. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        activity.lastError = "what=" + what + ", extra=" + extra;
        activity.updatePlaying(false);
        return true;
    }
}
