/*
 * Tests the LAN live-stream screen, both against the app's LAN server and against a local socket
 * that sends bad frame lengths. The live helper passes host, port, token and window id as extras.
 * A tap on the image is sent as a click at fractions of the frame, checked with clickedAt. The
 * quality and rotation buttons toggle their labels, and the rotation button locks the requested
 * orientation.
 */
package com.miratia.autowok.remote;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveStreamActivityTest extends AppHarness {

    private static LiveStreamActivity live(int port, String token) {
        return start(LiveStreamActivity.class, new Intent().putExtra("lanHost", "127.0.0.1")
                .putExtra("lanPort", port).putExtra("lanToken", token).putExtra("windowId", "w1"));
    }

    private static void tap(ImageView image, float x, float y) {
        // Only an ACTION_UP event is sent, at the given view coordinates.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void framesShowAndTapsGoBackMappedIntoTheFrame() throws Exception {
        LiveStreamActivity activity = live(LAN.port(), service.lanToken);
        ImageView image = activity.findViewById(R.id.liveImage);
        waitFor(() -> text(activity, R.id.liveStatus).equals("局域网实时画面") && image.getDrawable() != null);
        tap(image, image.getWidth() / 2f, image.getHeight() / 2f);
        // Tapping the view centre must reach the device as 0.5, 0.5, and the top-left corner as 0,
        // 0.
        waitFor(() -> clickedAt(0.5, 0.5) && text(activity, R.id.liveStatus).equals("点击已写入"));
        tap(image, 0, 0);
        waitFor(() -> clickedAt(0, 0));

        assertEquals("标准", text(activity, R.id.liveQuality));
        activity.findViewById(R.id.liveQuality).performClick();
        assertEquals("高清", text(activity, R.id.liveQuality));
        activity.findViewById(R.id.liveRotation).performClick();
        assertEquals("已锁定", text(activity, R.id.liveRotation));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
    }

    @Test
    public void unreachableStreamGivesUpAfterThreeFailures() throws Exception {
        LiveStreamActivity activity = live(closedPort(), service.lanToken);
        // Nothing listens on closedPort, so every connection fails, and after three failures the
        // status tells the user to go back and use screenshots.
        waitFor(() -> text(activity, R.id.liveStatus).equals("连接失败，请返回后选择截图"));
    }

    @Test
    public void framesOfSizeZeroOrOverEightMiBEndTheConnection() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back with getLocalPort.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread device = new Thread(() -> {
                try {
                    // Each accepted connection gets an HTTP 200 header and one frame length: zero
                    // on even connections and 8 MiB plus one byte on odd ones, so both limits are
                    // hit in turn.
                    for (int i = 0; ; i++) {
                        Socket socket = server.accept();
                        connections.incrementAndGet();
                        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        out.writeInt(i % 2 == 0 ? 0 : 8 * 1024 * 1024 + 1);
                        out.flush();
                    }
                } catch (Exception closed) {
                    // The test is over.
                }
            });
            // A daemon thread cannot keep the JVM alive; closing the server socket when the try
            // ends makes accept throw, which ends the loop.
            device.setDaemon(true);
            device.start();
            LiveStreamActivity activity = live(server.getLocalPort(), "token");
            // At least three connections show the screen reconnects after a bad frame instead of
            // stopping at the first.
            waitFor(() -> text(activity, R.id.liveStatus).equals("局域网连接失败：bad frame") && connections.get() >= 3);
        }
    }
}
