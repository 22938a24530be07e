/*
 * Shows a remote device window as either a live LAN stream or polled server screenshots, and sends
 * confirmed clicks at a tapped position. onCreate reads the ids, then loadLanAndStart refreshes
 * the LAN details on executor and picks startLan or capture. capture posts a CAPTURE_WINDOW
 * command and polls the screenshot endpoint. sendClick tries a direct LAN click first, otherwise
 * queues CLICK_WINDOW, waits for its result, sleeps refreshDelayMs and captures again. The
 * volatile flags capturing, lanActive and destroyed coordinate the UI thread with the two worker
 * threads.
 */
package com.miratia.autowok.remote;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScreenshotActivity extends BaseActivity {
    private static final String SETTINGS = "yys_remote_settings";
    private static final String CLICK_ENABLED_KEY = "allow_click";
    private static final String DELAY_KEY = "click_refresh_delay_ms";
    /**
     * Single worker that runs the device lookup, captures and click commands one after another, so
     * a click command waits behind a running capture poll.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Separate worker for the blocking stream loop so it never holds up executor.
     */
    private final ExecutorService lanExecutor = Executors.newSingleThreadExecutor();
    /**
     * Default used until loadDelay reads the saved value; it is also the fallback for unparsable
     * dialog input.
     */
    private long refreshDelayMs = 1200L;
    private String deviceId, windowId;
    private MarkedImageView image; private TextView status; private ProgressBar progress;
    private boolean allowClick;
    private View infoPanel;
    /**
     * The three volatile flags are written on the UI thread and read by the background loops.
     */
    private CheckBox clickEnabled; private MaterialButton refreshButton, refreshDelayButton;private View busyOverlay;private TextView busyText;private String lanHost;private int lanPort;private String lanToken;private volatile boolean lanActive;private volatile boolean capturing;private volatile boolean destroyed;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot);
        deviceId = getIntent().getStringExtra("deviceId"); windowId = getIntent().getStringExtra("windowId");
        String title = getIntent().getStringExtra("windowTitle");
        // These extras are only starting values; loadLanAndStart replaces all three when the
        // device state carries a lanStream object.
        lanHost = getIntent().getStringExtra("lanHost"); lanPort = getIntent().getIntExtra("lanPort", 0); lanToken = getIntent().getStringExtra("lanToken");
        // Both ids are part of every endpoint path, so the screen cannot work without them.
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(windowId)) { finish(); return; }
        // Unticking the checkbox also clears any marker left from an earlier tap.
        image=findViewById(R.id.screenshotImage); status=findViewById(R.id.screenshotStatus); progress=findViewById(R.id.screenshotProgress); ((TextView)findViewById(R.id.screenshotTitle)).setText(TextUtils.isEmpty(title)?"窗口截图":title); infoPanel=findViewById(R.id.screenshotInfoPanel);busyOverlay=findViewById(R.id.screenshotBusyOverlay);busyText=findViewById(R.id.screenshotBusyText);refreshButton=findViewById(R.id.refreshScreenshot);refreshButton.setOnClickListener(v->capture());refreshDelayButton=findViewById(R.id.refreshDelayButton);refreshDelayButton.setOnClickListener(v->showDelayDialog());clickEnabled=findViewById(R.id.clickEnabled); allowClick=getSharedPreferences(SETTINGS,MODE_PRIVATE).getBoolean(CLICK_ENABLED_KEY,false); clickEnabled.setChecked(allowClick); clickEnabled.setOnCheckedChangeListener((button,checked)->{allowClick=checked; getSharedPreferences(SETTINGS,MODE_PRIVATE).edit().putBoolean(CLICK_ENABLED_KEY,checked).apply(); if(!checked) image.clearMarker();}); loadDelay();
        updateFullscreen();
        image.setOnTouchListener(this::onImageTouch);
        loadLanAndStart();
    }

    private void loadLanAndStart() {
        executor.execute(() -> {
            try {
                // Any failure here is swallowed, so a lookup error leaves the intent values in
                // place and still reaches the start decision below.
                JsonObject device = ApiClient.get(this, "/api/remote/account/devices/" + deviceId);
                JsonObject state = device.has("state") && device.get("state").isJsonObject() ? device.getAsJsonObject("state") : null;
                JsonObject lan = state != null && state.has("lanStream") && state.get("lanStream").isJsonObject() ? state.getAsJsonObject("lanStream") : null;
                // A missing host or token becomes "" and a missing port becomes 0, which makes the
                // check below choose capture.
                if (lan != null) { lanHost = string(lan, "host", ""); lanPort = lan.has("port") ? lan.get("port").getAsInt() : 0; lanToken = string(lan, "token", ""); }
            } catch (Exception ignored) { }
            // Streaming is chosen only when host, port and token are all usable; it runs on the UI
            // thread because both branches touch views.
            runOnUiThread(() -> { if (!TextUtils.isEmpty(lanHost) && lanPort > 0 && !TextUtils.isEmpty(lanToken)) startLan(); else capture(); });
        });
    }

    // Streams length-prefixed JPEG frames from the LAN host after skipping the HTTP headers; falls back to screenshots after repeated failures.
    private void startLan(){lanActive=true;Log.d("YYS_LAN", "start host="+lanHost+" port="+lanPort);showBusy("正在连接局域网实时画面…");lanExecutor.execute(()->{int failures=0;while(!destroyed&&lanActive){try(Socket s=new Socket()){s.connect(new InetSocketAddress(lanHost,lanPort),1500);s.setSoTimeout(4000);OutputStream out=s.getOutputStream();String req="GET /stream?window="+URLEncoder.encode(windowId,"UTF-8")+"&token="+URLEncoder.encode(lanToken,"UTF-8")+" HTTP/1.1\r\nHost: "+lanHost+":"+lanPort+"\r\nConnection: keep-alive\r\n\r\n";out.write(req.getBytes("UTF-8"));out.flush();DataInputStream in=new DataInputStream(s.getInputStream());int m=0;while(m<4){int b=in.read();if(b<0)throw new IOException("closed");if((m==0||m==2)&&b=='\r')m++;else if((m==1||m==3)&&b=='\n')m++;else m=b=='\r'?1:0;}while(!destroyed&&lanActive){int len=in.readInt();if(len<=0||len>8*1024*1024)throw new IOException("invalid frame size");byte[] data=new byte[len];in.readFully(data);Bitmap bmp=BitmapFactory.decodeByteArray(data,0,len);if(bmp==null)throw new IOException("invalid jpeg");runOnUiThread(()->{if(destroyed){bmp.recycle();return;}capturing=false;hideBusy();image.setImageBitmap(bmp);status.setText("局域网实时画面");Log.d("YYS_LAN", "frame ok");});failures=0;}}catch(Exception e){failures++;Log.d("YYS_LAN","frame error "+failures+": "+e);if(failures<3&&!destroyed){try{Thread.sleep(700);}catch(InterruptedException x){return;}continue;}lanActive=false;runOnUiThread(()->{if(!destroyed){status.setText("局域网实时不可用，已切换截图");capture();}});return;}}});}
    private void capture() {
        // Drops overlapping requests, such as repeated refresh taps; the flag is cleared by fail,
        // a finished capture or any LAN frame.
        if(capturing) return;
        capturing=true;
        showBusy("正在获取截图…");
        executor.execute(() -> {
            try {
                // The device is first asked to take the capture, then the image is fetched by
                // polling.
                sendCommand("CAPTURE_WINDOW", null, null);
                Bitmap bitmap = null;
                // Up to 16 tries, each after a 500 ms pause, so about 8 seconds pass before the
                // timeout message; a failed fetch or undecodable bytes just count as another try.
                for (int i = 0; i < 16 && bitmap == null; i++) {
                    try {
                        Thread.sleep(500);
                        byte[] bytes = ApiClient.getBytes(this, "/api/remote/account/devices/" + deviceId + "/windows/" + windowId + "/screenshot");
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (IOException ignored) { }
                }
                if (bitmap == null) { runOnUiThread(() -> fail("截图超时，请刷新重试")); return; }
                Bitmap result = bitmap;
                runOnUiThread(() -> {
                    capturing=false;
                    hideBusy();
                    status.setText("");
                    image.setImageBitmap(result);
                    // A marker from the previous image no longer refers to the new one.
                    image.clearMarker();
                });
            } catch (Exception error) {
                // Errors from posting the command reach here; messages handleApiError does not
                // handle go to fail.
                runOnUiThread(() -> { if (!handleApiError(error)) fail(error.getMessage()); });
            }
        });
    }
    /**
     * Null checks let these run even if the layout lacks the overlay views.
     */
    private void showBusy(String text){if(busyOverlay!=null)busyOverlay.setVisibility(View.VISIBLE);if(busyText!=null)busyText.setText(text);}private void hideBusy(){if(busyOverlay!=null)busyOverlay.setVisibility(View.GONE);}

    private void loadDelay(){refreshDelayMs=getSharedPreferences(SETTINGS,MODE_PRIVATE).getLong(DELAY_KEY,1200L);updateDelayText();}
    private void updateDelayText(){refreshDelayButton.setText("点击后刷新延迟："+refreshDelayMs+" ms");}
    /**
     * Saved values are clamped to 0–10000 ms, e.g. 25000 becomes 10000, while empty or unparsable
     * input resets to 1200.
     */
    private void showDelayDialog(){EditText input=new EditText(this);input.setInputType(InputType.TYPE_CLASS_NUMBER);input.setText(String.valueOf(refreshDelayMs));input.setSelectAllOnFocus(true);input.setHint("毫秒，0 表示立即刷新");new AlertDialog.Builder(this).setTitle("点击后刷新延迟").setView(input).setNegativeButton("取消",null).setPositiveButton("保存",(d,w)->{try{refreshDelayMs=Math.max(0L,Math.min(10000L,Long.parseLong(input.getText().toString().trim())));}catch(Exception e){refreshDelayMs=1200L;}getSharedPreferences(SETTINGS,MODE_PRIVATE).edit().putLong(DELAY_KEY,refreshDelayMs).apply();updateDelayText();}).show();}
    /**
     * Clearing capturing lets the next refresh start; a null message gets the generic failure
     * text.
     */
    private void fail(String message) { capturing=false; hideBusy(); status.setText(message == null ? "截图失败" : message); }
    private boolean onImageTouch(View view, MotionEvent event) {
        // Every event is consumed (true) so the view keeps receiving the gesture up to ACTION_UP,
        // where the tap is handled.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        if(!allowClick) return true;
        Drawable drawable=image.getDrawable(); if(drawable==null||image.getWidth()==0||image.getHeight()==0) return true;
        int iw=drawable.getIntrinsicWidth(), ih=drawable.getIntrinsicHeight(); if(iw<=0||ih<=0) return true;
        // Maps the touch into the fit-centred image: a 1280x720 image in a 1080x1920 view gets
        // scale 0.84375, size 1080x607.5, top 656.25, so a tap at (540, 960) gives ratios 0.5,
        // 0.5.
        float scale=Math.min(image.getWidth()/(float)iw,image.getHeight()/(float)ih); float rw=iw*scale, rh=ih*scale; float left=(image.getWidth()-rw)/2f, top=(image.getHeight()-rh)/2f; float x=event.getX(), y=event.getY();
        // Taps on the empty bars around the image are ignored.
        if(x<left||x>left+rw||y<top||y>top+rh) return true;
        // The marker shows right away, but the click is sent only when the dialog is confirmed.
        double ratioX=(x-left)/rw, ratioY=(y-top)/rh;image.setMarker((float)ratioX,(float)ratioY);new AlertDialog.Builder(this).setTitle("确认点击").setMessage("将移动鼠标并点击这个位置，确定吗？").setNegativeButton("取消",null).setPositiveButton("确定",(d,w)->sendClick(ratioX,ratioY)).show(); return true;
    }
    /**
     * A 2xx reply to the direct LAN click ends here with no capture, since the live stream shows
     * the result.
     */
    private void sendClick(double xr,double yr){if(lanActive&&tryLanClick(xr,yr)){runOnUiThread(()->status.setText("局域网点击已发送"));return;}
        showBusy("正在执行鼠标移动和点击…");
        // Posts CLICK_WINDOW, waits for its final status and reports any non-SUCCESS result or
        // timeout; on success it waits refreshDelayMs so the target window can react before the
        // refresh capture.
        executor.execute(() -> { try {JsonObject accepted=sendCommand("CLICK_WINDOW",xr,yr);String commandId=string(accepted,"id","");runOnUiThread(()->status.setText("点击已进入鼠标队列，等待执行…"));JsonObject command=waitForCommand(commandId);if(!"SUCCESS".equals(command!=null?string(command,"status",""):"")){String msg=command==null?"点击命令等待超时":string(command,"resultMessage","点击执行失败");runOnUiThread(()->fail("点击失败："+msg));return;}Thread.sleep(refreshDelayMs);runOnUiThread(()->{status.setText("点击已完成，正在刷新截图…");capture();}); } catch(Exception e){runOnUiThread(()->{if(!handleApiError(e))fail(e.getMessage());});} });
    }

/**
 * tryLanClick reports success only for a 2xx reply and turns any exception into false;
 * waitForCommand polls every 500 ms up to 120 times (about 60 seconds) until SUCCESS or FAILED,
 * returning null at once for an empty id and null after the last poll.
 */
private boolean tryLanClick(double x,double y){try{HttpURLConnection c=(HttpURLConnection)new URL("http://"+lanHost+":"+lanPort+"/click?window="+URLEncoder.encode(windowId,"UTF-8")+"&token="+URLEncoder.encode(lanToken,"UTF-8")+"&x="+x+"&y="+y).openConnection();c.setRequestMethod("POST");c.setConnectTimeout(1200);c.setReadTimeout(1500);c.setDoOutput(true);int code=c.getResponseCode();c.disconnect();return code>=200&&code<300;}catch(Exception e){return false;}}private JsonObject waitForCommand(String id){if(TextUtils.isEmpty(id))return null;for(int i=0;i<120;i++){try{Thread.sleep(500);JsonObject c=ApiClient.get(this,"/api/remote/account/devices/"+deviceId+"/commands/"+id);String s=string(c,"status","");if("SUCCESS".equals(s)||"FAILED".equals(s))return c;}catch(Exception ignored) {}}
return null;}

    /**
     * Coordinates are added only when both are given, which is how CAPTURE_WINDOW and CLICK_WINDOW
     * share this builder.
     */
    private JsonObject sendCommand(String type, Double xr, Double yr) throws IOException {
        JsonObject command = new JsonObject(); command.addProperty("type", type);
        JsonObject payload = new JsonObject(); payload.addProperty("id", windowId);
        if (xr != null && yr != null) { payload.addProperty("x", xr); payload.addProperty("y", yr); }
        command.add("payload", payload);
        command.addProperty("confirm", true);
        // A fresh key per call makes every call a separate command, even with the same arguments.
        command.addProperty("idempotencyKey", UUID.randomUUID().toString());
        return ApiClient.post(this, "/api/remote/account/devices/" + deviceId + "/commands", command);
    }
    /**
     * Gives the fallback when the key is absent or holds JSON null.
     */
    private static String string(JsonObject object, String key, String fallback) { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback; }
@Override public void onConfigurationChanged(Configuration newConfig){super.onConfigurationChanged(newConfig);updateFullscreen();}
/**
 * Landscape hides the info panel and enters sticky immersive fullscreen; portrait shows the panel
 * and restores the system bars.
 */
private void updateFullscreen(){boolean landscape=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;if(infoPanel!=null)infoPanel.setVisibility(landscape?View.GONE:View.VISIBLE);if(landscape){getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);}else{getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);}}

    /**
     * Setting destroyed first stops the stream loop and makes queued UI callbacks return early;
     * shutdownNow interrupts the capture or click thread where it is sleeping.
     */
    @Override protected void onDestroy() { destroyed = true; executor.shutdownNow(); super.onDestroy(); }
}
