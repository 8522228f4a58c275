/*
 * Drives the secure_session channel's write, read and clear methods and inspects the
 * SharedPreferences they use. launch installs AndroidKeyStoreProvider before the activity starts,
 * so the activity's KeyStore and key generator calls reach an in-memory key store. The tests check
 * four things: the stored text never contains a token, and blank or null tokens are refused with
 * nothing stored. clear must drop both the entry and the key alias, and a single changed byte must
 * make read fail.
 */
package elvivex.nex1music.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.KeyStore;
import java.security.Security;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AndroidKeyStoreProvider;
import unnamed.BaseActivity;
import unnamed.KeyValue;
import unnamed.MapUtils;

@RunWith(RobolectricTestRunner.class)
public class SecureSessionTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // The phone has the AndroidKeyStore provider; here its stand-in takes the place.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private BaseActivity.Reply call(String method, String accessToken, String refreshToken) {
        return activity.callChannel("nex1music.secure_session", method,
                MapUtils.mapOf(new KeyValue("accessToken", accessToken), new KeyValue("refreshToken", refreshToken)));
    }

    private SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE; the file is expected to carry the channel's name.
        return activity.getSharedPreferences("nex1music.secure_session", 0);
    }

    @Test
    public void writeThenReadGivesBothTokensEncrypted() {
        assertNull(call("write", "access-1", "refresh-1").errorCode);
        // The empty default keeps contains from failing on null if nothing was stored.
        assertFalse(preferences().getString("session", "").contains("access-1"));
        Map<?, ?> session = (Map<?, ?>) call("read", null, null).value;
        assertEquals("access-1", session.get("accessToken"));
        assertEquals("refresh-1", session.get("refreshToken"));
    }

    @Test
    public void blankTokenIsRefusedAndNothingIsStored() {
        // A refresh token of spaces only counts as blank.
        assertEquals("invalid_session", call("write", "access-1", "  ").errorCode);
        assertEquals("invalid_session", call("write", null, "refresh-1").errorCode);
        // Neither refused write may leave a partial session behind.
        assertFalse(preferences().contains("session"));
    }

    @Test
    public void clearRemovesTheSessionAndItsKey() throws Exception {
        call("write", "access-1", "refresh-1");
        assertNull(call("clear", null, null).errorCode);
        BaseActivity.Reply read = call("read", null, null);
        assertNull(read.errorCode);
        // After clear, read succeeds with a null value rather than reporting an error.
        assertNull(read.value);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before it can be queried, even when there is nothing to load.
        keyStore.load(null);
        assertFalse(keyStore.containsAlias("nex1music.session.aes_gcm"));
    }

    @Test
    public void changedPayloadFailsToDecrypt() {
        call("write", "access-1", "refresh-1");
        // The session is stored as NO_WRAP Base64 of the encrypted bytes.
        byte[] payload = Base64.decode(preferences().getString("session", null), Base64.NO_WRAP);
        // Flips the lowest bit of the last byte; read must then report secure_storage_failed
        // rather than return altered tokens.
        payload[payload.length - 1] ^= 1;
        // commit writes at once, so the read below sees the changed value.
        assertTrue(preferences().edit().putString("session", Base64.encodeToString(payload, Base64.NO_WRAP)).commit());
        BaseActivity.Reply read = call("read", null, null);
        assertEquals("secure_storage_failed", read.errorCode);
    }
}
