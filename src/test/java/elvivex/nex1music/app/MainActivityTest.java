/*
 * Checks the activity's wiring: after setup all three channels have handlers and
 * PlaybackBridge.handler points at the activity, and destroy must reset that static field to null
 * so no destroyed activity stays reachable.
 */
package elvivex.nex1music.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.PlaybackBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersTheChannelsAndTheNotificationHandler() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.getMethodCallHandler("nex1music.secure_session"));
        assertNotNull(activity.getMethodCallHandler("nex1music.audio_player"));
        assertNotNull(activity.getMethodCallHandler("nex1music.downloads"));
        assertSame(activity, PlaybackBridge.handler);
        // Runs the activity through onDestroy.
        controller.destroy();
        assertNull(PlaybackBridge.handler);
    }
}
