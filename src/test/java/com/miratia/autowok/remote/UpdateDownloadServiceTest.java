package com.miratia.autowok.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.URL;

public class UpdateDownloadServiceTest extends AppHarness {
    private static boolean downloaded() {
        return new File(app().getCacheDir(), "updates/update-0.4.6.apk").exists();
    }

    /** Starts the service with the intent that AppUpdateManager.download builds. */
    private static void download(String sha256) {
        Intent intent = new Intent(app(), UpdateDownloadService.class).putExtra("version", "0.4.6")
                .putExtra("url", ORIGIN + "/downloads/android-update.apk").putExtra("sha256", sha256);
        Robolectric.buildService(UpdateDownloadService.class, intent).create().startCommand(0, 0);
    }

    @Test
    public void matchingFileIsHandedToTheInstaller() throws Exception {
        String manifest = new String(new URL(ORIGIN + "/downloads/android-latest.json").openStream().readAllBytes(), "UTF-8");
        download(JsonParser.parseString(manifest).getAsJsonObject().get("sha256").getAsString().toUpperCase());
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.miratia.autowok.remote.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(downloaded());
    }

    @Test
    public void mismatchInstallsNothingKeepsNoFileAndSaysSo() throws Exception {
        download("0".repeat(64));
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(
                n -> n.extras.getString(Notification.EXTRA_TEXT, "").contains("安装包校验失败")));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(downloaded());
    }
}
