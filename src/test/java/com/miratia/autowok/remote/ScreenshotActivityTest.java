/*
 * Tests the screenshot screen, which shows the LAN live picture when it can connect and otherwise
 * falls back to screenshot requests. screen() signs in and opens window w1 of pc-study;
 * clickMiddle ticks the allow-click box, taps the centre and confirms; screenshots() counts
 * screenshot requests, which tells which path served the picture.
 */
package com.miratia.autowok.remote;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standins.AccountService;

public class ScreenshotActivityTest extends AppHarness {

    private static ScreenshotActivity screen() throws Exception {
        signIn();
        return start(ScreenshotActivity.class, new Intent()
                .putExtra("deviceId", "pc-study").putExtra("windowId", "w1").putExtra("windowTitle", "窗口一"));
    }

    private static boolean imageShown(ScreenshotActivity activity) {
        return ((ImageView) activity.findViewById(R.id.screenshotImage)).getDrawable() != null;
    }

    /** Ticks the allow-click box, taps the middle of the picture and confirms. */
    static void clickMiddle(ScreenshotActivity activity) {
        ((CheckBox) activity.findViewById(R.id.clickEnabled)).setChecked(true);
        ImageView image = activity.findViewById(R.id.screenshotImage);
        // An ACTION_UP at the view centre, which should reach the device as 0.5, 0.5.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, image.getWidth() / 2f, image.getHeight() / 2f, 0));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    private static long screenshots() {
        return REQUESTS.stream().filter(r -> r.endsWith("/windows/w1/screenshot")).count();
    }

    @Test
    public void lanStreamIsShownFirstAndTakesTheClick() throws Exception {
        ScreenshotActivity activity = screen();
        waitFor(() -> text(activity, R.id.screenshotStatus).equals("局域网实时画面") && imageShown(activity));
        assertEquals("窗口一", text(activity, R.id.screenshotTitle));
        // While the stream is shown, no screenshot is requested, before or after the click.
        assertEquals(0, screenshots());
        clickMiddle(activity);
        waitFor(() -> clickedAt(0.5, 0.5));
        assertEquals(0, screenshots());
    }

    @Test
    public void screenshotsStandInForAnUnreachableStreamAndClicksGoAsCommands() throws Exception {
        // The account service is rebuilt with its LAN port on a closed port, so the stream cannot
        // connect and the screen must use screenshots.
        service = new AccountService(DATA, ORIGIN, closedPort(), 600);
        ScreenshotActivity activity = screen();
        // An empty status means a screenshot loaded without an error.
        waitFor(() -> screenshots() > 0 && imageShown(activity) && text(activity, R.id.screenshotStatus).isEmpty());
        activity.findViewById(R.id.refreshScreenshot).performClick();
        waitFor(() -> screenshots() > 1 && text(activity, R.id.screenshotStatus).isEmpty());
        clickMiddle(activity);
        // On the screenshot path the click goes as a command, then the status shows a refresh
        // notice and clears once the new screenshot arrives.
        waitFor(() -> text(activity, R.id.screenshotStatus).equals("点击已完成，正在刷新截图…"));
        waitFor(() -> text(activity, R.id.screenshotStatus).isEmpty());
    }

    @Test
    public void clickRefreshDelayIsClampedAndABadNumberGivesTheDefault() throws Exception {
        ScreenshotActivity activity = screen();
        // Each case is the typed input and the shown delay: 20000 is clamped to 10000, a
        // non-number gives the default 1200, and zero is kept.
        String[][] cases = {{"20000", "10000"}, {"x", "1200"}, {"0", "0"}};
        for (String[] c : cases) {
            activity.findViewById(R.id.refreshDelayButton).performClick();
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(c[0]);
            clickDialog(AlertDialog.BUTTON_POSITIVE);
            assertEquals("点击后刷新延迟：" + c[1] + " ms", text(activity, R.id.refreshDelayButton));
        }
    }
}
