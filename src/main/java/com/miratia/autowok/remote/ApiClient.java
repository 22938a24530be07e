/*
 * Sends every call to the remote account service over HTTPS with pinned server keys, and keeps the
 * session's access token, refresh token and email in one private SharedPreferences file. Public
 * calls build a request that is either unauthenticated (login, register, code, logout) or carries
 * the stored bearer token via authorized, then pass through execute and executeResponse. On a 401
 * with a Context, executeResponse runs refresh under a shared lock, which stores new tokens so
 * that one retry can use them. If refresh fails, the session is cleared and an IOException with
 * the expired text is thrown, which isSessionExpired later matches by its message.
 */
package com.miratia.autowok.remote;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

/**
 * 服务器客户端：
 * 1) HTTPS + 证书固定（CertificatePinner）；
 * 2) 登录/注册请求体经 SecurePayload 加密；
 * 3) access token 过期时自动用 refresh token 续期。
 */
public final class ApiClient {

    /**
     * Paths passed in start with "/" and are appended directly to this prefix. The system property
     * autowok.apiServer points it elsewhere, such as at the stand-in in stubs/.
     */
    public static final String BASE_URL = System.getProperty("autowok.apiServer", "https://api.example");
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    // 服务端的三个 SPKI pin，任一匹配即可连接
    private static final CertificatePinner PINNER = new CertificatePinner.Builder()
            .add("api.example", "sha256/VxLsieles2M6lOdHINoLh0mcCPdYNZZL8yE8mP2aukk=")
            .add("api.example", "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=")
            .add("api.example", "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=")
            .build();

    /**
     * Shared base so both clients get the 15 s connect timeout and pinning; each caller adds its
     * own read timeout before build().
     */
    private static OkHttpClient.Builder clientBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .certificatePinner(PINNER); // 证书固定；pin 不匹配时连接直接失败
    }

    // SSE 不能带读超时（事件会长时间无数据），连接超时仍保留
    private static final OkHttpClient SSE_HTTP = clientBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();

    /**
     * Serves every JSON, byte and refresh call, so a server that stays silent for more than 30 s
     * between reads fails with an IOException.
     */
    private static final OkHttpClient HTTP = clientBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    private ApiClient() {
    }

    /** 构造带证书固定的客户端（不带 Authorization）。 */
    public static OkHttpClient newPinnedClient() {
        // Starts from a new builder rather than clientBuilder, so it carries the pin but none of
        // the timeouts set above; OkHttp's defaults apply.
        return new OkHttpClient.Builder().certificatePinner(PINNER).build();
    }

    /**
     * No token is stored here; the parsed response object is returned unchanged, and credentials
     * go out only inside the encrypted payload.
     */
    public static JsonObject login(Context context, String email, String password) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.addProperty("deviceId", DeviceIdentity.get(context));
        body.addProperty("deviceName", DeviceIdentity.name());
        body.addProperty("platform", "android");
        return post("/api/account/login/secure", SecurePayload.encrypt(body));
    }

    public static JsonObject register(Context context, String email, String password, String code, String inviteCode) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.addProperty("code", code);
        // A null invite code is sent as an empty string, so the field is always present.
        body.addProperty("inviteCode", inviteCode == null ? "" : inviteCode);
        body.addProperty("deviceId", DeviceIdentity.get(context));
        body.addProperty("deviceName", DeviceIdentity.name());
        body.addProperty("platform", "android");
        return post("/api/account/register/secure", SecurePayload.encrypt(body));
    }

    public static void logout() throws IOException {
        // Goes through the context-free post, so the request has no Authorization header and no
        // 401 refresh is attempted.
        post("/api/account/logout", new JsonObject());
    }

    public static void sendCode(String email) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        post("/api/account/register/code", body);
    }

    /**
     * Any failure (network, non-2xx status, failed refresh) gives false; a true result may have
     * rotated the stored tokens as a side effect.
     */
    public static boolean ensureSession(Context context) {
        try {
            get(context, "/api/account/me");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 打开 SSE 事件流；本方法不做重连。
     * 监听回调本身来自 OkHttp 的读线程。
     */
    public static EventSource openEventSource(Context context, String pathAndQuery, EventSourceListener listener) {
        // The SSE request bypasses executeResponse, so a 401 on the stream triggers no refresh or
        // retry; header() replaces the JSON Accept set by authorized.
        Request request = authorized(context, pathAndQuery)
                .header("Accept", "text/event-stream")
                .build();
        EventSource.Factory factory = EventSources.createFactory(SSE_HTTP);
        return factory.newEventSource(request, listener);
    }

    public static JsonObject get(Context context, String path) throws IOException {
        return execute(context, authorized(context, path).get().build());
    }

    /** 拉取二进制内容（如截图）。 */
    public static byte[] getBytes(Context context, String path) throws IOException {
        Request request = authorized(context, path).get().build();
        try (Response response = executeResponse(context, request)) {
            if (!response.isSuccessful()) throw new IOException("截图请求失败：" + response.code());
            // A missing body yields an empty array rather than null.
            return response.body() == null ? new byte[0] : response.body().bytes();
        }
    }

    public static JsonObject post(Context context, String path, JsonObject body) throws IOException {
        Request request = authorized(context, path)
                .post(RequestBody.create(body.toString(), JSON)).build();
        return execute(context, request);
    }

    private static JsonObject post(String path, JsonObject body) throws IOException {
        Request request = new Request.Builder()
                .url(BASE_URL + path)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        // A null Context makes executeResponse skip the token lookup and the 401 refresh path.
        return execute(null, request);
    }

    private static Request.Builder authorized(Context context, String path) {
        // When no token is stored this is an empty string, and the header becomes "Bearer " with
        // nothing after it.
        String token = SessionStore.getToken(context);
        return new Request.Builder()
                .url(BASE_URL + path)
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json");
    }

    private static JsonObject execute(Context context, Request request) throws IOException {
        try (Response response = executeResponse(context, request)) {
            // The body is read once, before the status check, so an error message can be taken
            // from it.
            String responseText = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                String message = "请求失败：" + response.code();
                // Example: a 400 with body {"message":"x"} throws IOException("x"); a body that is
                // not JSON keeps "请求失败：400".
                try {
                    JsonObject error = JsonParser.parseString(responseText).getAsJsonObject();
                    if (error.has("message")) message = error.get("message").getAsString();
                } catch (Exception ignored) { }
                throw new IOException(message);
            }
            // A successful but empty or non-object body makes Gson throw an unchecked exception,
            // not an IOException.
            return JsonParser.parseString(responseText).getAsJsonObject();
        }
    }

    /** 执行请求；遇 401 用 refresh token 续期一次后重试，续期失败抛过期异常。 */
    private static Response executeResponse(Context context, Request request) throws IOException {
        // The token is captured before the call so refresh can tell whether another thread has
        // already replaced it.
        String tokenBefore = context == null ? "" : SessionStore.getToken(context);
        Response response = HTTP.newCall(request).execute();
        // Any non-401 response, including other errors, is returned open; the caller's
        // try-with-resources closes it.
        if (response.code() != 401 || context == null) return response;

        // Closed first because the retry produces a separate response.
        response.close();
        if (!refresh(context, tokenBefore)) {
            SessionStore.clear(context);
            throw new IOException("登录已过期，请重新登录");
        }
        // 用新 token 重试一次
        Request retry = request.newBuilder()
                .header("Authorization", "Bearer " + SessionStore.getToken(context))
                .build();
        // The retried response is returned whatever its code, so a second 401 becomes an ordinary
        // failure rather than another refresh.
        return HTTP.newCall(retry).execute();
    }

    /**
     * One lock shared by all threads, so at most one refresh request is in flight.
     */
    private static final Object REFRESH_LOCK = new Object();

    private static boolean refresh(Context context, String tokenBefore) {
        synchronized (REFRESH_LOCK) {
            String current = SessionStore.getToken(context);
            // Example: threads A and B both get 401 while holding "t1"; A refreshes to "t2"; B
            // then enters, sees "t1" differ from "t2" and returns true without a server call. An
            // empty tokenBefore skips this shortcut.
            if (!TextUtils.isEmpty(tokenBefore) && !tokenBefore.equals(current)) {
                return true; // 另一并发请求已完成续期
            }
            String refreshToken = SessionStore.getRefreshToken(context);
            if (refreshToken == null || refreshToken.isEmpty()) return false;
            JsonObject body = new JsonObject();
            body.addProperty("refreshToken", refreshToken);
            Request request = new Request.Builder()
                    .url(BASE_URL + "/api/account/refresh")
                    .post(RequestBody.create(body.toString(), JSON))
                    .header("Accept", "application/json")
                    .build();
            try (Response response = HTTP.newCall(request).execute()) {
                if (!response.isSuccessful()) return false;
                String resBody = response.body() == null ? "" : response.body().string();
                JsonObject obj = JsonParser.parseString(resBody).getAsJsonObject();
                // Even a 2xx status counts as failure unless the body has success set to true.
                if (!obj.has("success") || !obj.get("success").getAsBoolean()) return false;
                String newAccess = obj.has("accessToken") && !obj.get("accessToken").isJsonNull()
                        ? obj.get("accessToken").getAsString() : "";
                if (newAccess.isEmpty()) return false;
                // If the server omits the refresh token, the old one is kept.
                String newRefresh = obj.has("refreshToken") && !obj.get("refreshToken").isJsonNull()
                        ? obj.get("refreshToken").getAsString() : refreshToken;
                // apply() updates the in-memory preferences at once, so the retry's getToken
                // already sees the new access token.
                SessionStore.saveTokens(context, newAccess, newRefresh);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /** 判断异常是否为“登录过期”。 */
    public static boolean isSessionExpired(Throwable error) {
        if (error == null || error.getMessage() == null) return false;
        String msg = error.getMessage();
        // Matching is by substring, so it catches the text thrown by executeResponse and server
        // messages that execute copies into the exception; the strings must stay in sync with
        // those sources.
        return msg.contains("登录已过期") || msg.contains("未授权") || msg.contains("令牌已过期");
    }

    /**
     * All values live in one private preferences file; getters return an empty string when a key
     * is unset.
     */
    public static final class SessionStore {
        private static final String PREFS = "yys_remote_session";
        private static final String TOKEN = "token";
        private static final String REFRESH_TOKEN = "refresh_token";
        private static final String EMAIL = "email";

        private SessionStore() {
        }

        public static String getToken(Context context) {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, "");
        }

        public static String getEmail(Context context) {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(EMAIL, "");
        }

        public static void saveEmail(Context context, String email) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(EMAIL, email == null ? "" : email).apply();
        }

        public static String getRefreshToken(Context context) {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REFRESH_TOKEN, "");
        }

        public static void saveToken(Context context, String token) {
            // Changes only the access token and leaves the stored refresh token as it was.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TOKEN, token).apply();
        }

        public static void saveTokens(Context context, String token, String refreshToken) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(TOKEN, token)
                    .putString(REFRESH_TOKEN, refreshToken)
                    .apply();
        }

        /**
         * Removes both tokens and the email together; executeResponse calls this when a refresh
         * fails.
         */
        public static void clear(Context context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove(TOKEN)
                    .remove(REFRESH_TOKEN)
                    .remove(EMAIL)
                    .apply();
        }
    }
}
