/*
 * Drives DeviceListActivity under Robolectric and checks the device rows, the swipe and menu
 * reloads, the profile header and plan text, the account menu, logout, a refused token refresh and
 * the first-start prompts. Most tests call signIn() before list(), so the screen starts with a
 * session; the refresh test saves tokens directly instead. The menu helper opens the account popup
 * and fires its item listener by title, so menu actions take the same path a tap would. OVERRIDES
 * entries, keyed by method and path, replace a server reply and must be set before the step that
 * sends that request.
 */
package com.miratia.autowok.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Instant;

public class DeviceListActivityTest extends AppHarness {

    /**
     * Starts the list screen with an empty intent, so all it shows comes from the stored session
     * and the server replies.
     */
    private static DeviceListActivity list() {
        return start(DeviceListActivity.class, new Intent());
    }

    /**
     * Clicks the account button, then calls the popup's item listener for each item whose title
     * matches; an unknown title does nothing, and a duplicate title would fire once per match.
     */
    private static void menu(DeviceListActivity activity, String title) {
        activity.findViewById(R.id.accountMenuButton).performClick();
        // Robolectric keeps the most recently shown PopupMenu, which is the one the click just
        // opened.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        for (int i = 0; i < items.size(); i++) {
            // contentEquals compares the text of the CharSequence title, so a styled title still
            // matches.
            if (title.contentEquals(items.getItem(i).getTitle())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(i));
        }
    }

    @Test
    public void listShowsTheDevicesAndOpensOne() throws Exception {
        signIn();
        DeviceListActivity activity = list();
        RecyclerView rows = activity.findViewById(R.id.deviceList);
        // Rows are added only after the devices request returns, so the test waits for both rows
        // before reading them.
        waitFor(() -> rows.getChildCount() == 2);
        View first = rows.getChildAt(0);
        assertEquals("书房电脑", ((android.widget.TextView) first.findViewById(R.id.deviceName)).getText().toString());
        assertEquals("在线", ((android.widget.TextView) first.findViewById(R.id.deviceOnline)).getText().toString());
        // The info line joins version and mode with a middle dot, and the summary joins the window
        // count and the running count the same way.
        assertEquals("版本 2.3.1 · 模式 后台", ((android.widget.TextView) first.findViewById(R.id.deviceInfo)).getText().toString());
        assertEquals("窗口 3 个 · 运行中 1 个", ((android.widget.TextView) first.findViewById(R.id.deviceSummary)).getText().toString());
        assertEquals("离线", ((android.widget.TextView) rows.getChildAt(1).findViewById(R.id.deviceOnline)).getText().toString());
        first.performClick();
        // Robolectric records the started intent instead of opening the screen; it must name the
        // detail screen and carry the first row's device id.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("pc-study", detail.getStringExtra("deviceId"));
    }

    @Test
    public void swipeAndMenuReloadAndAnEmptyListSaysSo() throws Exception {
        signIn();
        DeviceListActivity activity = list();
        // Waiting for exactly one devices request ensures the first load is done, so a count of
        // two afterwards proves the swipe sent a new request.
        waitFor(() -> count("GET /api/remote/account/devices") == 1);
        // SwipeRefreshLayout keeps its listener in a private field, read by reflection so
        // onRefresh can be called as a real swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefresh))).onRefresh();
        waitFor(() -> count("GET /api/remote/account/devices") == 2);
        // The next load returns an empty list; after the menu's reload item the status line must
        // show the empty text and the list must have no rows.
        OVERRIDES.put("GET /api/remote/account/devices", "200 {\"items\":[]}");
        menu(activity, "刷新");
        waitFor(() -> text(activity, R.id.listStatus).equals("暂无设备"));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.deviceList)).getChildCount());
    }

    @Test
    public void headerShowsTheProfileAndTheAvatar() throws Exception {
        paidAccount();
        signIn();
        DeviceListActivity activity = list();
        // The initial letter is hidden once the avatar image loads, so its GONE state marks that
        // the header is complete.
        waitFor(() -> activity.findViewById(R.id.accountAvatarInitial).getVisibility() == View.GONE);
        assertEquals("演示用户", text(activity, R.id.accountName));
        // The initial is the first character of the display name.
        assertEquals("演", text(activity, R.id.accountAvatarInitial));
        assertEquals("试用 · 剩余 7 天", text(activity, R.id.accountPlan));
        assertTrue(((ImageView) activity.findViewById(R.id.accountAvatarImage)).getDrawable() != null);
    }

    @Test
    public void planTextRoundsDaysUpAndSaysExpired() throws Exception {
        signIn();
        // 90,000 seconds is 25 hours, just over one day, so a text of two days left shows that
        // partial days round up.
        String soon = Instant.now().plusSeconds(90_000).toString();
        OVERRIDES.put("GET /api/account/me", "200 {\"email\":\"a@b.c\",\"entitlements\":{\"planName\":\"专业版\",\"expiresAt\":\"" + soon + "\"}}");
        DeviceListActivity activity = list();
        waitFor(() -> text(activity, R.id.accountPlan).equals("专业版 · 剩余 2 天"));
        // With no nickname, the initial comes from the email, upper-cased, and stays visible.
        assertEquals("A", text(activity, R.id.accountAvatarInitial));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.accountAvatarInitial).getVisibility());
        // A trial expiring in the past must read as the free plan and expired; a new activity is
        // started so the new reply is fetched.
        OVERRIDES.put("GET /api/account/me", "200 {\"nickname\":\"x\",\"entitlements\":{\"trial\":true,\"expiresAt\":\"2020-01-01T00:00:00Z\"}}");
        DeviceListActivity expired = list();
        waitFor(() -> text(expired, R.id.accountPlan).equals("免费版 · 已到期"));
    }

    @Test
    public void menuOpensTheSettings() throws Exception {
        signIn();
        DeviceListActivity activity = list();
        menu(activity, "设置");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClearsTheSessionStopsTheServiceAndReturnsToLogin() throws Exception {
        signIn();
        SavedLoginStore.save(app(), "demo@example.com", "secret");
        DeviceListActivity activity = list();
        menu(activity, "退出登录");
        // Logout asks for confirmation first; the positive button confirms it.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertLoggedOut(activity);
        // The server must also be told of the logout, not only local state cleared.
        assertTrue(REQUESTS.contains("POST /api/account/logout"));
    }

    @Test
    public void refusedRefreshReturnsToLogin() throws Exception {
        // The server does not accept this refresh token, so the screen must finish, open login and
        // clear the stored refresh token.
        ApiClient.SessionStore.saveTokens(app(), "expired", "unknown");
        DeviceListActivity activity = list();
        waitFor(activity::isFinishing);
        assertTrue(next(activity) instanceof LoginActivity);
        assertEquals("", ApiClient.SessionStore.getRefreshToken(app()));
    }

    @Test
    public void promptsForNotificationsAndOncePerVersionForBattery() throws Exception {
        signIn();
        DeviceListActivity activity = list();
        // The first start requests the notification permission and then shows the battery dialog.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        AlertDialog battery = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("后台在线提示", shadowOf(battery).getTitle().toString());
        // A second start must not show the battery dialog again: the latest dialog is still the
        // same object.
        list();
        assertSame(battery, ShadowDialog.getLatestDialog());
    }
}
