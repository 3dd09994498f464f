/*
 * Shared setup for the TV screen tests. Before each test, the Robolectric shadow of the telephony
 * service gets a fixed device id, network and SIM operators and a GSM cell, so every device value
 * the screens read is known. After each test, the request log is switched off and emptied, so one
 * test's captured lines never reach the next. The helpers build on one another. openChannels
 * starts the channel browser with the intent that tvButtonIntent captures from a real Home
 * activity, then advances the main looper through idle. selectChannel moves the gallery and idles
 * the same way.
 */
package by.dalviria.dayaz.android.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Gallery;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.HomeActivity;
import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.util.LogUtil;
import by.dalviria.dayaz.android.tv.channelselector.VideoChannelsActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;

/**
 * The TV screens' tests: a GSM phone as the device reports it, and the channel browser opened from
 * Home's TV button.
 */
public abstract class TvTestBase extends AppTestBase {

    /**
     * Public so that subclasses can check that this id reaches the requests and the billing grant.
     */
    public static final String IMEI = "356938035643809";

    @Before
    public void setUpPhone() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager phone = shadowOf(telephony);
        phone.setDeviceId(IMEI);
        phone.setNetworkOperator("40001");
        phone.setSimOperator("40002");
        GsmCellLocation cell = new GsmCellLocation();
        // Location area 56 and cell 1234 are the exact numbers VideoChannelsActivityTest expects
        // in the logged request.
        cell.setLacAndCid(56, 1234);
        phone.setCellLocation(cell);
    }

    @After
    public void stopRequestLog() {
        // logAvailable is a static flag, so without this reset a test that turned it on would
        // leave it on for later tests.
        LogUtil.logAvailable = false;
        LogUtil.getResponsList().clear();
    }

    /** Runs the main looper while the clock moves on by ms (delayed posts, animations). */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The intent that Home's TV button starts. */
    protected static Intent tvButtonIntent() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The click handler is called directly with a null view, not through a real button.
        home.onTVClick(null);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Opens the channel browser from Home's TV button and waits until its channels show. */
    protected ActivityController<VideoChannelsActivity> openChannels() {
        ActivityController<VideoChannelsActivity> controller =
                Robolectric.buildActivity(VideoChannelsActivity.class, tvButtonIntent()).setup();
        Gallery gallery = controller.get().findViewById(R.id.ChannelsList);
        // The gallery getting an adapter is the sign this helper uses that the channels have
        // loaded.
        waitUntil(() -> gallery.getAdapter() != null);
        // The first resume's package check, like a user's wait, ends before the screen is used.
        finishTasks();
        idle(100);
        return controller;
    }

    /** Moves the channel gallery to position, as a fling stopping there does. */
    protected static void selectChannel(VideoChannelsActivity activity, int position) {
        Gallery gallery = activity.findViewById(R.id.ChannelsList);
        // Passing false means no animation, so the selection lands at once; the idle then lets the
        // posted selection handling run.
        gallery.setSelection(position, false);
        idle(100);
    }
}
