package app.sollania.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Hands the install attribution token (`atr-<TOKEN>`) to JS. The token is
// looked up in the Google Play install referrer, then in a custom ID-value
// pair of the APK Signing Block, then in the ZIP comment of the APK. The first
// one found is cached in SharedPreferences so later launches return it
// directly.
@CapacitorPlugin(name = "InstallAttribution")
public class InstallAttributionPlugin extends Plugin {
    private static final String PREFS = "sollania_install_attribution";
    private static final String KEY = "start_param";
    /**
     * The alphabet leaves out i, l, o, 0 and 1. Matching runs on lowercased input, so uppercase
     * tokens are accepted and returned in lowercase.
     */
    private static final Pattern TOKEN = Pattern.compile("atr-([abcdefghjkmnpqrstuvwxyz23456789]{10})");
    /**
     * A single thread, so overlapping getToken calls run their lookups one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Bounded wait for the Play Install Referrer service. The client reports a
    // result asynchronously via a state listener, so we block briefly on a
    // latch. getToken must never hang — if the service doesn't answer we give
    // up after this and fall back to the APK-based channels.
    private static final int REFERRER_TIMEOUT_SECONDS = 3;

    // ID of the custom ID-value pair in the APK Signing Block that carries the
    // attribution value.
    private static final int ATTRIBUTION_BLOCK_ID = 1397571924;
    private static final byte[] SIGNING_BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    @PluginMethod
    public void getToken(PluginCall call) {
        Context context = getContext();
        // Resolve with an empty token rather than failing, so JS always receives a token field.
        if (context == null) { resolveToken(call, ""); return; }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String cached = prefs.getString(KEY, "");
        // Fast path: an earlier launch already captured (and extracted) a token.
        if (cached != null && !cached.isEmpty()) { resolveToken(call, cached); return; }

        // The Play Install Referrer query blocks on a latch for up to
        // REFERRER_TIMEOUT_SECONDS, so the lookup runs on the executor and the
        // call is resolved from there.
        executor.execute(() -> {
            // Each channel's value goes through extract, so only a well-formed token ends the
            // search.
            String token = extract(readPlayReferrer());
            // Fall back to the APK signing-block value, then to the APK's
            // ZIP comment.
            if (token == null) token = extract(readSigningBlockValue());
            if (token == null) token = extract(readApkComment());
            // Only a found token is cached; an empty result is retried on the next launch.
            if (token != null) {
                Context ctx = getContext();
                if (ctx != null) ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY, token).apply();
            }
            resolveToken(call, token == null ? "" : token);
        });
    }

    // The bridge calls this when its activity is destroyed; a lookup already queued still runs.
    @Override
    protected void handleOnDestroy() {
        executor.shutdown();
    }

    private void resolveToken(PluginCall call, String token) {
        JSObject payload = new JSObject();
        payload.put("token", token);
        call.resolve(payload);
    }

    private String extract(String raw) {
        // Null tells the caller to try the next channel.
        if (raw == null || raw.isEmpty()) return null;
        String value = raw;
        // The value may be URL-encoded (start_param%3Datr-…); decode it, and
        // keep the raw value if decoding fails.
        try { value = URLDecoder.decode(raw, "UTF-8"); } catch (Exception ignore) {}
        // Take the first bare 10-char token wherever it sits in the value.
        Matcher m = TOKEN.matcher(value.toLowerCase());
        if (!m.find()) return null;
        return "atr-" + m.group(1);
    }

    /**
     * Fetches the Google Play install referrer string via the
     * {@code com.android.installreferrer} client, blocking (bounded) for the
     * async state callback. Returns null when there is no context, when the
     * Play service is unavailable or doesn't answer in time, or when no
     * referrer was delivered — callers treat null as "no token from this
     * channel".
     */
    private String readPlayReferrer() {
        Context context = getContext();
        if (context == null) return null;
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<String> result = new AtomicReference<>();
        try {
            client.startConnection(new InstallReferrerStateListener() {
                @Override public void onInstallReferrerSetupFinished(int responseCode) {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        // Runs only on OK; finally still ends the connection and releases the
                        // latch if the read throws.
                        try { result.set(client.getInstallReferrer().getInstallReferrer()); }
                        catch (Exception ignore) {}
                        finally {
                            try { client.endConnection(); } catch (Exception ignore) {}
                            latch.countDown();
                        }
                    } else {
                        try { client.endConnection(); } catch (Exception ignore) {}
                        latch.countDown();
                    }
                }
                // Ends the connection and releases the waiting thread if the service drops before
                // setup finishes.
                @Override public void onInstallReferrerServiceDisconnected() {
                    try { client.endConnection(); } catch (Exception ignore) {}
                    latch.countDown();
                }
            });
            // Bounded so a wedged Play service can't hang getToken; on timeout the connection is ended.
            if (!latch.await(REFERRER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) client.endConnection();
        } catch (Exception ignore) {
            return null;
        }
        // On timeout this is whatever the callback has set so far, normally null.
        return result.get();
    }

    /**
     * Parses the APK's Signing Block and returns the value of the ID-value
     * pair with {@code ATTRIBUTION_BLOCK_ID}. Returns null if there's no APK
     * source dir, no signing block, no matching pair, or anything fails to
     * parse.
     */
    private String readSigningBlockValue() {
        Context context = getContext();
        if (context == null) return null;
        ApplicationInfo info = context.getApplicationInfo();
        if (info == null || info.sourceDir == null) return null;
        try (RandomAccessFile raf = new RandomAccessFile(info.sourceDir, "r")) {
            long fileLen = raf.length();
            // 65557 = 22-byte EOCD record + 65535 longest comment; smaller files are read whole.
            int searchLen = (int) Math.min(fileLen, 65557L);
            if (searchLen < 22) return null;
            byte[] tail = new byte[searchLen];
            raf.seek(fileLen - searchLen);
            raf.readFully(tail);
            // Scan backwards, accepting a signature only if its comment runs exactly to EOF, so
            // signature bytes inside a comment are skipped.
            int eocdIndex = -1;
            for (int i = searchLen - 22; i >= 0; i--) {
                if (tail[i] == 0x50 && tail[i+1] == 0x4b && tail[i+2] == 0x05 && tail[i+3] == 0x06) {
                    int commentLen = (tail[i+20] & 0xff) | ((tail[i+21] & 0xff) << 8);
                    if (i + 22 + commentLen == searchLen) { eocdIndex = i; break; }
                }
            }
            if (eocdIndex < 0) return null;
            long eocdOffset = fileLen - searchLen + eocdIndex;
            // EOCD offset 16 holds the central directory's start offset.
            long cdStart = readUint32(tail, eocdIndex + 16);
            // At least 32 bytes are needed before it: the 24-byte footer plus the leading 8-byte
            // size field.
            if (cdStart < 32 || cdStart >= eocdOffset) return null;
            // Footer directly before the central directory: 8-byte block size, then 16-byte magic.
            byte[] footer = new byte[24];
            raf.seek(cdStart - 24);
            raf.readFully(footer);
            for (int m = 0; m < SIGNING_BLOCK_MAGIC.length; m++) {
                if (footer[8 + m] != SIGNING_BLOCK_MAGIC[m]) return null;
            }
            // blockSize counts everything after the leading size field: pairs plus the 24-byte
            // footer.
            long blockSize = readUint64(footer, 0);
            if (blockSize <= 24 || blockSize > 8L * 1024 * 1024) return null;
            // Example: cdStart 1000, blockSize 200 gives blockStart 792, pairs from 800, pairsLen
            // 176.
            long blockStart = cdStart - (blockSize + 8);
            if (blockStart < 0) return null;
            long pairsStart = blockStart + 8;
            int pairsLen = (int) ((cdStart - 24) - pairsStart);
            if (pairsLen <= 0) return null;
            byte[] pairs = new byte[pairsLen];
            raf.seek(pairsStart);
            raf.readFully(pairs);
            int p = 0;
            // Each pair is a uint64 length covering the 4-byte ID and the value, then the ID, then
            // the value; a truncated or undersized pair ends the scan.
            while (p + 12 <= pairs.length) {
                long pairLen = readUint64(pairs, p);
                if (pairLen < 4 || p + 8 + pairLen > pairs.length) break;
                int id = (int) readUint32(pairs, p + 8);
                int valLen = (int) pairLen - 4;
                if (id == ATTRIBUTION_BLOCK_ID) {
                    return new String(pairs, p + 12, valLen, StandardCharsets.UTF_8);
                }
                // Skip the 8-byte length field plus the pair it describes.
                p += 8 + (int) pairLen;
            }
            return null;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Little-endian unsigned; a long keeps values of 2^31 and above positive.
     */
    private static long readUint32(byte[] bytes, int off) {
        return (bytes[off] & 0xffL) | ((bytes[off+1] & 0xffL) << 8)
            | ((bytes[off+2] & 0xffL) << 16) | ((bytes[off+3] & 0xffL) << 24);
    }

    private static long readUint64(byte[] bytes, int off) {
        long result = 0;
        // Little-endian: byte 7 is shifted in first so byte 0 ends up lowest.
        for (int b = 7; b >= 0; b--) result = (result << 8) | (bytes[off+b] & 0xffL);
        return result;
    }

    /**
     * Reads back the APK's ZIP End Of Central Directory comment.
     * Walks backwards from EOF for the End Of Central Directory record; the
     * comment, if any, sits immediately after it so no prefix validation of
     * its content is needed — extract() does TOKEN matching downstream.
     * Returns null on any parse/IO failure or if no comment exists.
     */
    private String readApkComment() {
        Context context = getContext();
        if (context == null) return null;
        ApplicationInfo info = context.getApplicationInfo();
        if (info == null || info.sourceDir == null) return null;
        try (RandomAccessFile raf = new RandomAccessFile(info.sourceDir, "r")) {
            long size = raf.length();
            int maxCommentLen = 65535;
            int readLen = (int) Math.min(size, maxCommentLen + 22);
            if (readLen < 22) return null;
            byte[] tail = new byte[readLen];
            raf.seek(size - readLen);
            raf.readFully(tail);
            for (int i = readLen - 22; i >= 0; i--) {
                if (tail[i] == 0x50 && tail[i+1] == 0x4b && tail[i+2] == 0x05 && tail[i+3] == 0x06) {
                    int commentLen = (tail[i+20] & 0xff) | ((tail[i+21] & 0xff) << 8);
                    // Same exact-fit check as the signing-block scan.
                    if (i + 22 + commentLen != readLen) continue;
                    // A zero-length comment yields "", which extract treats as no token.
                    return new String(tail, i + 22, commentLen, StandardCharsets.UTF_8);
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }
}
