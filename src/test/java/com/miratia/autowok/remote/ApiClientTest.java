package com.miratia.autowok.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ApiClientTest extends AppHarness {

    @Test
    public void errorTextComesFromAJsonBodyElseTheStatus() throws Exception {
        signIn();
        OVERRIDES.put("GET /api/account/me", "400 {\"message\":\"参数错误\"}");
        assertEquals("参数错误", assertThrows(IOException.class, () -> ApiClient.get(app(), "/api/account/me")).getMessage());
        OVERRIDES.put("GET /api/account/me", "502 <html>bad gateway</html>");
        assertEquals("请求失败：502", assertThrows(IOException.class, () -> ApiClient.get(app(), "/api/account/me")).getMessage());
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        signIn();
        String refreshToken = ApiClient.SessionStore.getRefreshToken(app());
        ApiClient.SessionStore.saveToken(app(), "expired");
        assertEquals("demo@example.com", ApiClient.get(app(), "/api/account/me").get("email").getAsString());
        assertNotEquals(refreshToken, ApiClient.SessionStore.getRefreshToken(app()));
        assertEquals(1, count("POST /api/account/refresh"));
    }

    @Test
    public void refusedRefreshClearsTheSessionWithTheExpiredText() {
        ApiClient.SessionStore.saveTokens(app(), "expired", "unknown");
        IOException error = assertThrows(IOException.class, () -> ApiClient.get(app(), "/api/account/me"));
        assertEquals("登录已过期，请重新登录", error.getMessage());
        assertTrue(ApiClient.isSessionExpired(error));
        assertEquals("", ApiClient.SessionStore.getToken(app()));
        assertTrue(ApiClient.isSessionExpired(new IOException("令牌已过期")));
        assertTrue(ApiClient.isSessionExpired(new IOException("未授权")));
        assertFalse(ApiClient.isSessionExpired(new IOException("请求失败：500")));
        assertFalse(ApiClient.isSessionExpired(new IOException()));
    }

    @Test
    public void savedLoginNeedsBothFields() {
        SavedLoginStore.save(app(), "a@b.c", "");
        assertNull(SavedLoginStore.load(app()));
        SavedLoginStore.save(app(), " a@b.c ", " pw ");
        assertEquals("a@b.c", SavedLoginStore.load(app()).email);
        assertEquals(" pw ", SavedLoginStore.load(app()).password);
    }

    @Test
    public void deviceEventsDropNullsAndReachAListenerOnce() {
        List<String> seen = new ArrayList<>();
        DeviceEventStore.Listener listener = (deviceId, state) -> seen.add(deviceId);
        DeviceEventStore.addListener(listener);
        DeviceEventStore.addListener(listener);
        DeviceEventStore.publish(null, new JsonObject());
        DeviceEventStore.publish("pc-study", null);
        DeviceEventStore.publish("pc-study", new JsonObject());
        shadowOf(Looper.getMainLooper()).idle();
        DeviceEventStore.removeListener(listener);
        assertEquals(List.of("pc-study"), seen);
    }
}
