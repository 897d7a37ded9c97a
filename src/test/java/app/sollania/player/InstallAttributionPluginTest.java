/*
 * Drives the InstallAttribution plugin's getToken through the bridge under Robolectric: a test may
 * register a Play install referrer through PlayStoreStandIn, then writes the APK that the plugin
 * reads. The tests pin the order referrer, then signing block, then ZIP comment, the caching of
 * only non-empty tokens, and the skipping of malformed values.
 */
package app.sollania.player;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.PlayStoreStandIn;
import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls getToken through the bridge as the web side does, with the APK made by each test. */
@RunWith(RobolectricTestRunner.class)
public class InstallAttributionPluginTest {
    private MainActivity activity;
    /**
     * Numbers the callback IDs, so an answer left over from an earlier getToken call cannot match.
     */
    private int calls;

    @Before
    public void start() {
        activity = MainActivityTest.start();
        // Points the app's APK path at a cache file, so the plugin reads whatever writeApk last
        // wrote there.
        activity.getApplicationInfo().sourceDir = new File(activity.getCacheDir(), "base.apk").getPath();
    }

    @Test
    public void playReferrerComesFirst() throws Exception {
        PlayStoreStandIn.install("utm_source=google-play&start_param%3Datr-PQRSTUVW23");
        writeApk("atr-cmmnt23456", "atr-sgnbkc2345");
        // The referrer's %3D decodes to '=', and the token is expected in lower case though it is
        // sent in upper case.
        assertEquals("atr-pqrstuvw23", getToken());
    }

    @Test
    public void signingBlockComesBeforeTheZipComment() throws Exception {
        writeApk("atr-cmmnt23456", "start_param=atr-sgnbkc2345");
        assertEquals("atr-sgnbkc2345", getToken());
    }

    @Test
    public void zipCommentGivesItsToken() throws Exception {
        writeApk("start_param=atr-cmmnt23456", null);
        assertEquals("atr-cmmnt23456", getToken());
    }

    @Test
    public void onlyAFoundTokenIsCached() throws Exception {
        // An empty comment with no other source gives an empty token that is not cached, so the
        // second call reads the new APK; the third keeps the cached token despite the rewrite.
        writeApk("", null);
        assertEquals("", getToken());
        writeApk("atr-cmmnt23456", null);
        assertEquals("atr-cmmnt23456", getToken());
        writeApk("atr-cmmnt98765", null);
        assertEquals("atr-cmmnt23456", getToken());
    }

    @Test
    public void valuesWithoutAWellFormedTokenAreSkipped() throws Exception {
        PlayStoreStandIn.install("atr-ABC");
        writeApk("atr-cmmnt23456", "atr-0123456789");
        // Both atr-ABC and atr-0123456789 are rejected, so the lowest-priority ZIP comment
        // answers.
        assertEquals("atr-cmmnt23456", getToken());
    }

    /** Posts the getToken message to the "androidBridge" interface and reads the evaluated answer. */
    private String getToken() throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String callbackId = "call" + ++calls;
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\""
            + callbackId + "\",\"pluginId\":\"InstallAttribution\",\"methodName\":\"getToken\",\"options\":{}}");
        Pattern token = Pattern.compile("\"callbackId\":\"" + callbackId + "\".*\"token\":\"([^\"]*)\"");
        // Polls up to 1000 rounds of 10 ms, about 10 seconds, before failing.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            Matcher answer = token.matcher(js == null ? "" : js);
            if (answer.find()) return answer.group(1);
            Thread.sleep(10);
        }
        fail("getToken gave no answer");
        return null;
    }

    /**
     * Writes a one-entry APK with the ZIP comment and, unless signingValue is null, an APK Signing
     * Block with a pair of another ID and then the pair 1397571924 that holds signingValue.
     */
    private void writeApk(String comment, String signingValue) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(1);
            zip.setComment(comment);
        }
        byte[] apk = bytes.toByteArray();
        if (signingValue != null) {
            byte[] value = signingValue.getBytes(UTF_8);
            // Excludes its own 8-byte field: 16 for the first pair (length, ID, int), 12 plus the
            // value for the second pair, and 24 for the trailing size and magic; the 26-byte
            // start_param=atr-sgnbkc2345 gives 78, an 86-byte block.
            long size = 16 + 12 + value.length + 24;
            ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(size).putLong(8).putInt(0x7109871a).putInt(7)
                .putLong(4 + value.length).putInt(1397571924).put(value)
                .putLong(size).put("APK Sig Block 42".getBytes(US_ASCII));
            // The end-of-central-directory record is 22 bytes plus the comment, counted from the
            // end; its central directory offset is at byte 16.
            int eocd = apk.length - 22 - comment.getBytes(UTF_8).length;
            int cdStart = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16);
            ByteBuffer spliced = ByteBuffer.allocate(apk.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN)
                .put(apk, 0, cdStart).put(block.array()).put(apk, cdStart, apk.length - cdStart);
            // The record moved by the block's length, so its stored central directory offset must
            // grow by the same amount.
            spliced.putInt(block.capacity() + eocd + 16, cdStart + block.capacity());
            apk = spliced.array();
        }
        Files.write(new File(activity.getApplicationInfo().sourceDir).toPath(), apk);
    }
}
