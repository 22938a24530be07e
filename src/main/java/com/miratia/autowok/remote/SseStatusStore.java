/*
 * Holds the state of the live event link that NotificationService keeps open, and tells the screens
 * when it changes: 1 connected, 2 disconnected, any other value reconnecting. Listeners are always
 * called on the main thread, as DeviceEventStore does.
 */
package com.miratia.autowok.remote;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SseStatusStore {
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 2;
    public static final int RECONNECTING = 3;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile int state = DISCONNECTED;

    private SseStatusStore() {}

    public interface Listener {
        void onSseState(int state);
    }

    public static int getState() {
        return state;
    }

    public static void setState(int newState) {
        state = newState;
        MAIN.post(() -> {
            for (Listener listener : LISTENERS) listener.onSseState(newState);
        });
    }

    public static void addListener(Listener listener) {
        if (listener != null && !LISTENERS.contains(listener)) LISTENERS.add(listener);
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }
}
