/*
 * Shows a live JPEG stream of a remote window, received over a raw socket, and sends taps on it
 * back as click commands over the same connection. onCreate reads the host, port, token and window
 * id from the intent and restores the quality and rotation settings. It starts connect() and the
 * touch handler only when all four connection values are present. connect() runs on one background
 * thread: it writes a single HTTP-style GET, skips the response headers, then reads
 * length-prefixed frames. It publishes the socket's output stream in clickOutput, which onTouch
 * reuses from a second thread to write clicks.
 */
package com.miratia.autowok.remote;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LiveStreamActivity extends BaseActivity {

    private String host, token, windowId;
    private int port;
    private ImageView image;
    private TextView status;
    private Button qualityButton;
    private Button rotationButton;
    private boolean rotationLocked;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs click writes one at a time off the UI thread, so taps reach the socket in the order
     * they were made.
     */
    private final ExecutorService clickExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds 0, 1 or 2. applyQuality maps it to streamWidth and streamQuality, which are read only
     * when a request is built, so a change affects the stream only after the next connection.
     */
    private int qualityIndex = 1;
    private int streamWidth = 1600;
    private int streamQuality = 80;
    /**
     * Volatile because onDestroy clears it on the UI thread while the stream thread polls it.
     */
    private volatile boolean running = true;
    private volatile Socket clickSocket;
    /**
     * Set by the stream thread after the request is flushed and read by the click thread; it stays
     * null until a connection has sent its request.
     */
    private volatile OutputStream clickOutput;
    private ClickMarkerView clickMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_stream);
        updateFullscreen();
        host = getIntent().getStringExtra("lanHost");
        port = getIntent().getIntExtra("lanPort", 0);
        token = getIntent().getStringExtra("lanToken");
        windowId = getIntent().getStringExtra("windowId");
        image = findViewById(R.id.liveImage);
        status = findViewById(R.id.liveStatus);
        qualityButton = findViewById(R.id.liveQuality);
        clickMarker = findViewById(R.id.liveClickMarker);
        rotationButton = findViewById(R.id.liveRotation);
        rotationLocked = getSharedPreferences("yys_remote_settings", MODE_PRIVATE).getBoolean("live_rotation_locked", false);
        applyRotationLock(rotationLocked);
        // The assignment flips the field before the call, and applyRotationLock stores and
        // persists the new value.
        rotationButton.setOnClickListener(v -> applyRotationLock(rotationLocked = !rotationLocked));
        qualityIndex = getSharedPreferences("yys_remote_settings", MODE_PRIVATE).getInt("live_quality", 1);
        applyQuality(qualityIndex);
        // Each press cycles the index 1 → 2 → 0 → 1.
        qualityButton.setOnClickListener(v -> applyQuality(qualityIndex = (qualityIndex + 1) % 3));
        // Without these values no connection is attempted and taps are never wired to the image.
        if (host == null || port <= 0 || token == null || windowId == null) {
            status.setText("当前不在同一局域网");
            return;
        }
        image.setClickable(true);
        image.setFocusable(true);
        // The listener returns true for every event, so the view keeps receiving the gesture
        // through to ACTION_UP.
        image.setOnTouchListener(this::onTouch);
        connect();
    }

    private void applyQuality(int index) {
        qualityButton.setText(index == 0 ? "流畅" : index == 2 ? "高清" : "标准");
        if (index == 0) {
            streamWidth = 1280;
            streamQuality = 75;
        } else if (index == 2) {
            streamWidth = 1920;
            streamQuality = 90;
        } else {
            streamWidth = 1600;
            streamQuality = 80;
        }
        getSharedPreferences("yys_remote_settings", MODE_PRIVATE)
                .edit()
                .putInt("live_quality", index)
                .apply();
    }

    private void connect() {
        executor.execute(() -> {
            boolean first = true;
            int failures = 0;
            // The counter resets to zero after every complete header read. A connection that dies
            // mid-stream therefore counts as one failure, and only three failures in a row end the
            // loop.
            while (running && failures < 3) {
                try (Socket socket = new Socket()) {
                    // Allows 1.5 s to connect and 4 s per read, so a stream that stalls longer
                    // than 4 s throws and leads to a retry.
                    socket.connect(new InetSocketAddress(host, port), 1500);
                    socket.setSoTimeout(4000);
                    OutputStream out = socket.getOutputStream();
                    String request = "GET /stream?window=" + URLEncoder.encode(windowId, "UTF-8") +
                            "&token=" + URLEncoder.encode(token, "UTF-8") +
                            "&width=" + streamWidth + "&quality=" + streamQuality + " HTTP/1.1\r\n" +
                            "Host: " + host + ":" + port + "\r\n" +
                            "Connection: keep-alive\r\n\r\n";
                    out.write(request.getBytes("UTF-8"));
                    out.flush();
                    // Published only after the request is flushed, so click lines never interleave
                    // with the request text.
                    clickSocket = socket;
                    clickOutput = out;
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // Skip the HTTP response headers up to the blank line (\r\n\r\n).
                    int matched = 0;
                    // matched counts how much of \r\n\r\n has been seen. An out-of-sequence \r
                    // restarts it at 1 and any other byte at 0. For example, \r\n followed by x
                    // returns to 0, while \r\n\r reaches 3 and the next \n ends the loop.
                    while (matched < 4) {
                        int b = in.read();
                        if (b < 0) throw new IOException("closed");
                        if ((matched == 0 || matched == 2) && b == '\r') matched++;
                        else if ((matched == 1 || matched == 3) && b == '\n') matched++;
                        else matched = b == '\r' ? 1 : 0;
                    }
                    failures = 0;
                    while (running) {
                        // Each frame is a 4-byte big-endian length followed by that many JPEG
                        // bytes; a length of zero or above 8 MiB is treated as a broken stream.
                        int size = in.readInt();
                        if (size <= 0 || size > 8 * 1024 * 1024) throw new IOException("bad frame");
                        byte[] jpeg = new byte[size];
                        in.readFully(jpeg);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                        if (bitmap == null) throw new IOException("bad jpeg");
                        // Captured in a final local for the posted task. Because first lives
                        // outside the retry loop, the status changes only on the first frame ever
                        // shown, not after reconnects.
                        boolean firstFrame = first;
                        first = false;
                        runOnUiThread(() -> {
                            image.setImageBitmap(bitmap);
                            if (firstFrame) status.setText("局域网实时画面");
                        });
                    }
                } catch (Exception error) {
                    failures++;
                    final String message = error.getMessage();
                    runOnUiThread(() -> status.setText("局域网连接失败：" + message));
                    // Pauses 700 ms between attempts. An interrupt from onDestroy's shutdownNow
                    // ends the thread without posting the final message.
                    try { Thread.sleep(700); } catch (InterruptedException ignored) { return; }
                }
            }
            runOnUiThread(() -> status.setText("连接失败，请返回后选择截图"));
        });
    }

    private boolean onTouch(View v, MotionEvent e) {
        // Only lifting the finger sends a click; every other action is consumed so the rest of the
        // gesture still arrives here.
        if (e.getAction() != MotionEvent.ACTION_UP) return true;
        clickMarker.showAt(e.getX(), e.getY());
        Drawable drawable = image.getDrawable();
        // With no frame shown yet there is nothing to map the tap onto, although the marker has
        // already been placed.
        if (drawable == null) return true;
        final double xRatio;
        final double yRatio;
        int iw = drawable.getIntrinsicWidth(), ih = drawable.getIntrinsicHeight();
        // Maps the tap into the fit-centered image. For example, a 1000×800 view showing a
        // 1600×900 frame gives scale 0.625 and a 1000×562.5 image starting at top 118.75, so a tap
        // at (500, 400) becomes (0.5, 0.5). Taps in the empty bands clamp to 0 or 1.
        float scale = Math.min(image.getWidth() / (float)iw, image.getHeight() / (float)ih);
        float left = (image.getWidth() - iw * scale) / 2f;
        float top = (image.getHeight() - ih * scale) / 2f;
        xRatio = Math.max(0f, Math.min(1f, (e.getX() - left) / (iw * scale)));
        yRatio = Math.max(0f, Math.min(1f, (e.getY() - top) / (ih * scale)));
        clickExecutor.execute(() -> {
            // Reads the volatile field once, so the null check and the write use the same stream.
            OutputStream out = clickOutput;
            if (out == null) {
                Log.e("YYS_CLICK", "clickOutput null");
                runOnUiThread(() -> status.setText("点击通道未连接"));
                return;
            }
            try {
                // Sends one text line per tap, holding two ratios in the range 0 to 1.
                byte[] line = ("CLICK " + xRatio + " " + yRatio + "\n").getBytes("UTF-8");
                synchronized (out) {
                    out.write(line);
                    out.flush();
                }
                Log.d("YYS_CLICK", "written " + xRatio + "," + yRatio);
                runOnUiThread(() -> status.setText("点击已写入"));
            } catch (Exception ex) {
                Log.e("YYS_CLICK", "write failed", ex);
                runOnUiThread(() -> status.setText("点击失败：" + ex.getClass().getSimpleName()));
            }
        });
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFullscreen();
    }

    private void updateFullscreen() {
        // Landscape hides the status and navigation bars with sticky immersive mode, and portrait
        // restores them. Called from onCreate and on every configuration change, so it follows
        // rotation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void applyRotationLock(boolean lock) {
        rotationLocked = lock;
        // Locked keeps the current orientation; unlocked follows the sensor in any direction.
        setRequestedOrientation(lock ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        rotationButton.setText(lock ? "已锁定" : "锁定旋转");
        getSharedPreferences("yys_remote_settings", MODE_PRIVATE).edit().putBoolean("live_rotation_locked", lock).apply();
    }

    @Override
    protected void onDestroy() {
        // Cleared first so the frame loop stops at its next check; shutdownNow then interrupts
        // both executor threads, which ends a retry pause.
        running = false;
        executor.shutdownNow();
        clickExecutor.shutdownNow();
        super.onDestroy();
    }
}
