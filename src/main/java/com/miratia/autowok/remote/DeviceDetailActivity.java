/*
 * Shows one remote device's status and its windows, and sends window and shutdown commands to it
 * through ApiClient. Device data arrives two ways: load fetches it on the single background
 * executor, and DeviceEventStore delivers pushed states. Both end in show on the main thread,
 * which rebuilds the window rows and stores lanStream and the recent-flow list. Each row's buttons
 * call execute, which posts a command and then reloads. Checkbox changes are the exception: they
 * are held in pendingWindowChecks until the server state matches or the command fails. Periodic
 * refresh and both listeners are active only between onResume and onPause.
 */
package com.miratia.autowok.remote;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceDetailActivity extends BaseActivity {
    /**
     * A single thread, so fetches, command posts and the polling in waitForCommand run one at a
     * time in submit order. A long poll therefore delays any loads queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private final List<JsonObject> currentWindows = new ArrayList<>();
    private final List<JsonObject> recentFlows = new ArrayList<>();
    /**
     * Holds checkbox values that were sent but not yet seen in server state, keyed by window id.
     * It is written on the main thread and cleared from both the executor and the main thread,
     * hence the concurrent map.
     */
    private final Map<String, Boolean> pendingWindowChecks = new ConcurrentHashMap<>();

    /**
     * Maps each window id to its inflated row, so show can rebind existing rows in place instead
     * of inflating new ones on every refresh.
     */
    private final Map<String, View> windowRows = new HashMap<>();
    private String deviceId;
    private boolean deviceOnline;
    private JsonObject lanStream;
    private TextView name;
    private TextView status;
    private View detailSseDot;
    private TextView message;
    private ProgressBar progress;
    private LinearLayout windowList;
    private LayoutInflater inflater;
    private View emptyWindowView;
    private MaterialButton shutdownButton;
    /**
     * Set when a fetch starts and cleared in show or in the error path, so fetches never overlap.
     * A pushed state reaching show also clears it.
     */
    private boolean loading;
    private boolean paused;

    /**
     * Reschedules itself 15 seconds after each run. onResume posts the first run and onPause
     * removes it, so polling happens only while the screen is visible.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            load(false);
            refreshHandler.postDelayed(this, 15_000);
        }
    };

    /**
     * Ignores events for other devices and events that arrive while paused. The pushed state goes
     * through the same show code as a fetched response, so it must have the same shape.
     */
    private final DeviceEventStore.Listener deviceListener = (eventDeviceId, state) -> {
        if (!paused && eventDeviceId != null && eventDeviceId.equals(deviceId)) {
            runOnUiThread(() -> show(state));
        }
    };

    private final SseStatusStore.Listener sseListener = this::updateDetailSseStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // A device id extra is required; without one the activity closes before any view is looked
        // up.
        deviceId = getIntent().getStringExtra("deviceId");
        if (TextUtils.isEmpty(deviceId)) {
            finish();
            return;
        }
        name = findViewById(R.id.detailName);
        status = findViewById(R.id.detailStatus);
        detailSseDot = findViewById(R.id.detailSseDot);
        message = findViewById(R.id.detailMessage);
        progress = findViewById(R.id.detailProgress);
        windowList = findViewById(R.id.windowList);
        inflater = LayoutInflater.from(this);
        shutdownButton = findViewById(R.id.shutdownButton);
        shutdownButton.setOnClickListener(v -> confirmShutdown());
        // Only the first load shows the spinner; later refreshes pass false.
        load(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Removing the task first keeps repeated resumes from stacking two refresh chains.
        refreshHandler.removeCallbacks(refreshTask);
        refreshHandler.postDelayed(refreshTask, 15_000);
        // 已登录时请求通知服务重新连接
        if (!ApiClient.SessionStore.getToken(this).isEmpty()) {
            Intent service = new Intent(this, NotificationService.class)
                    .setAction(NotificationService.ACTION_RECONNECT);
            ContextCompat.startForegroundService(this, service);
        }
        DeviceEventStore.addListener(deviceListener);
        SseStatusStore.addListener(sseListener);
        // Paints the dot from the current state immediately instead of waiting for a listener
        // call.
        updateDetailSseStatus(SseStatusStore.getState());
        // Reapplies the screen-on flag from the windows that were shown before the pause.
        updateKeepScreenOn();
    }

    @Override
    protected void onPause() {
        paused = true;
        refreshHandler.removeCallbacks(refreshTask);
        DeviceEventStore.removeListener(deviceListener);
        SseStatusStore.removeListener(sseListener);
        super.onPause();
    }

    private void updateDetailSseStatus(int state) {
        // Connected and disconnected each get their own tint, and any other value the third. The
        // null check covers the case where onCreate returned before finding the view.
        if (detailSseDot == null) return;
        int color = state == SseStatusStore.CONNECTED ? 0xFF16A34A
                : state == SseStatusStore.DISCONNECTED ? 0xFFDC2626
                : 0xFFF59E0B;
        detailSseDot.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    private void load(boolean spinner) {
        // A call made while a fetch is in flight is dropped, not queued; the timer tries again 15
        // seconds later.
        if (loading) return;
        loading = true;
        if (spinner) progress.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            try {
                JsonObject response = ApiClient.get(this, "/api/remote/account/devices/" + deviceId);
                runOnUiThread(() -> show(response));
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    loading = false;
                    // When handleApiError returns true, the spinner and message are left
                    // unchanged.
                    if (handleApiError(exception)) return;
                    progress.setVisibility(View.GONE);
                    message.setText(exception.getMessage());
                });
            }
        });
    }

    /**
     * Accepts either a full device response or a pushed state. Missing keys fall back to defaults.
     * A missing or non-object state gives no windows, no lanStream and no recent flows.
     */
    private void show(JsonObject response) {
        loading = false;
        progress.setVisibility(View.GONE);
        name.setText(string(response, "deviceName", "设备"));
        // When present, online must be a JSON boolean; when absent, the device counts as offline.
        boolean online = response.has("online") && response.get("online").getAsBoolean();
        deviceOnline = online;
        shutdownButton.setEnabled(online);
        if (!online) {
            message.setText("设备离线，无法操作窗口");
        } else {
            message.setText("");
        }
        status.setText((online ? "在线" : "离线") + " · 版本 " + string(response, "clientVersion", "-") + " · 模式 " + string(response, "runMode", "-"));
        JsonObject state = response.has("state") && response.get("state").isJsonObject()
                ? response.getAsJsonObject("state") : null;
        lanStream = state != null && state.has("lanStream") && state.get("lanStream").isJsonObject()
                ? state.getAsJsonObject("lanStream") : null;
        JsonArray windows = state != null && state.has("windows") && state.get("windows").isJsonArray()
                ? state.getAsJsonArray("windows") : new JsonArray();
        // Refilled below with only the object entries that have a non-empty id; updateKeepScreenOn
        // reads this list.
        currentWindows.clear();
        // An empty window list replaces every row with a single placeholder text view. That view
        // is created once and kept until windows reappear.
        if (windows.size() == 0) {
            if (windowRows.size() > 0) {
                for (View row : windowRows.values()) {
                    windowList.removeView(row);
                }
                windowRows.clear();
            }
            if (emptyWindowView == null) {
                TextView emptyView = new TextView(this);
                emptyWindowView = emptyView;
                emptyView.setText("暂无可用窗口");
                emptyView.setTextColor(0xFF6B7280);
                emptyWindowView.setPadding(0, 12, 0, 12);
                windowList.addView(emptyWindowView);
            }
        } else {
            // Any window present removes the placeholder before rows are added, so the placeholder
            // never sits among rows.
            if (emptyWindowView != null) {
                windowList.removeView(emptyWindowView);
                emptyWindowView = null;
            }
            Set<String> currentIds = new HashSet<>();
            // Entries that are not objects, or that lack an id, are skipped. A duplicate id
            // rebinds the same row with the later entry. Example: for ids [a, b] with existing
            // rows {a, c}, row a is rebound, row b is inflated and appended, and row c is removed
            // below.
            for (JsonElement element : windows) {
                if (!element.isJsonObject()) continue;
                JsonObject window = element.getAsJsonObject();
                String windowId = string(window, "id", "");
                if (TextUtils.isEmpty(windowId)) continue;
                currentWindows.add(window);
                currentIds.add(windowId);
                View row = windowRows.get(windowId);
                if (row == null) {
                    // New rows are appended at the end, so a window that appears later is shown
                    // after older ones whatever its position in the array.
                    row = inflater.inflate(R.layout.item_window, windowList, false);
                    windowList.addView(row);
                    windowRows.put(windowId, row);
                }
                bindWindowRow(row, window);
            }
            // 移除已消失窗口的卡片
            for (Map.Entry<String, View> entry : new ArrayList<>(windowRows.entrySet())) {
                // Loops over a copy of the entries, so removing from windowRows here does not
                // break the iteration.
                if (!currentIds.contains(entry.getKey())) {
                    windowList.removeView(entry.getValue());
                    windowRows.remove(entry.getKey());
                }
            }
        }
        // Runs after currentWindows is refilled, so the flag follows the latest statuses.
        updateKeepScreenOn();
        // Keeps only object entries; the flow picker lists whatever the last state reported.
        recentFlows.clear();
        for (JsonElement element : state != null && state.has("recentFlows") && state.get("recentFlows").isJsonArray()
                ? state.getAsJsonArray("recentFlows") : new JsonArray()) {
            if (element.isJsonObject()) recentFlows.add(element.getAsJsonObject());
        }
    }

    /**
     * Keeps the screen on while any shown window has status running, paused ones included, and
     * clears the flag otherwise.
     */
    private void updateKeepScreenOn() {
        boolean hasRunning = false;
        for (JsonObject w : currentWindows) {
            if ("running".equals(string(w, "status", ""))) {
                hasRunning = true;
                break;
            }
        }
        if (hasRunning) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void bindWindowRow(View row, JsonObject window) {
        String windowId = string(window, "id", "");
        // Any status other than running counts as idle.
        boolean running = "running".equals(string(window, "status", "idle"));
        boolean windowPaused = window.has("paused") && window.get("paused").getAsBoolean();
        boolean checked = window.has("selected") && window.get("selected").getAsBoolean();
        // A pending value overrides the server's value until the server reports the same value;
        // then the pending entry is dropped. Example: the user checks a box, so pending is true. A
        // refresh that still says false shows the box checked and locked. The next refresh that
        // says true clears the pending entry and unlocks the box.
        Boolean pendingChecked = pendingWindowChecks.get(windowId);
        if (pendingChecked != null) {
            if (pendingChecked == checked) {
                pendingWindowChecks.remove(windowId);
            } else {
                checked = pendingChecked;
            }
        }
        String stateText = !running ? "空闲" : windowPaused ? "已暂停" : "运行中";
        CheckBox checkedView = row.findViewById(R.id.windowChecked);
        TextView title = row.findViewById(R.id.windowTitle);
        TextView meta = row.findViewById(R.id.windowMeta);
        TextView flowView = row.findViewById(R.id.windowFlow);
        TextView report = row.findViewById(R.id.windowReport);
        MaterialButton shot = row.findViewById(R.id.windowScreenshot);
        MaterialButton live = row.findViewById(R.id.windowLive);
        MaterialButton pause = row.findViewById(R.id.windowPause);
        MaterialButton resume = row.findViewById(R.id.windowResume);
        MaterialButton stop = row.findViewById(R.id.windowStop);
        MaterialButton flow = row.findViewById(R.id.windowFlowPick);
        MaterialButton start = row.findViewById(R.id.windowStart);
        // The listener is cleared before setChecked, so the programmatic update does not send a
        // command.
        checkedView.setOnCheckedChangeListener(null);
        checkedView.setChecked(checked);
        // The box stays disabled while a change for this window is pending, so at most one
        // SET_WINDOW_CHECKED per window is in flight.
        checkedView.setEnabled(deviceOnline && !running && !pendingWindowChecks.containsKey(windowId));
        checkedView.setOnCheckedChangeListener((button, isChecked) -> {
            if (!deviceOnline) return;
            // The value is recorded as pending before sending, so a refresh that arrives in the
            // meantime keeps the box as the user set it.
            pendingWindowChecks.put(windowId, isChecked);
            execute("SET_WINDOW_CHECKED", windowId, isChecked, null);
        });
        title.setText(string(window, "title", "未命名窗口"));
        meta.setText(string(window, "process", "-") + " · " + stateText);
        String flowId = string(window, "flow", "");
        String nodeName = string(window, "node", "");
        boolean flowLoaded = window.has("flowLoaded") && window.get("flowLoaded").getAsBoolean();
        if (flowId.isEmpty() && nodeName.isEmpty()) {
            flowView.setVisibility(View.GONE);
        } else {
            StringBuilder sb = new StringBuilder();
            if (!flowId.isEmpty()) {
                sb.append("流程：").append(flowId);
                // The loaded marker appears only when the window is idle.
                if (flowLoaded && !running) sb.append("（已加载）");
            }
            if (!nodeName.isEmpty()) {
                if (sb.length() > 0) sb.append("\n");
                sb.append("节点：").append(nodeName);
            }
            flowView.setText(sb);
            flowView.setVisibility(View.VISIBLE);
        }
        JsonObject reportObject = window.has("report") && window.get("report").isJsonObject() ? window.getAsJsonObject("report") : null;
        String reportText = reportObject == null ? "" : string(reportObject, "text", "");
        if (!reportText.isEmpty()) {
            report.setText("上报：" + reportText);
            report.setVisibility(View.VISIBLE);
        } else {
            report.setVisibility(View.GONE);
        }
        // Each control's enabled state follows the row state. Pause needs a running, unpaused
        // window and resume needs a paused one. Flow pick needs a checked idle window, and start
        // additionally needs its flow loaded.
        shot.setEnabled(deviceOnline);
        pause.setEnabled(deviceOnline && running && !windowPaused);
        resume.setEnabled(deviceOnline && running && windowPaused);
        stop.setEnabled(deviceOnline && running);
        flow.setEnabled(deviceOnline && checked && !running);
        start.setEnabled(deviceOnline && checked && !running && flowLoaded);
        // Listeners are replaced on every bind, so a reused row captures the current window object
        // and id.
        start.setOnClickListener(v -> execute("START_WINDOW_FLOW", windowId, null, null));
        shot.setOnClickListener(v -> {
            if (!deviceOnline) {
                message.setText("设备离线，无法截图");
                return;
            }
            Intent intent = new Intent(this, ScreenshotActivity.class)
                    .putExtra("deviceId", deviceId)
                    .putExtra("windowId", windowId)
                    .putExtra("windowTitle", string(window, "title", "窗口截图"));
            startActivity(intent);
        });
        // Live view needs the lanStream from the last state. lanStream is read at click time, so
        // if a later state drops it the click does nothing.
        live.setEnabled(deviceOnline && lanStream != null);
        live.setOnClickListener(v -> {
            if (lanStream == null) return;
            // A missing port is sent as 0, and a missing host or token as an empty string.
            Intent intent = new Intent(this, LiveStreamActivity.class)
                    .putExtra("windowId", windowId)
                    .putExtra("lanHost", string(lanStream, "host", ""))
                    .putExtra("lanPort", lanStream.has("port") ? lanStream.get("port").getAsInt() : 0)
                    .putExtra("lanToken", string(lanStream, "token", ""));
            startActivity(intent);
        });
        pause.setOnClickListener(v -> sendWindow("PAUSE_WINDOW", windowId, false));
        resume.setOnClickListener(v -> sendWindow("RESUME_WINDOW", windowId, false));
        // Only stop goes through a confirmation dialog first.
        stop.setOnClickListener(v -> sendWindow("STOP_WINDOW", windowId, true));
        flow.setOnClickListener(v -> showFlowPicker(windowId, string(window, "title", "窗口")));
    }

    private void showListDialog(String title, String[] items, DialogInterface.OnClickListener listener) {
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        listView.setDivider(new ColorDrawable(Color.rgb(229, 231, 235)));
        // The divider is one density-independent pixel rounded to whole pixels, with a minimum of
        // 1. Example: density 2.75 gives (int) 3.25 = 3.
        listView.setDividerHeight(Math.max(1, (int) (getResources().getDisplayMetrics().density + 0.5f)));
        listView.setPadding(0, 8, 0, 8);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(listView)
                .setNegativeButton("取消", null)
                .create();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog is dismissed first, then the clicked position is passed to the listener
            // as its which argument.
            dialog.dismiss();
            listener.onClick(dialog, position);
        });
        dialog.show();
    }

    private void showFlowPicker(String windowId, String windowTitle) {
        if (!deviceOnline) {
            message.setText("设备离线，无法加载流程");
            return;
        }
        // Copies the list so the indexes stay valid even if a refresh clears recentFlows while the
        // dialog is open.
        List<JsonObject> flows = new ArrayList<>(recentFlows);
        if (flows.isEmpty()) {
            message.setText("客户端暂无最近流程");
            return;
        }
        String[] names = new String[flows.size()];
        for (int i = 0; i < flows.size(); i++) {
            names[i] = string(flows.get(i), "name", "未命名流程");
        }
        // A flow entry without an id sends an empty flowId, which execute leaves out of the
        // payload.
        showListDialog("选择最近流程", names, (dialog, index) ->
                confirmLoadFlow(windowId, windowTitle, string(flows.get(index), "id", ""), names[index]));
    }

    private void confirmLoadFlow(String windowId, String windowTitle, String flowId, String flowName) {
        String title = TextUtils.isEmpty(windowTitle) ? "窗口" : windowTitle;
        new AlertDialog.Builder(this)
                .setTitle("加载流程")
                .setMessage("在“" + title + "”加载流程“" + flowName + "”？")
                .setNegativeButton("取消", null)
                .setPositiveButton("加载", (dialog, which) -> execute("LOAD_FLOW", windowId, null, flowId))
                .show();
    }

    private void sendWindow(String type, String windowId, boolean dangerous) {
        if (!dangerous) {
            execute(type, windowId, null, null);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("确认操作")
                .setMessage("确定要停止这个窗口吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> execute(type, windowId, null, null))
                .show();
    }

    private void confirmShutdown() {
        new AlertDialog.Builder(this)
                .setTitle("确认操作")
                .setMessage("确定要关闭整台电脑吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> execute("SHUTDOWN", null, null, null))
                .show();
    }

    /**
     * Builds a command body with the type and a payload holding only the non-empty id, checked and
     * flowId. It also sets confirm to true and adds a fresh random idempotency key, then posts the
     * body on the executor. A null windowId, as for SHUTDOWN, gives an empty payload.
     */
    private void execute(String type, String windowId, Boolean checked, String flowId) {
        // Checked again here because a dialog may be confirmed after the device has gone offline.
        if (!deviceOnline) {
            message.setText("设备离线，无法操作");
            return;
        }
        progress.setVisibility(View.VISIBLE);
        message.setText("");
        executor.execute(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("type", type);
                JsonObject payload = new JsonObject();
                if (!TextUtils.isEmpty(windowId)) payload.addProperty("id", windowId);
                if (checked != null) payload.addProperty("checked", checked);
                if (!TextUtils.isEmpty(flowId)) payload.addProperty("flowId", flowId);
                body.add("payload", payload);
                body.addProperty("confirm", true);
                body.addProperty("idempotencyKey", UUID.randomUUID().toString());
                JsonObject response = ApiClient.post(this, "/api/remote/account/devices/" + deviceId + "/commands", body);
                String commandId = string(response, "id", "");
                // Checkbox commands skip the immediate reload; the pending value keeps the box in
                // place until a later state agrees.
                boolean deferRefresh = "SET_WINDOW_CHECKED".equals(type);
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    message.setText("命令已下发：" + string(response, "status", "PENDING"));
                    if (!deferRefresh) {
                        load(false);
                    }
                });
                // The wait runs on the executor thread, so later loads and commands queue behind
                // it for roughly ten seconds. On any result other than SUCCESS, unless the wait was
                // interrupted, the pending value is dropped and a reload restores the server's value.
                if (deferRefresh && !"SUCCESS".equals(waitForCommand(commandId)) && !Thread.currentThread().isInterrupted()) {
                    pendingWindowChecks.remove(windowId);
                    runOnUiThread(() -> load(false));
                }
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (windowId != null) pendingWindowChecks.remove(windowId);
                    if (handleApiError(exception)) return;
                    progress.setVisibility(View.GONE);
                    message.setText(exception.getMessage());
                });
            }
        });
    }

    /**
     * Polls the command status every 400 ms, up to 24 times (about 9.6 seconds of sleep). It
     * returns SUCCESS or FAILED as soon as either appears, or an empty string on timeout. Polls
     * that throw are ignored but still count toward the 24. Without a command id it waits 500 ms
     * and returns empty, which the caller treats as failure. An interrupt, as onDestroy's
     * shutdownNow gives, ends the wait with empty and stays set, so the caller skips its reload.
     */
    private String waitForCommand(String commandId) {
        if (TextUtils.isEmpty(commandId)) {
            try { Thread.sleep(500); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
            return "";
        }
        for (int index = 0; index < 24; index++) {
            try {
                Thread.sleep(400);
                JsonObject response = ApiClient.get(this, "/api/remote/account/devices/" + deviceId + "/commands/" + commandId);
                String commandStatus = string(response, "status", "");
                if ("SUCCESS".equals(commandStatus) || "FAILED".equals(commandStatus)) return commandStatus;
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return "";
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    private static String string(JsonObject object, String key, String fallback) {
        // Returns the fallback for absent keys and JSON null values; any other value is read with
        // getAsString.
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback;
    }

    @Override protected void onDestroy() {
        // Stops the executor so that tasks still queued do not run after the activity is gone.
        executor.shutdownNow();
        super.onDestroy();
    }
}
