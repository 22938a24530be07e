/*
 * Checks a remote release manifest in the background, confirms its RSA signature against a public
 * key built into the class, and offers to install a newer build. check throttles automatic calls
 * and fetches the manifest and its detached signature through get. It validates them with verify,
 * retrying once with a timestamp query, then compares the JSON versionCode with
 * BuildConfig.VERSION_CODE. All UI work is posted to the main-thread Handler MAIN; accepting the
 * dialog hands the APK URL and expected SHA-256 to UpdateDownloadService. The static lastCheck
 * timestamp is the only state shared between calls.
 */
package com.miratia.autowok.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class AppUpdateManager {

    private static final String LOG_TAG = "YYSUpdate";

    private static final String MANIFEST_URL =
            BuildConfig.API_BASE_URL + "/downloads/android-latest.json";
    private static final String SIGNATURE_URL =
            BuildConfig.API_BASE_URL + "/downloads/android-latest.json.sig";
    /**
     * Modulus and exponent are Base64 of unsigned big-endian integers; verify rebuilds the RSA
     * public key from them on every call.
     */
    private static final String SIGNING_MODULUS =
            "o8nNatjNSYyGoQVJZ4at0RZOBNGxNaCsZkABY4MOOAy4P+qmocF2oj/uK/VA2lYYMsN0v44tWf4qWGDNSVon5A66KJf2E3megRCVMzsYWVaZJwuPJisxpCSE+iyfxLZ59d4g1kfNQH1alawT9fIG7CJPhRrduVf/oLVXfGISHzd+b/iRz2+9BBrINeeWP8dF8m0SnJdWi3bCUGI7ZnrVnop/Vil4lfjwlZ+s9MZVt+mdVyHzv6ecj+wL/iPqzd+z8botopFCh6YAEik5zmDn9cFPV2Kj19plJHkLLseDN+a1erxzPT9V2z6TJk/EpVQAM1TPUePtFqrsayK8Wz0720/hw9JqxffpF3YlQ52GHoSfQs/SWaZbP6DPZRkaeeV6mkrPs5Zf04jgr1g/q0pHREk2x70y2qTV4XpbqFyzVb8MHCJkE6nDtpKBIk2+3uQzObXKTPpUBkglXLyxQqlg3lLOqf3Rfdh72CCguCxX2E4Kd5fWd5Yd67xsD52zWaTh";
    private static final String SIGNING_EXPONENT = "AQAB";
    /**
     * Bound to the main looper, so Toasts and dialogs requested from the worker thread run on the
     * UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Epoch milliseconds of the last started check, shared by all callers; it is zero until then,
     * so the first automatic call always passes the throttle.
     */
    private static long lastCheck;

    private AppUpdateManager() {
    }

    /**
     * Automatic variant: throttled, and silent for every failure or no-update outcome.
     */
    public static void check(Activity activity) {
        check(activity, false);
    }

    public static void check(Activity activity, boolean manual) {
        long now = System.currentTimeMillis();
        // Automatic checks within two minutes of the last one are skipped: lastCheck 1,000,000 and
        // now 1,100,000 gives 100,000 < 120,000, so nothing is fetched; manual checks always run
        // and also reset the timer.
        if (!manual && now - lastCheck < 120000L) return;
        lastCheck = now;
        // All network I/O runs on this new thread, because it must stay off the main thread.
        new Thread(() -> {
            try {
                OkHttpClient client = ApiClient.newPinnedClient();
                byte[] manifestBytes = get(client, MANIFEST_URL);
                // The signature covers the raw bytes, so it is checked before parsing, and the
                // same byte array is parsed afterwards; an HTTP error here throws straight to the
                // catch rather than reaching the retry.
                if (!verify(manifestBytes, get(client, SIGNATURE_URL))) {
                    // Retry once with a cache-busting query before treating the
                    // feed as invalid.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                    long retryAt = System.currentTimeMillis();
                    // Both retry URLs share one timestamp, so the manifest and signature are
                    // requested with the same query.
                    manifestBytes = get(client, MANIFEST_URL + "?t=" + retryAt);
                    if (!verify(manifestBytes, get(client, SIGNATURE_URL + "?t=" + retryAt))) {
                        if (manual) {
                            showManualMessage(activity, "更新清单验签失败");
                        }
                        return;
                    }
                }
                JsonObject json = JsonParser.parseString(new String(manifestBytes, "UTF-8")).getAsJsonObject();
                // A missing versionCode counts as 0, which is never above the current VERSION_CODE
                // of 9, so such a manifest reads as already up to date.
                int code = json.has("versionCode") ? json.get("versionCode").getAsInt() : 0;
                if (code <= BuildConfig.VERSION_CODE) {
                    if (manual) {
                        showManualMessage(activity, "当前已是最新版本");
                    }
                    return;
                }
                String version = json.has("versionName") ? json.get("versionName").getAsString() : String.valueOf(code);
                String notes = json.has("notes") ? json.get("notes").getAsString() : "";
                String apkUrl = json.has("apkUrl") ? json.get("apkUrl").getAsString() : "";
                String sha256 = json.has("sha256") ? json.get("sha256").getAsString() : "";
                boolean mandatory = json.has("mandatory") && json.get("mandatory").getAsBoolean();
                // A hex SHA-256 digest is 64 characters; only the length is checked here, and the
                // value is passed on unchanged to the download service.
                if (apkUrl.isEmpty() || sha256.length() != 64) {
                    if (manual) {
                        showManualMessage(activity, "更新清单无效");
                    }
                    return;
                }
                // The dialog must be built on the UI thread, so the parsed values are captured
                // into the posted lambda.
                MAIN.post(() -> showDialog(activity, version, notes, apkUrl, sha256, mandatory));
            } catch (Exception ignored) {
                // Network, JSON and type errors all land here; only manual checks report them.
                if (manual) {
                    showManualMessage(activity, "检查更新失败，请稍后重试");
                }
            }
        }, "yys-app-update-check").start();
    }

    private static void showManualMessage(Activity activity, String message) {
        MAIN.post(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    private static void showDialog(Activity activity, String version, String notes, String apkUrl, String sha256, boolean mandatory) {
        // The activity may have finished while the check ran, and a dialog cannot be shown on it
        // then.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + version)
                .setMessage(notes == null || notes.isEmpty() ? "建议更新到最新版本。" : notes)
                .setPositiveButton("立即更新", (dialog, which) -> download(activity, version, apkUrl, sha256))
                .setNegativeButton("稍后", null);
        // A mandatory update cannot be dismissed with back or an outside touch, and the later
        // button is cleared, so only the update action remains.
        if (mandatory) {
            builder.setCancelable(false);
            builder.setNegativeButton(null, null);
        }
        builder.show();
    }

    private static void download(Activity activity, String version, String apkUrl, String sha256) {
        Toast.makeText(activity, "正在下载更新…", Toast.LENGTH_SHORT).show();
        Intent service = new Intent(activity, UpdateDownloadService.class);
        service.putExtra("version", version);
        service.putExtra("url", apkUrl);
        service.putExtra("sha256", sha256);
        // On Android 8 and later this starts a foreground service, which must call startForeground
        // promptly, so the download can continue after the activity leaves the screen.
        ContextCompat.startForegroundService(activity, service);
    }

    /**
     * Reads the whole response body into memory; a non-2xx status or a missing body throws, and
     * check's catch block handles it.
     */
    private static byte[] get(OkHttpClient client, String url) throws Exception {
        try (Response response = client.newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IllegalStateException("HTTP " + response.code());
            try (InputStream in = response.body().byteStream()) {
                return in.readAllBytes();
            }
        }
    }

    /**
     * Returns true only when the Base64-decoded signature is a valid SHA256withRSA signature over
     * the exact manifest bytes; bad Base64 or key errors give false, which the caller treats as a
     * mismatch.
     */
    private static boolean verify(byte[] manifest, byte[] signatureBase64) {
        try {
            BigInteger modulus = new BigInteger(1, Base64.decode(SIGNING_MODULUS, Base64.DEFAULT));
            BigInteger exponent = new BigInteger(1, Base64.decode(SIGNING_EXPONENT, Base64.DEFAULT));
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(manifest);
            return signature.verify(Base64.decode(signatureBase64, Base64.DEFAULT));
        } catch (Exception e) {
            // Log the exception type to help diagnose verification failures.
            Log.e(LOG_TAG, "verify exception: "
                    + e.getClass().getName() + ": " + e.getMessage(), e);
            return false;
        }
    }

}
