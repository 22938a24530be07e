/*
 * Collects an email, an optional emailed code, the password twice and an optional invite code,
 * checks them on the UI thread, and sends them to the account server on a background thread. On
 * start it fetches a registration policy that decides which fields are shown and whether the form
 * can be used at all. Each background task hands its outcome back through runOnUiThread. setBusy
 * locks the form while a request runs. On success the activity returns RESULT_OK with the email
 * and password in its extras, then closes.
 */
package com.miratia.autowok.remote;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Keys under which a successful registration passes the trimmed email and the untrimmed
     * password back to the caller.
     */
    public static final String EXTRA_EMAIL = "registered_email";
    public static final String EXTRA_PASSWORD = "registered_password";

    /**
     * A single thread runs every network call in the order submitted, so the policy fetch queued
     * in onCreate runs before any later send-code or register request.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private TextInputEditText emailInput;
    private TextInputEditText codeInput;
    private TextInputEditText passwordInput;
    private TextInputEditText confirmPasswordInput;
    private TextInputEditText inviteInput;
    private TextInputLayout inviteLayout;
    private MaterialButton sendCodeButton;
    private MaterialButton registerButton;
    private MaterialButton backButton;
    private ProgressBar progress;
    private TextView status;
    /**
     * These defaults stay in force if the policy request fails. loadPolicy overwrites them on the
     * UI thread, and register reads them to decide what to check and what to send.
     */
    private boolean emailCodeRequired = true;
    private boolean inviteRequired;
    private boolean registrationOpen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        emailInput = findViewById(R.id.emailInput);
        codeInput = findViewById(R.id.codeInput);
        passwordInput = findViewById(R.id.passwordInput);
        confirmPasswordInput = findViewById(R.id.confirmPasswordInput);
        inviteLayout = findViewById(R.id.inviteLayout);
        inviteInput = findViewById(R.id.inviteInput);
        sendCodeButton = findViewById(R.id.sendCodeButton);
        registerButton = findViewById(R.id.registerButton);
        backButton = findViewById(R.id.backButton);
        progress = findViewById(R.id.registerProgress);
        status = findViewById(R.id.registerStatus);

        sendCodeButton.setOnClickListener(v -> sendCode());
        registerButton.setOnClickListener(v -> register());
        backButton.setOnClickListener(v -> finish());
        emailInput.requestFocus();
        // Runs last, so every view the policy callback changes is already bound.
        loadPolicy();
    }

    private void loadPolicy() {
        executor.execute(() -> {
            try {
                JsonObject body = ApiClient.get(this, "/api/account/registration-policy");
                runOnUiThread(() -> {
                    // A missing key keeps the default: open and emailCode default to true,
                    // inviteCode to false. For example, a body of {} leaves registration open,
                    // shows the code field and hides the invite field.
                    registrationOpen = !body.has("open") || body.get("open").getAsBoolean();
                    emailCodeRequired = !body.has("emailCode") || body.get("emailCode").getAsBoolean();
                    inviteRequired = body.has("inviteCode") && body.get("inviteCode").getAsBoolean();
                    codeInput.setVisibility(emailCodeRequired ? View.VISIBLE : View.GONE);
                    sendCodeButton.setVisibility(emailCodeRequired ? View.VISIBLE : View.GONE);
                    inviteLayout.setVisibility(inviteRequired ? View.VISIBLE : View.GONE);
                    // When registration is closed, every input and both action buttons are
                    // disabled, and only the back button still responds.
                    if (!registrationOpen) {
                        status.setText("当前已关闭注册，请联系管理员");
                        registerButton.setEnabled(false);
                        sendCodeButton.setEnabled(false);
                        emailInput.setEnabled(false);
                        codeInput.setEnabled(false);
                        passwordInput.setEnabled(false);
                        confirmPasswordInput.setEnabled(false);
                        inviteInput.setEnabled(false);
                    }
                });
            } catch (Exception ignored) {
                // Keep the defaults: email code required, invite code optional.
            }
        });
    }

    private void sendCode() {
        String email = text(emailInput);
        // An empty email stops here before the busy state is set, so the form stays usable.
        if (TextUtils.isEmpty(email)) {
            status.setText("请填写邮箱");
            return;
        }
        setBusy(true);
        status.setText("正在发送验证码…");
        executor.execute(() -> {
            try {
                ApiClient.sendCode(email);
                runOnUiThread(() -> {
                    setBusy(false);
                    status.setText("验证码已发送，请检查邮箱和垃圾邮件");
                });
            } catch (Exception e) {
                // A failure, whether or not the exception has a message, goes through fail, which
                // clears the busy state.
                runOnUiThread(() -> fail(e.getMessage()));
            }
        });
    }

    private void register() {
        String email = text(emailInput);
        // Passwords are read raw, so leading or trailing spaces stay part of them. The email, code
        // and invite are trimmed.
        String password = raw(passwordInput);
        String confirmPassword = raw(confirmPasswordInput);
        String code = text(codeInput);
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            status.setText("请填写邮箱和密码");
            return;
        }
        if (!password.equals(confirmPassword)) {
            status.setText("两次输入的密码不一致");
            return;
        }
        // When an email code is required, the trimmed code must be exactly six digits: "012345"
        // passes, while "12345" or "12a456" is rejected.
        if (emailCodeRequired && (code.length() != 6 || !TextUtils.isDigitsOnly(code))) {
            status.setText("请填写 6 位邮箱验证码");
            return;
        }
        String invite = text(inviteInput);
        // The invite is checked only when the policy requires it, but it is always passed to
        // register, possibly as "".
        if (inviteRequired && invite.isEmpty()) {
            status.setText("请填写邀请码");
            return;
        }
        setBusy(true);
        status.setText("正在注册…");
        executor.execute(() -> {
            try {
                // Sends an empty code when the policy turned email codes off, so text left in the
                // hidden field is not submitted.
                String submittedCode = emailCodeRequired ? code : "";
                JsonObject body = ApiClient.register(this, email, password, submittedCode, invite);
                runOnUiThread(() -> {
                    // Only an explicit true success flag counts. A body without it, or with false,
                    // shows the server's message if present and otherwise a generic failure text.
                    if (body.has("success") && body.get("success").getAsBoolean()) {
                        Intent result = new Intent();
                        result.putExtra(EXTRA_EMAIL, email);
                        result.putExtra(EXTRA_PASSWORD, password);
                        setResult(RESULT_OK, result);
                        finish();
                    } else {
                        fail(body.has("message") ? body.get("message").getAsString() : "注册失败");
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> fail(e.getMessage()));
            }
        });
    }

    private void fail(String message) {
        setBusy(false);
        // An exception with no message gives null here, which falls back to the generic failure
        // text.
        status.setText(message == null ? "注册失败" : message);
    }

    private void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        sendCodeButton.setEnabled(!busy && registrationOpen);
        registerButton.setEnabled(!busy && registrationOpen);
        backButton.setEnabled(!busy);
        emailInput.setEnabled(!busy && registrationOpen);
        codeInput.setEnabled(!busy && registrationOpen);
        passwordInput.setEnabled(!busy && registrationOpen);
        confirmPasswordInput.setEnabled(!busy && registrationOpen);
    }

    private static String text(TextInputEditText input) {
        // Maps a null Editable to "" and trims whitespace.
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    private static String raw(TextInputEditText input) {
        // Like text but keeps surrounding whitespace, as passwords need.
        return input.getText() == null ? "" : input.getText().toString();
    }

    @Override
    protected void onDestroy() {
        // Drops queued requests and interrupts the one running when the activity goes away.
        executor.shutdownNow();
        super.onDestroy();
    }
}
