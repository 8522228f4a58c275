/*
 * Once the player is prepared, flags the activity as prepared, starts playback, and reports it as
 * playing through updatePlaying(true).
 */
package unnamed;

import android.media.MediaPlayer;

import elvivex.nex1music.app.MainActivity;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MainActivity activity;

    public PlayerPreparedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        activity.isPrepared = true;
        mediaPlayer.start();
        activity.updatePlaying(true);
    }
}
