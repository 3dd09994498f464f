/*
 * Drives the logo on the TV manager screen with synthetic touches and checks what each gesture
 * does. A quick tap opens the news list. A press that is cancelled does nothing. A hold of more
 * than five seconds turns on the request log and vibrates, and while the log is on, a tap opens
 * the log screen instead. The log switch and the list of logged responses are static state in
 * LogUtil, so every test resets them afterwards. The last test also checks that the log records
 * real requests and that its clear button empties it.
 */
package by.dalviria.dayaz.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.HomeActivity;
import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.news.NewsListActivity2;
import by.dalviria.dayaz.android.tv.manager.TVManagerActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ClickListenerTest extends AppTestBase {

    /**
     * LogUtil keeps its flag and response list in static fields, which outlive the activity.
     * Without this reset, a log turned on by the hold test would make later taps open the log
     * screen instead of the news list.
     */
    @After
    public void logOff() {
        LogUtil.logAvailable = false;
        LogUtil.getResponsList().clear();
    }

    private static void touch(View view, int action) {
        // Down time and event time are both the current uptime, at position (0, 0) with no meta
        // state. The view's own handler therefore sees the press begin when touch is called, and
        // any hold timer it starts counts from that moment.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    @Test
    public void tapOnTheLogoOpensTheNewsList() {
        TVManagerActivity activity = Robolectric.setupActivity(TVManagerActivity.class);
        View logo = activity.findViewById(R.id.section);
        touch(logo, MotionEvent.ACTION_DOWN);
        touch(logo, MotionEvent.ACTION_UP);

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsListActivity2.class.getName(), home.getComponent().getClassName());
        // The default of true means the assertion passes only if the intent carries the extra
        // explicitly set to false.
        assertEquals(false, home.getBooleanExtra("newsNewsResource", true));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aCancelledPressNeitherTogglesTheLogNorOpensAnything() {
        TVManagerActivity activity = Robolectric.setupActivity(TVManagerActivity.class);
        View logo = activity.findViewById(R.id.section);
        touch(logo, MotionEvent.ACTION_DOWN);
        touch(logo, MotionEvent.ACTION_CANCEL);
        // The hold test shows the log switches on after more than 5000 ms, so waiting 5500 ms
        // gives a timer that a cancel failed to stop time to fire.
        long end = System.currentTimeMillis() + 5500;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertFalse(LogUtil.logAvailable);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void holdingTheLogoTurnsOnTheRequestLog() {
        TVManagerActivity activity = Robolectric.setupActivity(TVManagerActivity.class);
        View logo = activity.findViewById(R.id.section);
        long pressed = System.currentTimeMillis();
        touch(logo, MotionEvent.ACTION_DOWN);
        waitUntil(() -> LogUtil.logAvailable);
        // Proves the switch waited for a long hold rather than firing on the press itself.
        assertTrue(System.currentTimeMillis() - pressed > 5000);
        touch(logo, MotionEvent.ACTION_UP);
        // Lifting the finger after a long press must not also count as a tap.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        // Home asks for the breaking news, then for its text: both requests are logged.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        TextView title = home.findViewById(R.id.news_title);
        // A non-empty title means both requests have finished and been logged before the log
        // screen is opened.
        waitUntil(() -> title.getText().length() > 0);

        // The log is now on, so the same short tap that opened the news list in the first test
        // leads to the log screen.
        touch(logo, MotionEvent.ACTION_DOWN);
        touch(logo, MotionEvent.ACTION_UP);
        Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogListActivity.class.getName(), log.getComponent().getClassName());
        LogListActivity logList = Robolectric.buildActivity(LogListActivity.class, log).setup().get();
        String shown = text(logList, R.id.TextView_Log);
        assertTrue(shown.indexOf("/tutby/news/data") >= 0);
        // The text request is made after the breaking-news request, yet it appears first, so the
        // log screen lists the later request first.
        assertTrue(shown.indexOf("/tutby/news/data") < shown.indexOf("/tutby/news/breaking_news"));

        logList.findViewById(R.id.Button_Clear).performClick();
        assertEquals("", text(logList, R.id.TextView_Log));
        // Clearing must empty both the shown text and the static list behind it, or the next
        // opening would show the old entries again.
        assertTrue(LogUtil.getResponsList().isEmpty());
    }
}
