/*
 * Tests the notification service's event stream together with the screens that follow it.
 * SseStatusStore holds the connection state shown by the list screen's dot; runServices lets
 * started services run, and STREAMS holds the open stream exchanges so a test can drop them. A
 * command posted through ApiClient or an event pushed by the account service arrives over the
 * stream and either redraws the detail screen or posts a notification.
 */
package com.miratia.autowok.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;

import java.time.Duration;

public class NotificationServiceTest extends AppHarness {

    /**
     * The dot's colour is its background tint; a null tint counts as no match.
     */
    private static boolean dotIs(View dot, int color) {
        return dot.getBackgroundTintList() != null && dot.getBackgroundTintList().getDefaultColor() == color;
    }

    @Test
    public void linkStateColoursTheListDotThroughADropAndAReconnect() throws Exception {
        signIn();
        DeviceListActivity list = start(DeviceListActivity.class, new Intent());
        runServices();
        View dot = list.findViewById(R.id.sseStatusDot);
        waitFor(() -> SseStatusStore.getState() == SseStatusStore.CONNECTED && dotIs(dot, 0xFF16A34A));
        app().startService(new Intent(app(), NotificationService.class).setAction(NotificationService.ACTION_RECONNECT));
        runServices();
        // Closing every open stream exchange drops the connection; the dot must turn red and no
        // new stream request may start before the reconnect delay.
        STREAMS.forEach(HttpExchange::close);
        waitFor(() -> SseStatusStore.getState() == SseStatusStore.DISCONNECTED && dotIs(dot, 0xFFDC2626));
        assertEquals(1, count("GET " + NotificationService.EVENTS_PATH));
        // Advancing the main looper by the reconnect delay runs the scheduled reconnect, which
        // opens the second stream request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NotificationService.RECONNECT_DELAY_MS));
        waitFor(() -> SseStatusStore.getState() == SseStatusStore.CONNECTED && count("GET " + NotificationService.EVENTS_PATH) == 2);
    }

    @Test
    public void commandFromAnotherClientRedrawsTheOpenDetailScreen() throws Exception {
        signIn();
        DeviceDetailActivity detail = start(DeviceDetailActivity.class, new Intent().putExtra("deviceId", "pc-study"));
        runServices();
        LinearLayout windows = detail.findViewById(R.id.windowList);
        // The stream must be connected and the three windows shown before the command is posted,
        // or the event could arrive before the screen listens.
        waitFor(() -> SseStatusStore.getState() == SseStatusStore.CONNECTED && windows.getChildCount() == 3);
        JsonObject stop = JsonParser.parseString("{\"type\":\"STOP_WINDOW\",\"payload\":{\"id\":\"w1\"}}").getAsJsonObject();
        // The command is posted as another client would, so the detail screen can learn of it only
        // through the event stream.
        ApiClient.post(app(), "/api/remote/account/devices/pc-study/commands", stop);
        waitFor(() -> ((TextView) windows.getChildAt(0).findViewById(R.id.windowMeta)).getText().toString().equals("client.exe · 空闲"));
        // The device was fetched once only, so the redraw came from the event without a new fetch.
        assertEquals(1, count("GET /api/remote/account/devices/pc-study"));
    }

    @Test
    public void pushedNotificationIsPosted() throws Exception {
        signIn();
        app().startService(new Intent(app(), NotificationService.class).setAction(NotificationService.ACTION_RECONNECT));
        runServices();
        waitFor(() -> SseStatusStore.getState() == SseStatusStore.CONNECTED);
        JsonObject notice = new JsonObject();
        notice.addProperty("title", "流程已完成");
        notice.addProperty("body", "窗口一 已完成日常任务");
        // Pushes a notification event with a title and body; the service must post a system
        // notification with the same title.
        service.push("notification", notice);
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "流程已完成".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }
}
