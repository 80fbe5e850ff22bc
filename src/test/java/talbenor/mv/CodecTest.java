/*
 * Runs MainActivity's and AESUtils' static helpers on Robolectric. Gzip output must round-trip and
 * start with the gzip magic bytes. AES must decrypt with the same key and give null with another
 * key. md5 must give lowercase hex or an empty string. The device ID must be a stable md5 that
 * changes when ANDROID_ID changes.
 */
package talbenor.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    /**
     * CJK characters, an em dash and JSON quotes make the round trips cover multi-byte UTF-8.
     */
    private static final String TEXT = "勇者 Lv.99 — {\"hp\":120}";

    @Test
    public void gzipRoundTripsAndIsRealGzip() throws Exception {
        String packed = MainActivity.zlibGzip(TEXT);
        byte[] bytes = Base64.decode(packed, Base64.NO_WRAP);
        // The mask is needed because Java bytes are signed: 0x8b would otherwise read as -117.
        assertEquals(0x1f, bytes[0] & 0xff);
        assertEquals(0x8b, bytes[1] & 0xff);
        assertEquals(TEXT, MainActivity.zlibGunzip(packed));
        // Base64 of plain text has no gzip header, so decoding it must fail with IOException.
        assertThrows(IOException.class, () -> MainActivity.zlibGunzip(Base64.encodeToString(TEXT.getBytes(), Base64.NO_WRAP)));
    }

    @Test
    public void aesRoundTripsWithTheSameKeyOnly() throws Exception {
        assertEquals(TEXT, MainActivity.AESDecrypt(MainActivity.AESEncrypt(TEXT, "code"), "code"));
        // Null keys when encrypting and empty keys when decrypting are expected to match each
        // other.
        assertEquals(TEXT, AESUtils.Decrypt(AESUtils.Encrypt(TEXT, null, null), "", ""));
        assertNull(MainActivity.AESDecrypt(MainActivity.AESEncrypt(TEXT, "code"), "other"));
        assertNull(AESUtils.Decrypt("not base64 !!", null, null));
        assertThrows(Exception.class, () -> AESUtils.Encrypt(TEXT, "short", null));
    }

    @Test
    public void md5IsHexOrEmpty() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MainActivity.md5("abc", ""));
        // Both the literal text "null" and an empty input must hash to "".
        assertEquals("", MainActivity.md5("null", "salt"));
        assertEquals("", MainActivity.md5("", "salt"));
    }

    @Test
    public void deviceIdFollowsAndroidId() {
        // Robolectric lets the test write ANDROID_ID directly, so the ID is derived from a known
        // value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = MainActivity.getDeviceUID();
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, MainActivity.getDeviceUID());
        assertEquals(MainActivity.md5(MainActivity.getUUID(), ""), id);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        // A different ANDROID_ID must give a different ID, so the first value cannot have been
        // kept across the change.
        assertNotEquals(id, MainActivity.getDeviceUID());
    }
}
