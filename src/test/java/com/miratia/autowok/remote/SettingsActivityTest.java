/*
 * Tests the settings screen's version label, update check and logout. The update check fetches a
 * manifest and its signature; a manual check here ends with a signature failure, an automatic
 * check made right after fetches nothing more, and a 500 reply for the manifest gives the failure
 * toast. Logout must leave the same state as logout from the device list.
 */
package com.miratia.autowok.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppHarness {

    @Test
    public void updateCheckRefusesTheUnsignedManifestThrottlesAutomaticChecksAndReportsFailures() throws Exception {
        SettingsActivity activity = start(SettingsActivity.class, new Intent());
        assertEquals("版本 0.4.5", text(activity, R.id.settingsVersion));
        activity.findViewById(R.id.checkUpdateButton).performClick();
        waitFor(() -> "更新清单验签失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(REQUESTS.contains("GET /downloads/android-latest.json.sig"));
        long fetched = count("GET /downloads/android-latest.json");
        // Calls the automatic check directly; after a short sleep and an idle of the main looper,
        // the manifest fetch count must be unchanged, so automatic checks are throttled.
        AppUpdateManager.check(activity);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fetched, count("GET /downloads/android-latest.json"));
        OVERRIDES.put("GET /downloads/android-latest.json", "500 down");
        activity.findViewById(R.id.checkUpdateButton).performClick();
        waitFor(() -> "检查更新失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logoutClearsTheSessionAndTheSavedLoginAndOpensLogin() throws Exception {
        signIn();
        SavedLoginStore.save(app(), "demo@example.com", "secret");
        SettingsActivity activity = start(SettingsActivity.class, new Intent());
        activity.findViewById(R.id.logoutButton).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Confirming logout here must clear the session and saved login and open login, as
        // assertLoggedOut checks.
        assertLoggedOut(activity);
    }
}
