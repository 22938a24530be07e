/*
 * Confirms logout, then ends the server session and local state off the UI thread before
 * restarting at the login screen.
 */
package com.miratia.autowok.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

public final class SessionActions {

    private SessionActions() {
    }

    public static void confirmLogout(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("退出登录")
                .setMessage("确定退出当前账号？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", (dialog, which) -> performLogout(activity))
                .show();
    }

    private static void performLogout(Activity activity) {
        // Runs on a plain thread because the logout call does network work.
        new Thread(() -> {
            try {
                // A failed server logout is ignored, so local sign-out always proceeds.
                ApiClient.logout();
            } catch (Exception ignored) {
            }
            ApiClient.SessionStore.clear(activity);
            SavedLoginStore.clear(activity);
            activity.stopService(new Intent(activity, NotificationService.class));

            activity.runOnUiThread(() -> {
                Intent intent = new Intent(activity, LoginActivity.class);
                // Clearing the task removes every earlier screen from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            });
        }, "yys-logout").start();
    }
}
