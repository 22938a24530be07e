/*
 * Shows the signed-in account's devices and profile header, and keeps the user logged in to the
 * remote service. onCreate wires the views and menu, then starts the device-list and profile
 * requests. Network calls run one at a time on a single background thread, and results are posted
 * back to the UI thread. The shared devices list is replaced only on the UI thread, and the inner
 * adapter reads it to draw each row. onResume and onPause add and remove a listener that recolours
 * the connection dot, and logout clears local session state before returning to the login screen.
 */
package com.miratia.autowok.remote;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DeviceListActivity extends BaseActivity {
    private ProgressBar progress;
    private TextView status;
    private ShapeableImageView avatarImage;
    private TextView avatarInitial;
    private TextView accountName;
    private TextView accountPlan;
    private View sseStatusDot;
    private SwipeRefreshLayout swipeRefresh;
    private DeviceAdapter adapter;
    /**
     * A single thread runs the device load, profile fetch, avatar download and logout one after
     * another, in submission order. onDestroy interrupts it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Backing list for DeviceAdapter; load replaces it wholesale on the UI thread, so the adapter
     * never sees a half-filled list.
     */
    private final List<JsonObject> devices = new ArrayList<>();
    private final OkHttpClient avatarHttp = ApiClient.newPinnedClient();
    /**
     * Kept in a field so that onResume and onPause add and remove the very same listener instance;
     * a fresh method reference each time would not match on removal.
     */
    private final SseStatusStore.Listener sseListener = this::updateSseStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        AppUpdateManager.check(this);
        getWindow().setStatusBarColor(0xFFF4F6F8);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        progress = findViewById(R.id.listProgress);
        status = findViewById(R.id.listStatus);
        avatarImage = findViewById(R.id.accountAvatarImage);
        avatarInitial = findViewById(R.id.accountAvatarInitial);
        accountName = findViewById(R.id.accountName);
        accountPlan = findViewById(R.id.accountPlan);
        sseStatusDot = findViewById(R.id.sseStatusDot);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        RecyclerView list = findViewById(R.id.deviceList);
        adapter = new DeviceAdapter();
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // A swipe calls load while the pull-to-refresh spinner is already showing, which is why
        // load hides the centre progress bar in that case.
        swipeRefresh.setOnRefreshListener(this::load);
        findViewById(R.id.accountMenuButton).setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(this, v);
            menu.getMenu().add("刷新");
            menu.getMenu().add("设置");
            menu.getMenu().add("退出登录");
            menu.setOnMenuItemClickListener(item -> {
                // Menu items are told apart by comparing their titles, so the text here must match
                // the titles added above exactly.
                if ("刷新".contentEquals(item.getTitle())) {
                    load();
                } else if ("设置".contentEquals(item.getTitle())) {
                    startActivity(new Intent(this, SettingsActivity.class));
                } else if ("退出登录".contentEquals(item.getTitle())) {
                    confirmLogout();
                }
                return true;
            });
            menu.show();
        });
        // Permission and battery prompts come before the first requests, so the dialogs show while
        // the list is still loading.
        ensureNotificationPermission();
        ensureBatteryOptimization();
        load();
        loadProfile();
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("确定退出当前账号？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", (dialog, which) -> executor.execute(() -> {
                    try {
                        ApiClient.logout();
                    } catch (Exception ignored) {
                    }
                    ApiClient.SessionStore.clear(this);
                    SavedLoginStore.clear(this);
                    // The notification service is stopped here, and onResume only restarts it when
                    // a token is stored, so it stays stopped after logout.
                    stopService(new Intent(this, NotificationService.class));
                    runOnUiThread(() -> {
                        Intent intent = new Intent(this, LoginActivity.class);
                        // Clearing the task removes this activity from the back stack, so Back on
                        // the login screen cannot return to the device list.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    });
                }))
                .show();
    }

    private void ensureBatteryOptimization() {
        // Prompt at most once per app version while battery optimization is still active.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;
            SharedPreferences sp = getSharedPreferences("yys_settings", MODE_PRIVATE);
            int code = versionCode();
            if (sp.getInt("battery_prompt_version", -1) == code) return;
            // The version is recorded before the dialog shows, so choosing "not now" or dismissing
            // the dialog still counts as this version's one prompt.
            sp.edit().putInt("battery_prompt_version", code).apply();
            new AlertDialog.Builder(this)
                    .setTitle("后台在线提示")
                    .setMessage("为保证退到后台后仍能接收远程通知，请允许本应用忽略电池优化。\n\n部分手机还需要在“自启动”或“后台高耗电”中允许本应用。")
                    .setPositiveButton("去开启", (dialog, which) -> openBatterySettings())
                    .setNeutralButton("应用设置", (dialog, which) -> openAppSettings())
                    .setNegativeButton("暂不", null)
                    .show();
        } catch (Exception ignored) {
        }
    }

    private int versionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
            // If package info cannot be read, 0 is used as the version, so the prompt is still
            // limited to once while the lookup keeps failing.
            return 0;
        }
    }

    private void openBatterySettings() {
        try {
            startActivity(new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception error) {
            // Some devices have no screen for this intent; opening the app's own settings page is
            // the fallback.
            openAppSettings();
        }
    }

    private void openAppSettings() {
        try {
            startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {
        }
    }

    private void ensureNotificationPermission() {
        // On API 33 and later the runtime permission is requested; on older versions notifications
        // can only be turned off in settings, so a toast is shown instead.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3001);
        } else if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Toast.makeText(this, "请开启通知权限，否则后台服务通知不会显示", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so the activity and its state
        // stay alive when the user presses Back.
        moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reconnect action is sent only with a stored token, so a logged-out session does not
        // start the foreground service.
        if (!ApiClient.SessionStore.getToken(this).isEmpty()) {
            ContextCompat.startForegroundService(this, new Intent(this, NotificationService.class).setAction(NotificationService.ACTION_RECONNECT));
        }
        // Registration is paired with removal in onPause, so the dot is only updated while this
        // screen is in the foreground.
        SseStatusStore.addListener(sseListener);
    }

    @Override
    protected void onPause() {
        SseStatusStore.removeListener(sseListener);
        super.onPause();
    }

    private void loadProfile() {
        executor.execute(() -> {
            try {
                JsonObject me = ApiClient.get(this, "/api/account/me");
                // Errors go to handleApiError from the base class; the header then keeps its
                // previous contents.
                runOnUiThread(() -> applyProfile(me));
            } catch (Exception e) {
                runOnUiThread(() -> handleApiError(e));
            }
        });
    }

    private void applyProfile(JsonObject me) {
        // The response can arrive after the activity has started closing, so its views are left
        // untouched then.
        if (isFinishing() || isDestroyed()) return;
        String nickname = string(me, "nickname", "");
        String email = string(me, "email", "");
        String displayName = nickname.isEmpty() ? email : nickname;
        accountName.setText(displayName);
        // The initial is the first character of the nickname, or of the email when there is no
        // nickname, upper-cased; "?" is used when both are empty.
        avatarInitial.setText(displayName.isEmpty() ? "?" : displayName.substring(0, 1).toUpperCase());
        JsonObject entitlements = me.has("entitlements") && me.get("entitlements").isJsonObject()
                ? me.getAsJsonObject("entitlements")
                : new JsonObject();
        accountPlan.setText(formatPlan(entitlements));
        String avatarUrl = string(me, "avatarUrl", "");
        // With no avatar URL the image is cleared and the initial letter shows; otherwise the
        // initial stays visible until a bitmap has been decoded.
        if (avatarUrl.isEmpty()) {
            avatarImage.setImageDrawable(null);
            avatarInitial.setVisibility(View.VISIBLE);
        } else {
            loadAvatar(avatarUrl);
        }
    }

    private static String formatPlan(JsonObject entitlements) {
        String planName = string(entitlements, "planName", "");
        if (planName.isEmpty()) planName = "免费版";
        // A missing "trial" key counts as not a trial.
        boolean isTrial = entitlements.has("trial") && entitlements.get("trial").getAsBoolean();
        String expiresAt = string(entitlements, "expiresAt", "");
        if (expiresAt.isEmpty()) return planName;
        try {
            Instant expireTime = Instant.parse(expiresAt);
            Instant now = Instant.now();
            long seconds = Duration.between(now, expireTime).getSeconds();
            // A zero or negative remaining time shows the plan name with an "expired" suffix,
            // whatever the trial flag.
            if (seconds <= 0) return planName + " · 已到期";
            // Integer ceiling of seconds over days, so any partial day counts as a whole one: 1
            // second gives 1, 86400 gives 1, 90000 gives (90000+86399)/86400 = 2.
            long days = (seconds + 86399) / 86400;
            return (isTrial ? "试用" : planName) + " · 剩余 " + days + " 天";
        } catch (Exception ignored) {
            return planName;
        }
    }

    private void loadAvatar(String avatarUrl) {
        // Values starting with "http" are used as they are; relative paths are joined to the fixed
        // server base with exactly one slash, so "a/b.png" and "/a/b.png" give the same URL.
        String absoluteUrl = avatarUrl.startsWith("http")
                ? avatarUrl
                : "https://remote-server.example" + (avatarUrl.startsWith("/") ? avatarUrl : "/" + avatarUrl);
        executor.execute(() -> {
            Request request = new Request.Builder().url(absoluteUrl).build();
            // try-with-resources closes the response and its body on every path, including the
            // early returns.
            try (Response response = avatarHttp.newCall(request).execute()) {
                // A failed or empty response, or bytes that do not decode to an image, leave the
                // initial letter visible.
                if (!response.isSuccessful() || response.body() == null) return;
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                if (bitmap == null) return;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    avatarImage.setImageBitmap(bitmap);
                    avatarInitial.setVisibility(View.GONE);
                });
            } catch (Exception ignored) {
            }
        });
    }

    private void updateSseStatus(int state) {
        // Guards against a call made before onCreate has found the dot view.
        if (sseStatusDot == null) return;
        int color;
        String description;
        // Connected and disconnected each show their own text; every other value shows
        // "reconnecting".
        if (state == SseStatusStore.CONNECTED) {
            color = 0xFF16A34A;
            description = "SSE 已连接";
        } else if (state == SseStatusStore.DISCONNECTED) {
            color = 0xFFDC2626;
            description = "SSE 已断线";
        } else {
            color = 0xFFF59E0B;
            description = "SSE 正在重连";
        }
        sseStatusDot.setBackgroundTintList(ColorStateList.valueOf(color));
        sseStatusDot.setContentDescription(description);
    }

    private void load() {
        // When the swipe spinner is already showing, the centre progress bar stays hidden so two
        // indicators do not appear at once.
        boolean hasRefreshIndicator = swipeRefresh != null && swipeRefresh.isRefreshing();
        progress.setVisibility(hasRefreshIndicator ? View.GONE : View.VISIBLE);
        setStatusText("");
        executor.execute(() -> {
            try {
                // Only the first page of up to 50 devices is requested; no further pages are
                // fetched.
                JsonObject data = ApiClient.get(this, "/api/remote/account/devices?page=0&size=50");
                // A response without "items" is treated as an empty list, which shows the "no
                // devices" text.
                JsonArray items = data.has("items") ? data.getAsJsonArray("items") : new JsonArray();
                List<JsonObject> result = new ArrayList<>();
                for (JsonElement item : items) if (item.isJsonObject()) result.add(item.getAsJsonObject());
                runOnUiThread(() -> {
                    // The list is cleared and refilled on the UI thread, right before
                    // notifyDataSetChanged, so the adapter always counts and binds the same
                    // contents.
                    devices.clear();
                    devices.addAll(result);
                    adapter.notifyDataSetChanged();
                    progress.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    setStatusText(devices.isEmpty() ? "暂无设备" : "");
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    // When handleApiError reports that it handled the error, the raw exception
                    // message is not shown.
                    if (handleApiError(e)) return;
                    setStatusText(e.getMessage());
                });
            }
        });
    }

    private void setStatusText(String message) {
        // A null message, such as an exception with no message, is shown as empty and hides the
        // status view.
        status.setText(message == null ? "" : message);
        status.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static String string(JsonObject object, String key, String fallback) {
        // A missing key or a JSON null gives the fallback; any other value is read through
        // getAsString.
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback;
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the running task and drops queued ones, so pending loads stop
        // when the activity is destroyed.
        executor.shutdownNow();
        super.onDestroy();
    }

    private final class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Rows read the activity's shared devices list directly; getItemCount returns its
            // size.
            JsonObject device = devices.get(position);
            holder.name.setText(string(device, "deviceName", "未命名设备"));
            // A missing "online" key shows the device as offline.
            boolean online = device.has("online") && device.get("online").getAsBoolean();
            holder.online.setText(online ? "在线" : "离线");
            holder.online.setTextColor(online ? Color.rgb(4, 120, 87) : Color.rgb(107, 114, 128));
            String version = string(device, "clientVersion", "-");
            String mode = string(device, "runMode", "-");
            holder.info.setText("版本 " + version + " · 模式 " + mode);
            JsonObject state = device.has("state") && device.get("state").isJsonObject() ? device.getAsJsonObject("state") : null;
            // A device with no "state" object, or with a "windows" value that is not an array,
            // shows zero windows.
            int windows = state != null && state.has("windows") && state.get("windows").isJsonArray() ? state.getAsJsonArray("windows").size() : 0;
            int running = 0;
            // Counts only window objects whose "status" is exactly "running"; for three windows
            // with two running the summary reads 3 windows, 2 running.
            if (state != null && state.has("windows") && state.get("windows").isJsonArray()) for (JsonElement item : state.getAsJsonArray("windows")) if (item.isJsonObject() && item.getAsJsonObject().has("status") && "running".equals(item.getAsJsonObject().get("status").getAsString())) running++;
            holder.summary.setText("窗口 " + windows + " 个 · 运行中 " + running + " 个");
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(DeviceListActivity.this, DeviceDetailActivity.class);
                // The ID is read when the row is clicked; a device without one opens the detail
                // screen with an empty ID.
                intent.putExtra("deviceId", string(device, "deviceId", ""));
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() { return devices.size(); }

        /**
         * Caches the four row text views so that binding a recycled row does not look them up
         * again.
         */
        final class Holder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView online;
            final TextView info;
            final TextView summary;
            Holder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.deviceName);
                online = itemView.findViewById(R.id.deviceOnline);
                info = itemView.findViewById(R.id.deviceInfo);
                summary = itemView.findViewById(R.id.deviceSummary);
            }
        }
    }
}
