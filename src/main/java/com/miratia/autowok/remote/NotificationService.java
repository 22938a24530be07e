/*
 * Foreground service that keeps the account's server-sent-events stream open while a session is
 * stored. The RECONNECT action refreshes the tokens through ApiClient.ensureSession (the stream makes
 * no refresh of its own), then opens ApiClient.openEventSource; a RECONNECT while a stream is open or
 * opening changes nothing. The link state goes to SseStatusStore: each attempt reports reconnecting,
 * the stream's opening 1, a failure or close 2, and a new attempt follows RECONNECT_DELAY_MS later.
 * Pushed device states go to DeviceEventStore, pushed notifications become Android notifications.
 * All stream state is touched on the main thread; logout's stopService ends the stream in onDestroy.
 */
package com.miratia.autowok.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

public class NotificationService extends Service {
    public static final String ACTION_RECONNECT = "com.miratia.autowok.remote.RECONNECT";
    /** The stand-in in stubs/ serves the same path and event names. */
    static final String EVENTS_PATH = "/api/remote/account/events";
    static final long RECONNECT_DELAY_MS = 5000;
    private static final String LINK_CHANNEL = "yys_link";
    private static final String PUSH_CHANNEL = "yys_push";
    private static final int LINK_NOTIFICATION_ID = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Runnable reconnectTask = this::connect;
    private EventSource eventSource;
    private boolean connecting;
    private boolean destroyed;
    private int nextPushId = 100;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(LINK_CHANNEL, "实时连接", NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL, "远程通知", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(LINK_NOTIFICATION_ID, linkNotification(SseStatusStore.getState()));
        if (!hasSession()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent == null || ACTION_RECONNECT.equals(intent.getAction())) connect();
        return START_STICKY;
    }

    private boolean hasSession() {
        return !TextUtils.isEmpty(ApiClient.SessionStore.getToken(this))
                || !TextUtils.isEmpty(ApiClient.SessionStore.getRefreshToken(this));
    }

    private void connect() {
        if (destroyed || eventSource != null || connecting) return;
        handler.removeCallbacks(reconnectTask);
        connecting = true;
        report(SseStatusStore.RECONNECTING);
        executor.execute(() -> {
            boolean ready = ApiClient.ensureSession(this);
            handler.post(() -> {
                connecting = false;
                if (destroyed) return;
                if (ready) {
                    eventSource = ApiClient.openEventSource(this, EVENTS_PATH, listener);
                } else if (hasSession()) {
                    dropped(null);
                } else {
                    // The refresh was refused and ApiClient cleared the session: nothing to keep open.
                    report(SseStatusStore.DISCONNECTED);
                    stopSelf();
                }
            });
        });
    }

    /** Called on the main thread when the stream given (or, with null, the attempt) has ended. */
    private void dropped(EventSource source) {
        if (destroyed || source != eventSource) return;
        eventSource = null;
        report(SseStatusStore.DISCONNECTED);
        handler.postDelayed(reconnectTask, RECONNECT_DELAY_MS);
    }

    private final EventSourceListener listener = new EventSourceListener() {
        @Override
        public void onOpen(EventSource source, Response response) {
            handler.post(() -> {
                if (!destroyed && source == eventSource) report(SseStatusStore.CONNECTED);
            });
        }

        @Override
        public void onEvent(EventSource source, String id, String type, String data) {
            try {
                JsonObject event = JsonParser.parseString(data).getAsJsonObject();
                if ("device-state".equals(type)) {
                    DeviceEventStore.publish(event.has("deviceId") ? event.get("deviceId").getAsString() : null, event);
                } else if ("notification".equals(type)) {
                    handler.post(() -> postPush(event));
                }
            } catch (Exception ignored) {
                // An event that is not a JSON object is skipped.
            }
        }

        @Override
        public void onClosed(EventSource source) {
            handler.post(() -> dropped(source));
        }

        @Override
        public void onFailure(EventSource source, Throwable error, Response response) {
            handler.post(() -> dropped(source));
        }
    };

    private void report(int state) {
        SseStatusStore.setState(state);
        getSystemService(NotificationManager.class).notify(LINK_NOTIFICATION_ID, linkNotification(state));
    }

    private Notification linkNotification(int state) {
        String text = state == SseStatusStore.CONNECTED ? "实时连接已建立"
                : state == SseStatusStore.DISCONNECTED ? "实时连接已断开" : "正在连接…";
        return new NotificationCompat.Builder(this, LINK_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
    }

    private void postPush(JsonObject event) {
        if (destroyed) return;
        String title = event.has("title") ? event.get("title").getAsString() : getString(R.string.app_name);
        String body = event.has("body") ? event.get("body").getAsString() : "";
        getSystemService(NotificationManager.class).notify(nextPushId++, new NotificationCompat.Builder(this, PUSH_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacks(reconnectTask);
        if (eventSource != null) eventSource.cancel();
        eventSource = null;
        executor.shutdownNow();
        SseStatusStore.setState(SseStatusStore.DISCONNECTED);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
