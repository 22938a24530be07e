/*
 * Entry screen that either skips straight to the device list when a session token or refresh token
 * is stored, or shows an email and password form. Login runs on the background executor through
 * ApiClient.login. handleAuth then checks success on the UI thread, stores the tokens, saves or
 * clears remembered credentials and starts the notification service with the reconnect action. It
 * opens the device list only when the returned entitlements enable remote access. Registration
 * opens for a result that prefills the form, and a background policy request may disable the
 * register link.
 */
package com.miratia.autowok.remote;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginActivity extends AppCompatActivity {
    private TextInputEditText emailInput, passwordInput;
    private CheckBox rememberCheck;
    private MaterialButton loginButton, registerLink;
    private ProgressBar progress;
    private TextView status;
    /**
     * A single thread, so the policy request and a login attempt run one after the other.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final int REGISTER_REQUEST = 1001;
    private boolean registrationOpen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUpdateManager.check(this);
        // Either token counts as a session. On this path the layout is never inflated and no view
        // field is set, because openDevices finishes the activity straight away.
        if (!TextUtils.isEmpty(ApiClient.SessionStore.getToken(this))
                || !TextUtils.isEmpty(ApiClient.SessionStore.getRefreshToken(this))) {
            ContextCompat.startForegroundService(
                    this,
                    new Intent(this, NotificationService.class)
                            .setAction(NotificationService.ACTION_RECONNECT)
            );
            openDevices();
            return;
        }
        // Notification permission is requested only on Android 13 and later, and only when the
        // login form is about to be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 33);
        }
        setContentView(R.layout.activity_login);
        emailInput = findViewById(R.id.usernameInput);
        passwordInput = findViewById(R.id.passwordInput);
        rememberCheck = findViewById(R.id.rememberCheck);
        loginButton = findViewById(R.id.loginButton);
        registerLink = findViewById(R.id.registerLink);
        progress = findViewById(R.id.loginProgress);
        status = findViewById(R.id.loginStatus);
        loginButton.setOnClickListener(v -> login());
        registerLink.setOnClickListener(v -> openRegister());
        loadRegistrationPolicy();
        // Remembered credentials fill both fields and keep the box checked, so the next login
        // saves them again.
        SavedLoginStore.SavedLogin saved = SavedLoginStore.load(this);
        if (saved != null) {
            emailInput.setText(saved.email);
            passwordInput.setText(saved.password);
            rememberCheck.setChecked(true);
            passwordInput.requestFocus();
        }
    }

    private void loadRegistrationPolicy() {
        executor.execute(() -> {
            try {
                JsonObject result = ApiClient.get(this, "/api/account/registration-policy");
                // Only an explicit false disables registration. A missing key or any failed
                // request leaves the link enabled.
                if (result.has("open") && !result.get("open").getAsBoolean()) {
                    runOnUiThread(() -> {
                        registrationOpen = false;
                        registerLink.setEnabled(false);
                        registerLink.setText("注册已关闭");
                    });
                }
            } catch (Exception ignored) {
                // no-op
            }
        });
    }

    private void openRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivityForResult(intent, REGISTER_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancellation and a missing result intent.
        if (requestCode != REGISTER_REQUEST || resultCode != RESULT_OK || data == null) return;
        String email = data.getStringExtra(RegisterActivity.EXTRA_EMAIL);
        String password = data.getStringExtra(RegisterActivity.EXTRA_PASSWORD);
        emailInput.setText(email == null ? "" : email);
        passwordInput.setText(password == null ? "" : password);
        // Left unchecked, so newly registered credentials are saved only if the user ticks the
        // box.
        rememberCheck.setChecked(false);
        status.setTextColor(0xFF047857);
        status.setText("注册成功，请登录");
        passwordInput.requestFocus();
    }

    private void login() {
        String email = text(emailInput);
        // The email is trimmed by text(), but the password is used exactly as typed.
        String password = passwordInput.getText() == null ? "" : passwordInput.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            status.setTextColor(0xFFB91C1C);
            status.setText("请输入邮箱和密码");
            return;
        }
        // The form stays disabled until fail re-enables it; on success the activity finishes
        // instead.
        setBusy(true);
        status.setTextColor(0xFF6B7280);
        status.setText("正在登录…");
        executor.execute(() -> {
            try {
                JsonObject result = ApiClient.login(LoginActivity.this, email, password);
                // Results are posted back because handleAuth and fail update views.
                runOnUiThread(() -> handleAuth(result, email, password));
            } catch (Exception e) {
                runOnUiThread(() -> fail(e.getMessage()));
            }
        });
    }

    private void handleAuth(JsonObject result, String email, String password) {
        // A missing or false success field counts as failure and is reported with the server's
        // message when one is given.
        boolean success = result.has("success") && result.get("success").getAsBoolean();
        if (!success) {
            fail(result.has("message") ? result.get("message").getAsString() : "登录失败");
            return;
        }
        String accessToken = result.has("accessToken") ? result.get("accessToken").getAsString() : "";
        // A JSON null refresh token becomes an empty string instead of reaching getAsString, which
        // Gson does not support on JsonNull.
        String refreshToken = result.has("refreshToken")
                && !result.get("refreshToken").isJsonNull()
                ? result.get("refreshToken").getAsString()
                : "";
        if (TextUtils.isEmpty(accessToken)) {
            fail("登录成功但没有返回访问令牌");
            return;
        }
        // Tokens are saved and the service started before the entitlement check; a failed plan
        // check clears them, and the service then finds no session and stops itself.
        ApiClient.SessionStore.saveTokens(this, accessToken, refreshToken);
        if (rememberCheck.isChecked()) SavedLoginStore.save(this, email, password);
        else SavedLoginStore.clear(this);
        ContextCompat.startForegroundService(
                this,
                new Intent(this, NotificationService.class)
                        .setAction(NotificationService.ACTION_RECONNECT)
        );
        // A missing or non-object entitlements field is treated as empty, which fails the
        // remoteEnabled check.
        JsonObject entitlements = result.has("entitlements")
                && result.get("entitlements").isJsonObject()
                ? result.getAsJsonObject("entitlements")
                : new JsonObject();
        if (entitlements.has("remoteEnabled")
                && entitlements.get("remoteEnabled").getAsBoolean()) {
            openDevices();
            return;
        }
        ApiClient.SessionStore.clear(this);
        fail("登录成功，但当前套餐不支持远程监控。请在电脑端升级套餐。");
    }

    private void openDevices() {
        startActivity(new Intent(this, DeviceListActivity.class));
        // Finishing removes the login screen, so Back from the device list does not return here.
        finish();
    }

    private void fail(String message) {
        setBusy(false);
        status.setTextColor(0xFFB91C1C);
        status.setText(message == null ? "操作失败" : message);
    }

    private void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!busy);
        registerLink.setEnabled(!busy && registrationOpen);
        emailInput.setEnabled(!busy);
        passwordInput.setEnabled(!busy);
        rememberCheck.setEnabled(!busy);
    }

    private static String text(TextInputEditText view) {
        // Null text reads as empty, and the result is trimmed.
        return view.getText() == null ? "" : view.getText().toString().trim();
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
