/*
 * Tests the login and registration screens: skipping the form when a session is stored, a
 * successful login that stores tokens and starts the notification service, failure messages, the
 * plan check that drops the session, remembered credentials, and the registration policy and form
 * checks. The login helper fills both fields, sets the remember box and presses the button, then
 * returns the activity so the test can wait on its status or on finishing. OVERRIDES swaps in
 * specific server replies per step, and REQUESTS records what was sent, so a test can prove that
 * local validation stopped a request.
 */
package com.miratia.autowok.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

public class LoginActivityTest extends AppHarness {

    /**
     * Sets the field text directly rather than simulating key presses.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The button press only starts the request; the reply arrives later, so callers wait for
     * finishing or for a status text.
     */
    private static LoginActivity login(String email, String password, boolean remember) {
        LoginActivity activity = start(LoginActivity.class, new Intent());
        type(activity, R.id.usernameInput, email);
        type(activity, R.id.passwordInput, password);
        ((CheckBox) activity.findViewById(R.id.rememberCheck)).setChecked(remember);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    @Test
    public void startShowsTheFormWithoutSessionAndTheDevicesWithOne() throws Exception {
        LoginActivity form = start(LoginActivity.class, new Intent());
        assertNotNull(form.findViewById(R.id.loginButton));
        // An empty access token with a non-empty refresh token is enough for the form to finish at
        // once, open the device list and ask the notification service to reconnect.
        ApiClient.SessionStore.saveTokens(app(), "", "refresh");
        LoginActivity skipped = start(LoginActivity.class, new Intent());
        assertTrue(skipped.isFinishing());
        assertEquals(DeviceListActivity.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
        assertEquals(NotificationService.ACTION_RECONNECT, shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void loginStoresTheTokensStartsTheServiceAndOpensTheDevices() throws Exception {
        paidAccount();
        // The email carries surrounding spaces; the login must still succeed for this account.
        LoginActivity activity = login(" demo@example.com ", "secret", false);
        waitFor(activity::isFinishing);
        // Both tokens must be stored, checked by their prefixes.
        assertTrue(ApiClient.SessionStore.getToken(app()).startsWith("at-"));
        assertTrue(ApiClient.SessionStore.getRefreshToken(app()).startsWith("rt-"));
        assertEquals(NotificationService.ACTION_RECONNECT, shadowOf(app()).getNextStartedService().getAction());
        assertTrue(next(activity) instanceof DeviceListActivity);
    }

    @Test
    public void loginShowsWhyItFailedAndAnUnpaidPlanDropsTheSession() throws Exception {
        // An empty password is refused on the screen with a prompt, before any request.
        LoginActivity activity = login("demo@example.com", "", false);
        assertEquals("请输入邮箱和密码", text(activity, R.id.loginStatus));
        // Each case pairs a login reply with the expected status: the server's message on a 401,
        // the message of a 200 without success, and a fixed text when success comes with no access
        // token.
        String[][] cases = {
                {"401 {\"success\":false,\"message\":\"密码错误\"}", "密码错误"},
                {"200 {\"message\":\"账号已停用\"}", "账号已停用"},
                {"200 {\"success\":true,\"refreshToken\":null}", "登录成功但没有返回访问令牌"},
        };
        type(activity, R.id.passwordInput, "secret");
        for (String[] c : cases) {
            OVERRIDES.put("POST /api/account/login/secure", c[0]);
            activity.findViewById(R.id.loginButton).performClick();
            waitFor(() -> text(activity, R.id.loginStatus).equals(c[1]));
            // After each failure the button must be enabled again so the user can retry.
            assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
        }
        // No failed reply may leave an access token stored.
        assertEquals("", ApiClient.SessionStore.getToken(app()));
        // With the overrides cleared and no paidAccount, the default reply logs in but its plan
        // does not allow remote monitoring, so the status says so.
        OVERRIDES.clear();
        activity.findViewById(R.id.loginButton).performClick();
        waitFor(() -> text(activity, R.id.loginStatus).equals("登录成功，但当前套餐不支持远程监控。请在电脑端升级套餐。"));
        // Drains every recorded started intent and requires each to have no component, so no
        // screen was opened.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) assertNull(started.getComponent());
        assertFalse(activity.isFinishing());
        // A fresh login screen shows the form again, which shows the session was dropped after the
        // plan check.
        assertNotNull(start(LoginActivity.class, new Intent()).findViewById(R.id.loginButton));
    }

    @Test
    public void rememberedLoginFillsTheNextFormAndAnUncheckedOneClearsIt() throws Exception {
        paidAccount();
        // The method reference is bound to the activity login returned, so this waits for that
        // login to finish.
        waitFor(login("demo@example.com", "secret", true)::isFinishing);
        // Clearing the session keeps the next login screen from skipping straight to the device
        // list.
        ApiClient.SessionStore.clear(app());
        LoginActivity next = start(LoginActivity.class, new Intent());
        assertEquals("demo@example.com", text(next, R.id.usernameInput));
        assertEquals("secret", text(next, R.id.passwordInput));
        assertTrue(((CheckBox) next.findViewById(R.id.rememberCheck)).isChecked());
        next.findViewById(R.id.loginButton).performClick();
        waitFor(next::isFinishing);
        ApiClient.SessionStore.clear(app());
        ((CheckBox) next.findViewById(R.id.rememberCheck)).setChecked(false);
        // A login with remember unchecked must clear the saved credentials, so the next form's
        // email field is empty.
        waitFor(login("demo@example.com", "secret", false)::isFinishing);
        ApiClient.SessionStore.clear(app());
        assertEquals("", text(start(LoginActivity.class, new Intent()), R.id.usernameInput));
    }

    @Test
    public void closedRegistrationDisablesTheLinkAndLocksTheForm() throws Exception {
        // A closed policy must disable the register link, and on the register screen lock the
        // inputs and the button while back stays usable.
        OVERRIDES.put("GET /api/account/registration-policy", "200 {\"open\":false}");
        LoginActivity login = start(LoginActivity.class, new Intent());
        waitFor(() -> !login.findViewById(R.id.registerLink).isEnabled());
        assertEquals("注册已关闭", text(login, R.id.registerLink));
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        waitFor(() -> text(register, R.id.registerStatus).equals("当前已关闭注册，请联系管理员"));
        assertFalse(register.findViewById(R.id.registerButton).isEnabled());
        assertFalse(register.findViewById(R.id.emailInput).isEnabled());
        assertTrue(register.findViewById(R.id.backButton).isEnabled());
    }

    @Test
    public void policyShowsTheInviteFieldAndHidesTheCode() throws Exception {
        // With email codes off and invites on, the invite field appears and the code field and
        // send button are hidden.
        OVERRIDES.put("GET /api/account/registration-policy", "200 {\"emailCode\":false,\"inviteCode\":true}");
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        waitFor(() -> register.findViewById(R.id.inviteLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, register.findViewById(R.id.codeInput).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.sendCodeButton).getVisibility());
    }

    @Test
    public void sendCodePostsTheEmail() throws Exception {
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        // With no email the button only shows a prompt; once an email is entered the code request
        // is posted.
        register.findViewById(R.id.sendCodeButton).performClick();
        assertEquals("请填写邮箱", text(register, R.id.registerStatus));
        type(register, R.id.emailInput, "new@example.com");
        register.findViewById(R.id.sendCodeButton).performClick();
        waitFor(() -> text(register, R.id.registerStatus).equals("验证码已发送，请检查邮箱和垃圾邮件"));
        assertTrue(REQUESTS.contains("POST /api/account/register/code"));
    }

    @Test
    public void registrationReturnsToTheFilledLoginForm() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.registerLink).performClick();
        // Robolectric records the startActivityForResult intent; starting RegisterActivity with it
        // and handing the result back through receiveResult replays the round trip.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity register = start(RegisterActivity.class, request);
        type(register, R.id.emailInput, "new@example.com");
        type(register, R.id.codeInput, "012345");
        // The password contains a space, which must reach the login form unchanged.
        type(register, R.id.passwordInput, "pw 1");
        type(register, R.id.confirmPasswordInput, "pw 1");
        register.findViewById(R.id.registerButton).performClick();
        waitFor(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertEquals("new@example.com", text(login, R.id.usernameInput));
        assertEquals("pw 1", text(login, R.id.passwordInput));
        assertEquals("注册成功，请登录", text(login, R.id.loginStatus));
    }

    @Test
    public void registrationChecksTheFormBeforeSending() throws Exception {
        OVERRIDES.put("GET /api/account/registration-policy", "200 {\"inviteCode\":true}");
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        waitFor(() -> register.findViewById(R.id.inviteLayout).getVisibility() == View.VISIBLE);
        // Each case is password, confirmation, code and expected status; the checks run in order,
        // so mismatched passwords come first, then a code that is not six digits (one has a
        // letter, one has five), then the missing invite code.
        String[][] cases = {{"a", "b", "123456", "两次输入的密码不一致"}, {"a", "a", "12a456", "请填写 6 位邮箱验证码"},
                {"a", "a", "12345", "请填写 6 位邮箱验证码"}, {"a", "a", "123456", "请填写邀请码"}};
        type(register, R.id.emailInput, "new@example.com");
        for (String[] c : cases) {
            type(register, R.id.passwordInput, c[0]);
            type(register, R.id.confirmPasswordInput, c[1]);
            type(register, R.id.codeInput, c[2]);
            register.findViewById(R.id.registerButton).performClick();
            assertEquals(c[3], text(register, R.id.registerStatus));
        }
        // None of the cases may reach the server.
        assertFalse(REQUESTS.contains("POST /api/account/register/secure"));
    }
}
