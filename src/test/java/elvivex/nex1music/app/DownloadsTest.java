/*
 * Tests MainActivity's downloads channel under Robolectric, calling it through callChannel as the
 * UI's side would. launch writes a small file into the app's external files folder and ties a byte
 * stream to the first Downloads entry. Each test then checks the reply, the bytes copied, and the
 * insert, update and delete statements the shadow resolver records. publish and remove build the
 * Map arguments the channel reads by name.
 */
package elvivex.nex1music.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import unnamed.BaseActivity;
import unnamed.KeyValue;
import unnamed.MapUtils;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private MainActivity activity;
    private ShadowContentResolver resolver;
    private File track;
    /**
     * Collects whatever the code under test writes to the expected entry, so the copied bytes can
     * be compared with the file.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * The Uri the first insert under Downloads is expected to get: publish must return it, and
     * launch ties the written stream to it.
     */
    private final Uri expected = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        resolver = shadowOf(activity.getContentResolver());
        // The tests expect publish to accept files here and refuse ones in getFilesDir.
        track = new File(activity.getExternalFilesDir(null), "track.mp3");
        Files.write(track.toPath(), "audio bytes".getBytes(StandardCharsets.UTF_8));
        // The phone's MediaStore writes the file; here the test keeps the bytes of the first entry.
        resolver.registerOutputStream(expected, written);
    }

    private BaseActivity.Reply publish(String localPath, String fileName) {
        return activity.callChannel("nex1music.downloads", "publish",
                MapUtils.mapOf(new KeyValue("localPath", localPath), new KeyValue("fileName", fileName)));
    }

    private BaseActivity.Reply remove(String publicUri) {
        return activity.callChannel("nex1music.downloads", "remove", MapUtils.mapOf(new KeyValue("publicUri", publicUri)));
    }

    @Test
    public void publishCopiesTheFileIntoMediaStoreDownloads() {
        // '/' and ':' in the name must each become '_', giving a_b_c.mp3 as the display name.
        BaseActivity.Reply reply = publish(track.getPath(), "a/b:c.mp3");
        assertEquals(expected.toString(), reply.value);
        assertArrayEquals("audio bytes".getBytes(StandardCharsets.UTF_8), written.toByteArray());
        assertEquals("a_b_c.mp3", resolver.getInsertStatements().get(0).getContentValues().getAsString("_display_name"));
        // The first update must clear is_pending, which is what lets MediaStore show the new entry
        // to other apps.
        assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));
    }

    @Test
    public void publishRefusesBadPathsNamesAndPayloads() throws Exception {
        File outside = new File(activity.getFilesDir(), "private.mp3");
        Files.write(outside.toPath(), new byte[] {1});
        // The file exists, but it lies in internal storage rather than the external files folder,
        // so publish is expected to fail.
        assertEquals("download_publish_failed", publish(outside.getPath(), "private.mp3").errorCode);
        // The string starts inside the external files folder, but its '..' step leaves it, so this
        // must be refused as well.
        assertEquals("download_publish_failed", publish(track.getParent() + "/../" + outside.getName(), "x.mp3").errorCode);
        // A 185-character name, 180 of them spaces, is expected to be refused.
        assertEquals("download_publish_failed", publish(track.getPath(), " ".repeat(180) + "x.mp3").errorCode);
        // A missing argument gives invalid_download, a different code from the publish failures
        // above.
        assertEquals("invalid_download", publish(track.getPath(), null).errorCode);
        assertEquals("invalid_download", remove(" ").errorCode);
        // None of the refused calls may get as far as inserting a row.
        assertTrue(resolver.getInsertStatements().isEmpty());
    }

    @Test
    public void removeDeletesOnlyMediaStoreEntries() {
        // A successful publish answers with the new entry's Uri as a string.
        String published = (String) publish(track.getPath(), "track.mp3").value;
        assertEquals(null, remove(published).errorCode);
        assertEquals(List.of(Uri.parse(published)), resolver.getDeletedUris());
        // A file Uri is not a MediaStore entry, so it is refused and nothing is deleted; the count
        // staying at 1 checks that.
        assertEquals("download_publish_failed", remove("file:///sdcard/Download/a.mp3").errorCode);
        assertEquals(1, resolver.getDeletedUris().size());
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // Each of the three channels must answer an unknown method with notImplemented rather than
        // an error, even with null arguments.
        for (String channel : List.of("nex1music.secure_session", "nex1music.audio_player", "nex1music.downloads")) {
            assertTrue(channel, activity.callChannel(channel, "shuffle", null).notImplemented);
        }
    }
}
