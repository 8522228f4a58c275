/*
 * When playback reaches the end, marks the activity's track as completed, then reports playback as
 * stopped through updatePlaying(false).
 */
package unnamed;

import android.media.MediaPlayer;

import elvivex.nex1music.app.MainActivity;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MainActivity activity;

    public PlayerCompletionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        activity.completed = true;
        activity.updatePlaying(false);
    }
}
