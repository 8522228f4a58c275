package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import elvivex.nex1music.app.MainActivity;

/**
 * Downloads and decodes a cover image on its own thread. The result is applied on the main thread
 * only while generation still matches the activity's, so a newer track's cover is never replaced.
 */
public final class ArtworkLoader implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final int generation;

    public ArtworkLoader(MainActivity activity, String url, int generation) {
        this.activity = activity;
        this.url = url;
        this.generation = generation;
    }

    @Override
    public void run() {
        Bitmap bitmap;
        try (InputStream in = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Diagnostics.report("Artwork download failed: " + e);
            return;
        }
        if (bitmap == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (generation != activity.artworkGeneration) {
                return;
            }
            activity.artwork = bitmap;
            activity.updateMetadata();
            MediaPlayer player = activity.player;
            activity.showPlaybackNotification(activity.isPrepared && player != null && player.isPlaying());
        });
    }
}
