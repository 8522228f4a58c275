/*
 * Checks MainActivity's audio player channel on Robolectric. Each test starts a fresh activity
 * with a ten-second track registered for URL and calls channel methods through call, which idles
 * the main looper after each one. It reads the outcome from the status map, from the session
 * metadata kept by RecordingMediaSession, and from notification 4102. The cases cover playing, bad
 * URLs and sources, pause, resume, seek and stop, completion and errors, cover art served by a
 * local HTTP server, and the notification's buttons.
 */
package elvivex.nex1music.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.BaseActivity;
import unnamed.MapUtils;
import unnamed.KeyValue;

/**
 * Config swaps in RecordingMediaSession for every MediaSession the activity creates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPlayerTest.RecordingMediaSession.class)
public class AudioPlayerTest {
    /** Keeps the metadata given to a session, which Robolectric's session service drops. */
    @Implements(MediaSession.class)
    public static class RecordingMediaSession extends ShadowMediaSession {
        /**
         * The last metadata set on the session; null until the activity sets any.
         */
        MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
        }
    }

    private static final String URL = "https://music.example/track.mp3";
    private MainActivity activity;
    private ShadowMediaPlayer.MediaInfo media;

    @Before
    public void launch() {
        // 10_000 ms is both the duration that status reports and the point where completion
        // arrives.
        media = new ShadowMediaPlayer.MediaInfo(10_000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), media);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private BaseActivity.Reply call(String method, Object arguments) {
        BaseActivity.Reply reply = activity.callChannel("nex1music.audio_player", method, arguments);
        // Idling runs what the call posted, so the asserts see its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private Map<?, ?> play(String url, String coverUrl) {
        // The artist has spaces on both ends; the metadata assert expects them trimmed.
        BaseActivity.Reply reply = call("play", MapUtils.mapOf(new KeyValue("url", url), new KeyValue("title", "Song"),
                new KeyValue("artist", " Singer "), new KeyValue("coverUrl", coverUrl)));
        assertNull(reply.errorCode);
        return status();
    }

    private Map<?, ?> status() {
        return (Map<?, ?>) call("status", null).value;
    }

    private MediaMetadata metadata() {
        // Shadow.extract returns the recording shadow behind the activity's current session.
        return ((RecordingMediaSession) Shadow.extract(activity.mediaSession)).metadata;
    }

    private Notification notification() {
        // Returns null once the activity has cancelled the notification.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4102);
    }

    @Test
    public void playPreparesAndStartsTheTrackWithMetadataAndNotification() {
        Map<?, ?> status = play(URL, null);
        assertEquals(true, status.get("prepared"));
        assertEquals(true, status.get("playing"));
        assertEquals(10_000, status.get("duration"));
        MediaMetadata metadata = metadata();
        assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        // The padded " Singer " comes back trimmed.
        assertEquals("Singer", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        Notification notification = notification();
        // There are four buttons; the title of actions[1] differs between playing and paused, as
        // the pause test shows.
        assertEquals(4, notification.actions.length);
        assertEquals("توقف", notification.actions[1].title.toString());
    }

    @Test
    public void playRejectsBlankAndUnsupportedUrls() {
        // A blank URL and an ftp URL both fail with invalid_audio_url before any player is
        // created.
        assertEquals("invalid_audio_url", call("play", MapUtils.mapOf(new KeyValue("url", " "))).errorCode);
        assertEquals("invalid_audio_url", call("play", MapUtils.mapOf(new KeyValue("url", "ftp://host/a.mp3"))).errorCode);
        assertNull(activity.player);
    }

    @Test
    public void playThatCannotOpenTheSourceReleasesTheNewPlayer() {
        String missing = "https://music.example/missing.mp3";
        // Makes setDataSource throw for this URL, so play fails after it has created its player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
        List<ShadowMediaPlayer> created = new ArrayList<>();
        // Keeps each new player's shadow so the test can check the failed player's state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
        assertEquals("audio_player_failed", call("play", MapUtils.mapOf(new KeyValue("url", missing))).errorCode);
        assertNull(activity.player);
        // END is the state after release, so the failed player was released.
        assertEquals(ShadowMediaPlayer.State.END, created.get(0).getState());
    }

    @Test
    public void pauseResumeSeekAndStop() {
        play(URL, null);
        call("pause", null);
        assertEquals(false, status().get("playing"));
        assertEquals("پخش", notification().actions[1].title.toString());
        call("resume", null);
        assertEquals(true, status().get("playing"));
        // Seeking to 60 s on a 10 s track leaves the reported position at 10_000, the duration.
        call("seek", MapUtils.mapOf(new KeyValue("position", 60_000)));
        assertEquals(10_000, status().get("position"));
        // Stop drops the player and the session, cancels the notification and clears prepared.
        call("stop", null);
        assertNull(activity.player);
        assertNull(activity.mediaSession);
        assertNull(notification());
        assertEquals(false, status().get("prepared"));
    }

    @Test
    public void statusReportsCompletionAndPlayerErrors() {
        play(URL, null);
        // Eleven seconds passes the 10 s end of the track, so the completion listener runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Map<?, ?> status = status();
        assertEquals(true, status.get("completed"));
        assertEquals(false, status.get("playing"));
        // Completion by itself sets no error.
        assertNull(status.get("error"));

        // This goes on the shared media info, so the next play of URL gets error what=1,
        // extra=-1004 one second in.
        media.scheduleErrorAtOffset(1_000, 1, -1004);
        status = play(URL, null);
        // A new play clears the completed flag left over from the first track.
        assertEquals(false, status.get("completed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("what=1, extra=-1004", status().get("error"));
    }

    @Test
    public void coverFromTheNetworkBecomesTheAlbumArt() throws Exception {
        Bitmap cover = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The server below serves this 4x4 PNG as the cover.
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the OS pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            play(URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png");
            Bitmap art = null;
            // The cover loads on a worker thread and then posts to the main looper, so this polls
            // up to 100 times at 50 ms, five seconds in all, idling each time.
            for (int i = 0; i < 100 && art == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                art = metadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            }
            assertNotNull(art);
            assertEquals(4, art.getWidth());
            // The loaded cover also becomes the notification's large icon.
            assertNotNull(notification().getLargeIcon());
        } finally {
            // Stops the server even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void notificationButtonsDrivePlayback() throws Exception {
        List<Object> uiCalls = new ArrayList<>();
        // Records each call the activity makes to the UI on the player channel.
        activity.setUiHandler("nex1music.audio_player", (call, result) -> uiCalls.add(call.method + " " + call.arguments));
        play(URL, null);
        notification().actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, status().get("playing"));
        notification().actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, status().get("playing"));
        // Button 2 doesn't act locally; it forwards action nex1music.action.NEXT to the UI.
        notification().actions[2].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("action nex1music.action.NEXT"), uiCalls);
        notification().actions[3].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Button 3 removes the notification but leaves the track playing.
        assertNull(notification());
        assertTrue(activity.player.isPlaying());
    }
}
