package com.miratia.autowok.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class DeviceDetailActivityTest extends AppHarness {

    private static DeviceDetailActivity detail(String deviceId) throws Exception {
        signIn();
        DeviceDetailActivity activity = start(DeviceDetailActivity.class, new Intent().putExtra("deviceId", deviceId));
        waitFor(() -> text(activity, R.id.detailStatus).length() > 0);
        return activity;
    }

    private static View row(DeviceDetailActivity activity, int index) {
        return ((LinearLayout) activity.findViewById(R.id.windowList)).getChildAt(index);
    }

    private static String rowText(DeviceDetailActivity activity, int index, int id) {
        return ((TextView) row(activity, index).findViewById(id)).getText().toString();
    }

    private static void awaitRow(DeviceDetailActivity activity, int index, int id, String expected) throws Exception {
        waitFor(() -> rowText(activity, index, id).equals(expected));
    }

    private static boolean screenKeptOn(DeviceDetailActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void detailShowsTheWindowsRefreshesAndTakesPushedStates() throws Exception {
        DeviceDetailActivity activity = detail("pc-study");
        assertEquals("书房电脑", text(activity, R.id.detailName));
        assertEquals("在线 · 版本 2.3.1 · 模式 后台", text(activity, R.id.detailStatus));
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.windowList)).getChildCount());
        assertEquals("client.exe · 运行中", rowText(activity, 0, R.id.windowMeta));
        assertEquals("流程：daily-tasks\n节点：领取奖励", rowText(activity, 0, R.id.windowFlow));
        assertEquals("上报：已完成 3 轮", rowText(activity, 0, R.id.windowReport));
        assertEquals("流程：shop-refresh（已加载）", rowText(activity, 2, R.id.windowFlow));
        assertTrue(screenKeptOn(activity));
        View first = row(activity, 0);
        JsonObject state = ApiClient.get(app(), "/api/remote/account/devices/pc-study");
        JsonArray windows = state.getAsJsonObject("state").getAsJsonArray("windows");
        windows.get(0).getAsJsonObject().addProperty("status", "idle");
        windows.remove(1);
        DeviceEventStore.publish("pc-study", state);
        waitFor(() -> ((LinearLayout) activity.findViewById(R.id.windowList)).getChildCount() == 2);
        assertSame(first, row(activity, 0));
        assertEquals("client.exe · 空闲", rowText(activity, 0, R.id.windowMeta));
        assertFalse(screenKeptOn(activity));
        long loads = count("GET /api/remote/account/devices/pc-study");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> count("GET /api/remote/account/devices/pc-study") == loads + 1
                && ((LinearLayout) activity.findViewById(R.id.windowList)).getChildCount() == 3);
    }

    @Test
    public void windowCommandsChangeTheDeviceAndReload() throws Exception {
        DeviceDetailActivity activity = detail("pc-study");
        row(activity, 0).findViewById(R.id.windowPause).performClick();
        awaitRow(activity, 0, R.id.windowMeta, "client.exe · 已暂停");
        assertTrue(row(activity, 0).findViewById(R.id.windowResume).isEnabled());
        row(activity, 0).findViewById(R.id.windowResume).performClick();
        awaitRow(activity, 0, R.id.windowMeta, "client.exe · 运行中");
        row(activity, 0).findViewById(R.id.windowStop).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        awaitRow(activity, 0, R.id.windowMeta, "client.exe · 空闲");
        row(activity, 2).findViewById(R.id.windowStart).performClick();
        awaitRow(activity, 2, R.id.windowMeta, "client.exe · 运行中");
        assertFalse(row(activity, 2).findViewById(R.id.windowStart).isEnabled());
    }

    @Test
    public void checkBoxIsHeldUntilTheServerAgreesAndRestoredWhenItFails() throws Exception {
        DeviceDetailActivity activity = detail("pc-study");
        CheckBox box = row(activity, 1).findViewById(R.id.windowChecked);
        JsonObject stale = ApiClient.get(app(), "/api/remote/account/devices/pc-study");
        box.performClick();
        waitFor(() -> REQUESTS.contains("GET /api/remote/account/devices/pc-study/commands/cmd-1"));
        DeviceEventStore.publish("pc-study", stale);
        waitFor(() -> !box.isEnabled());
        assertTrue(box.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(box::isEnabled);
        assertTrue(box.isChecked());
        assertTrue(row(activity, 1).findViewById(R.id.windowFlowPick).isEnabled());

        OVERRIDES.put("POST /api/remote/account/devices/pc-study/commands", "200 {\"id\":\"c1\",\"status\":\"PENDING\"}");
        OVERRIDES.put("GET /api/remote/account/devices/pc-study/commands/c1", "200 {\"status\":\"FAILED\"}");
        box.performClick();
        assertFalse(box.isChecked());
        waitFor(() -> REQUESTS.contains("GET /api/remote/account/devices/pc-study/commands/c1"));
        waitFor(() -> box.isChecked() && box.isEnabled());
    }

    @Test
    public void closingTheScreenEndsTheCheckBoxWait() throws Exception {
        signIn();
        ActivityController<DeviceDetailActivity> screen = Robolectric.buildActivity(DeviceDetailActivity.class, new Intent().putExtra("deviceId", "pc-study")).setup();
        waitFor(() -> text(screen.get(), R.id.detailStatus).length() > 0);
        OVERRIDES.put("POST /api/remote/account/devices/pc-study/commands", "200 {\"id\":\"c2\",\"status\":\"PENDING\"}");
        OVERRIDES.put("GET /api/remote/account/devices/pc-study/commands/c2", "200 {\"status\":\"PENDING\"}");
        row(screen.get(), 1).findViewById(R.id.windowChecked).performClick();
        waitFor(() -> REQUESTS.contains("GET /api/remote/account/devices/pc-study/commands/c2"));
        screen.pause().stop().destroy();
        Thread.sleep(100);
        long polls = count("GET /api/remote/account/devices/pc-study/commands/c2");
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(polls, count("GET /api/remote/account/devices/pc-study/commands/c2"));
    }

    @Test
    public void recentFlowIsLoadedAfterConfirming() throws Exception {
        DeviceDetailActivity activity = detail("pc-study");
        row(activity, 2).findViewById(R.id.windowFlowPick).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        awaitRow(activity, 2, R.id.windowFlow, "流程：dungeon-loop（已加载）");
    }

    @Test
    public void shutdownAsksAndTurnsTheDeviceOff() throws Exception {
        DeviceDetailActivity activity = detail("pc-study");
        activity.findViewById(R.id.shutdownButton).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> text(activity, R.id.detailStatus).startsWith("离线"));
        assertEquals("设备离线，无法操作窗口", text(activity, R.id.detailMessage));
        assertFalse(activity.findViewById(R.id.shutdownButton).isEnabled());
        assertFalse(row(activity, 0).findViewById(R.id.windowStop).isEnabled());
    }

    @Test
    public void refusedShutdownShowsTheServerMessage() throws Exception {
        DeviceDetailActivity activity = detail("pc-study");
        OVERRIDES.put("POST /api/remote/account/devices/pc-study/commands", "409 {\"message\":\"设备忙\"}");
        activity.findViewById(R.id.shutdownButton).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> text(activity, R.id.detailMessage).equals("设备忙"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offlineDeviceShowsNoWindowsAndDisablesShutdown() throws Exception {
        DeviceDetailActivity activity = detail("pc-office");
        assertEquals("设备离线，无法操作窗口", text(activity, R.id.detailMessage));
        assertEquals("暂无可用窗口", ((TextView) row(activity, 0)).getText().toString());
        assertFalse(activity.findViewById(R.id.shutdownButton).isEnabled());
    }
}
