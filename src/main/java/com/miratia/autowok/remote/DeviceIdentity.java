/*
 * Supplies an identifier from the Android ID setting, falling back to a fixed placeholder when it
 * is empty, plus a device name built from manufacturer and model.
 */
package com.miratia.autowok.remote;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class DeviceIdentity {
    private DeviceIdentity() {}

    public static String get(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null || androidId.isEmpty() ? "android-unknown" : androidId;
    }

    public static String name() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
