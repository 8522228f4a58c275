/*
 * Drives the app end to end on Robolectric, calling the activity's channels as the UI would and
 * printing each reply. First it sets up what a device would provide: a keystore provider, media
 * info for one track URL, an output stream behind a MediaStore download URI, and a local file to
 * publish. Then it writes, reads and clears the session, plays the track, presses a notification
 * button, stops, and finally publishes and removes the download.
 */
package elvivex.nex1music.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.AndroidKeyStoreProvider;
import unnamed.KeyValue;
import unnamed.MapUtils;

/** Starts the app on Robolectric as its host and plays the UI's side: mvn -q test -Dtest=AppExample */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    private MainActivity activity;

    private void call(String channel, String method, Object arguments) {
        System.out.println(channel + " " + method + " -> " + activity.callChannel(channel, method, arguments));
        // Runs whatever the call posted to the main looper, so the next call and printout see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // The host's part: the phone's keystore, a track the player can open, and MediaStore's file.
        Security.addProvider(new AndroidKeyStoreProvider());
        String track = "https://music.example/track.mp3";
        // Without media info for this URL Robolectric's player can't prepare it; 180_000 ms is the
        // track's duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(180_000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ByteArrayOutputStream published = new ByteArrayOutputStream();
        // Anything the app writes to the ".../1" download URI lands in published, which is printed
        // later.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), published);
        File download = new File(activity.getExternalFilesDir(null), "track.mp3");
        Files.write(download.toPath(), "audio bytes".getBytes(StandardCharsets.UTF_8));

        call("nex1music.secure_session", "write", MapUtils.mapOf(new KeyValue("accessToken", "access"), new KeyValue("refreshToken", "refresh")));
        call("nex1music.secure_session", "read", null);
        call("nex1music.secure_session", "clear", null);

        call("nex1music.audio_player", "play", MapUtils.mapOf(new KeyValue("url", track), new KeyValue("title", "Song"), new KeyValue("artist", "Singer")));
        call("nex1music.audio_player", "status", null);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 4102 is the playback notification; actions[1] is the button that is pressed
        // next.
        System.out.println("notification button " + shadowOf(manager).getNotification(4102).actions[1].title);
        // Sending the button's PendingIntent only queues the broadcast; the idle below delivers
        // it.
        shadowOf(manager).getNotification(4102).actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        call("nex1music.audio_player", "status", null);
        call("nex1music.audio_player", "stop", null);

        call("nex1music.downloads", "publish", MapUtils.mapOf(new KeyValue("localPath", download.getPath()), new KeyValue("fileName", "Song.mp3")));
        System.out.println("published bytes: " + published.toString(StandardCharsets.UTF_8));
        call("nex1music.downloads", "remove", MapUtils.mapOf(new KeyValue("publicUri", MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1")));
    }
}
