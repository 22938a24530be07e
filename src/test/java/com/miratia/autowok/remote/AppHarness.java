/*
 * What the tests share: the stand-ins of stubs/ on 127.0.0.1 behind a front that logs each request and
 * can answer one path otherwise for a test (OVERRIDES), the keystore stand-in, a fresh account service
 * per test, and the parts Android plays: starting requested activities and services, running the
 * main looper until a condition holds, and clicking dialog buttons.
 */
package com.miratia.autowok.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standins.AccountService;
import standins.AndroidKeyStoreProvider;
import standins.LanStream;

@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final Path DATA = Path.of("stubs/data.json");
    /** "METHOD /path" to "CODE body": the front's answer in place of the stand-in's, for one test. */
    static final Map<String, String> OVERRIDES = new ConcurrentHashMap<>();
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /** The event streams the front has passed on; closing one drops the app's link. */
    static final List<HttpExchange> STREAMS = new CopyOnWriteArrayList<>();
    static final String ORIGIN;
    static final LanStream LAN;
    static volatile AccountService service;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    static {
        try {
            Security.addProvider(new AndroidKeyStoreProvider());
            LAN = new LanStream(0, JsonParser.parseString(Files.readString(DATA)).getAsJsonObject().get("lanToken").getAsString());
            HttpServer front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            front.createContext("/", exchange -> {
                String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
                REQUESTS.add(request);
                if (request.endsWith(NotificationService.EVENTS_PATH)) STREAMS.add(exchange);
                String override = OVERRIDES.get(request);
                if (override == null) {
                    service.handle(exchange);
                    return;
                }
                byte[] body = override.substring(4).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(Integer.parseInt(override.substring(0, 3)), body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            front.setExecutor(Executors.newCachedThreadPool());
            front.start();
            ORIGIN = "http://127.0.0.1:" + front.getAddress().getPort();
            System.setProperty("autowok.apiServer", ORIGIN);
            System.setProperty("autowok.appServer", ORIGIN);
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    @Before
    public void freshService() throws Exception {
        OVERRIDES.clear();
        REQUESTS.clear();
        LAN.clicks.clear();
        service = new AccountService(DATA, ORIGIN, LAN.port(), 600);
    }

    @After
    public void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Serves this test a paid account: a seven-day trial that enables remote access, as test data alone. */
    static void paidAccount() throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(DATA)).getAsJsonObject();
        JsonObject entitlements = data.getAsJsonObject("account").getAsJsonObject("entitlements");
        entitlements.addProperty("remoteEnabled", true);
        entitlements.addProperty("trial", true);
        entitlements.addProperty("expiresAt", Instant.now().plus(Duration.ofDays(7)).toString());
        Path paid = Files.createTempFile("paid-account", ".json");
        paid.toFile().deleteOnExit();
        Files.writeString(paid, data.toString());
        service = new AccountService(paid, ORIGIN, LAN.port(), 600);
    }

    /** Logs in through ApiClient and stores the tokens, as LoginActivity does. */
    static void signIn() throws Exception {
        JsonObject result = ApiClient.login(app(), "demo@example.com", "secret");
        ApiClient.SessionStore.saveTokens(app(), result.get("accessToken").getAsString(), result.get("refreshToken").getAsString());
    }

    /** What a logout leaves: the login screen, no session, no saved login and the service stopped. */
    static void assertLoggedOut(Activity from) throws Exception {
        waitFor(from::isFinishing);
        assertTrue(next(from) instanceof LoginActivity);
        assertEquals("", ApiClient.SessionStore.getToken(app()));
        assertNull(SavedLoginStore.load(app()));
        assertEquals(NotificationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity that the given one asked for last, as Android would. */
    static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Starts the services that were asked for and stops those asked to stop, as Android would. */
    void runServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            Intent started = intent;
            services.computeIfAbsent(intent.getComponent().getClassName(), name -> Robolectric.buildService(
                    serviceClass(name), started).create()).withIntent(intent).startCommand(0, 0);
        }
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
    }

    private static Class<? extends Service> serviceClass(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
        }
    }

    /** How many times the front has seen the request "METHOD /path". */
    static long count(String request) {
        return REQUESTS.stream().filter(request::equals).count();
    }

    /** Whether the LAN stream stand-in has received a click at these ratios of the frame. */
    static boolean clickedAt(double x, double y) {
        return LAN.clicks.stream().map(c -> c.split(" ")).anyMatch(
                c -> Math.abs(Double.parseDouble(c[0]) - x) < 0.01 && Math.abs(Double.parseDouble(c[1]) - y) < 0.01);
    }

    /** A port on this machine that nothing listens on. */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void clickDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(button).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
