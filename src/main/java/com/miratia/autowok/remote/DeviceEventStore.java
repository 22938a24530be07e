/*
 * Relays pushed device states to registered listeners, always delivering on the main thread; a
 * null id or state is dropped.
 */
package com.miratia.autowok.remote;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceEventStore {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list, so listeners can be added or removed while a delivery is iterating.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private DeviceEventStore() {}

    public interface Listener {
        void onDeviceState(String deviceId, JsonObject state);
    }

    public static void publish(String deviceId, JsonObject state) {
        if (deviceId == null || state == null) return;
        MAIN.post(() -> {
            for (Listener listener : LISTENERS) listener.onDeviceState(deviceId, state);
        });
    }

    public static void addListener(Listener listener) {
        // Duplicate registrations are ignored.
        if (listener != null && !LISTENERS.contains(listener)) LISTENERS.add(listener);
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }
}
