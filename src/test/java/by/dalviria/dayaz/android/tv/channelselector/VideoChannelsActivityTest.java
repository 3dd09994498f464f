/*
 * Drives the channel browser against stubbed server data. It covers loading channels with the
 * device values, the short and full programme guide, playing free, adult and paid channels, paging
 * the video archive, the options menu, remembering the last channel, and the two ways a load can
 * close the screen. Each test opens the browser through openChannels, acts on views by id and
 * reads the intents it started from the activity's shadow. Paid state is changed through server
 * and read back from PaymentManager and its shared preferences.
 */
package by.dalviria.dayaz.android.tv.channelselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.util.LogUtil;
import by.dalviria.dayaz.android.tv.TvTestBase;
import by.dalviria.dayaz.android.tv.channelselector.channel.VideoFile;
import by.dalviria.dayaz.android.tv.manager.PackageActivity;
import by.dalviria.dayaz.android.tv.manager.PaymentManager;
import by.dalviria.dayaz.android.tv.manager.TVManagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalTime;
import java.util.Date;

public class VideoChannelsActivityTest extends TvTestBase {

    /** The guide of channel 1 in stubs/data.json. */
    private static final String[] STARTS = {"00:00", "06:00", "09:00", "09:30", "11:00", "12:00", "13:00", "15:00",
            "17:00", "19:00", "20:00", "22:00"};
    private static final String[] SHOWS = {"Night music", "Good morning", "News", "Nature film", "Cooking show", "News",
            "Afternoon film", "Cartoons", "Talk show", "Evening news", "Series", "Late film"};

    @Test
    public void loadsChannelsWithTheDeviceValuesAndShowsTheGuide() {
        // Switched on so that the request lines checked below are recorded in LogUtil's list; the
        // base's @After switches it off again.
        LogUtil.logAvailable = true;
        VideoChannelsActivity activity = openChannels().get();

        // Four channels in the stub. Position 0 is First Channel, 1 is City Live, 2 is the adult
        // paid channel and 3 is the video archive, as the other tests select them.
        assertEquals(4, activity.<android.widget.Gallery>findViewById(R.id.ChannelsList).getAdapter().getCount());
        assertEquals("First Channel", text(activity, R.id.ChannelName));
        String log = String.join("\n", LogUtil.getResponsList());
        // Each field as it must appear in the request JSON. subscriber_id carries the same value
        // as imei, and cellId and lac are the GSM cell set up in the base.
        for (String sent : new String[] {"\"cellId\":1234", "\"lac\":56", "\"imei\":\"" + IMEI + "\"",
                "\"networkOperator\":\"40001\"", "\"simOperator\":\"40002\"", "\"subscriber_id\":\"" + IMEI + "\""}) {
            assertTrue(sent, log.contains(sent));
        }
        // Both packages were validated and their paid-until times stored.
        SharedPreferences times = activity.getSharedPreferences(PaymentManager.TIMELEFT_PROPERTIES, Context.MODE_PRIVATE);
        // Keys are package ids as strings, the same "2" that PaymentManager.getExpTime reads in
        // the paid test.
        assertTrue(times.contains("1") && times.contains("2"));

        // The short programme starts with what is on now.
        ListView shortList = activity.findViewById(R.id.tvProgramShortList);
        // A count above one is taken as the guide having arrived; the exact count is checked
        // below.
        waitUntil(() -> shortList.getAdapter().getCount() > 1);
        LocalTime now = LocalTime.now();
        // onNow becomes the index of the show that starts at or before now while the next show
        // starts after now. Example: at 10:15, 09:30 <= 10:15 < 11:00 gives i = 3, "Nature film".
        int onNow = 0;
        for (int i = 0; i + 1 < STARTS.length; i++) {
            if (!now.isBefore(LocalTime.parse(STARTS[i])) && now.isBefore(LocalTime.parse(STARTS[i + 1]))) {
                onNow = i;
            }
        }
        // The short list runs from the current show to the end of the day. At 10:15 that is 12 - 3
        // = 9 rows.
        assertEquals(STARTS.length - onNow, shortList.getAdapter().getCount());
        // Rows end with the show title, so endsWith ignores whatever comes before it.
        assertTrue(shortList.getAdapter().getItem(0).toString().endsWith(SHOWS[onNow]));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvProgramLoup).getVisibility());

        // The full schedule of the day, then the next day.
        activity.findViewById(R.id.tvProgramLoup).performClick();
        View schedule = activity.findViewById(R.id.TVProgramListPanel);
        ListView fullList = activity.findViewById(R.id.tvProgramList);
        assertEquals(View.VISIBLE, schedule.getVisibility());
        // All twelve shows of the day are listed, not only those still to come.
        assertEquals(12, fullList.getAdapter().getCount());
        // Expected label: weekday, day and month name of the current date, formatted with the
        // platform DateFormat.
        assertEquals(DateFormat.format("EEEE, d MMMM", new Date()).toString(), text(activity, R.id.tvDatelabel));

        activity.findViewById(R.id.tvNextDate).performClick();
        Date tomorrow = new Date();
        // Date.setDate is lenient and rolls over the month, so on the last day of a month this
        // gives the first of the next.
        tomorrow.setDate(tomorrow.getDate() + 1);
        // Waits for both the twelve rows and the re-enabled next-day button before reading the
        // label.
        waitUntil(() -> fullList.getAdapter().getCount() == 12 && activity.findViewById(R.id.tvNextDate).isEnabled());
        assertEquals(DateFormat.format("EEEE, d MMMM", tomorrow).toString(), text(activity, R.id.tvDatelabel));
        // Item 11 is the last of the twelve rows for the next day.
        assertTrue(fullList.getAdapter().getItem(11).toString().endsWith("Late film"));

        // Back leaves the schedule for today's short programme.
        activity.onBackPressed();
        // Back first hides the schedule panel instead of finishing the activity.
        assertEquals(View.INVISIBLE, schedule.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void playsFreeChannelsAndAsksBeforeAnAdultPaidOne() {
        ActivityController<VideoChannelsActivity> controller = openChannels();
        VideoChannelsActivity activity = controller.get();

        // Position 1 is City Live, which has no schedule, so the short list holds only its
        // description.
        selectChannel(activity, 1);
        assertEquals("City Live", text(activity, R.id.ChannelName));
        assertEquals("Live pictures from the city, no schedule.",
                ((ListView) activity.findViewById(R.id.tvProgramShortList)).getAdapter().getItem(0).toString());
        activity.findViewById(R.id.PlayStream).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        // Channel ids run one above gallery positions here: position 1 plays channel 2.
        assertEquals(2, play.getIntExtra("channelId", 0));

        // The adult channel asks first; unpaid, play shows the paid panel, whose button opens the package.
        selectChannel(activity, 2);
        View adult = activity.findViewById(R.id.tvAdultAcceptPanel);
        View paid = activity.findViewById(R.id.tvPaidPanel);
        assertEquals(View.VISIBLE, adult.getVisibility());
        activity.findViewById(R.id.tvAcceptAdultChannel).performClick();
        assertEquals(View.INVISIBLE, adult.getVisibility());
        activity.findViewById(R.id.PlayStream).performClick();
        // While unpaid, no activity starts; the paid panel shows instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, paid.getVisibility());
        activity.findViewById(R.id.tvOpenPaidChannel).performClick();
        Intent pack = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageActivity.class.getName(), pack.getComponent().getClassName());
        // urlPackage is a long extra holding the package id, 2.
        assertEquals(2L, pack.getLongExtra("urlPackage", 0));

        // Paid on the package screen: back here, the packages are validated again and the channel plays.
        server.grantPackage(IMEI, 2);
        // The pause and resume pair plays the return from the package screen.
        controller.pause().resume();
        // Both the stored expiry for package 2 lying in the future and the hidden paid panel must
        // hold before play is tried.
        waitUntil(() -> PaymentManager.get().getExpTime("2", activity) > System.currentTimeMillis()
                && paid.getVisibility() == View.INVISIBLE);
        activity.findViewById(R.id.PlayStream).performClick();
        // Position 2 now starts channel 3.
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("channelId", 0));
    }

    @Test
    public void videoFeedListsVideosTenAtATimeAndOpensThem() {
        VideoChannelsActivity activity = openChannels().get();
        // Position 3 is the Video Archive, which shows a video list panel instead of the programme
        // guide.
        selectChannel(activity, 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.VideoListPanel).getVisibility());

        ListView videos = activity.findViewById(R.id.VideoList);
        // First page: 11 rows. Selecting row 10 pages in more, and the count rises to 13, one row
        // per video with the newest first, so index 12 is Report 1.
        waitUntil(() -> videos.getAdapter().getCount() == 11);
        videos.setSelection(10);
        waitUntil(() -> videos.getAdapter().getCount() == 13);
        assertEquals("Report 1: the old market", ((VideoFile) videos.getAdapter().getItem(12)).getShortDescription());

        videos.setSelection(0);
        idle(100);
        // Row 0 is the newest video, 413, Report 13.
        shadowOf(videos).performItemClick(0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoFileInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(413, details.getIntExtra("video_id", 0));
        // The archive's channel id is 4, one above its position 3.
        assertEquals(4, details.getIntExtra("channelId", 0));
        assertEquals("Video Archive", details.getStringExtra("channel"));
        assertEquals("Report 13: storm clouds", details.getStringExtra("short_description"));
        assertEquals("http://stream.example/vod/413.mp4", details.getStringExtra("video_url"));

        // The preview plays the video at once.
        videos.getChildAt(0).findViewById(R.id.vPreview).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://stream.example/vod/413.mp4", play.getStringExtra("video_url"));
    }

    @Test
    public void menuOpensThePackageManager() {
        VideoChannelsActivity activity = openChannels().get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The menu item that would open the channel browser is hidden on the browser itself.
        assertFalse(menu.findItem(R.id.OpenTvChannels).isVisible());

        shadowOf(activity).clickMenuItem(R.id.OpenPackageManager);
        assertEquals(TVManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remembersTheLastChannel() {
        ActivityController<VideoChannelsActivity> first = openChannels();
        selectChannel(first.get(), 1);
        // With the first browser destroyed, only state kept outside the activity can carry the
        // choice into the next one.
        first.pause().stop().destroy();

        VideoChannelsActivity again = openChannels().get();
        // The remembered position 1 comes back instead of the first channel.
        assertEquals("City Live", text(again, R.id.ChannelName));

        // Without reload (the package manager's channel item) the loaded channels show at once.
        Intent noReload = new Intent(RuntimeEnvironment.getApplication(), VideoChannelsActivity.class)
                .putExtra("tv.reload.channels", false);
        ActivityController<VideoChannelsActivity> controller =
                Robolectric.buildActivity(VideoChannelsActivity.class, noReload).setup();
        VideoChannelsActivity reused = controller.get();
        idle(100);
        // The four channels loaded by the earlier openChannels calls are shown after a single
        // idle, with no wait on the adapter.
        assertEquals(4, reused.<android.widget.Gallery>findViewById(R.id.ChannelsList).getAdapter().getCount());
        assertEquals("City Live", text(reused, R.id.ChannelName));
        // Back from another screen, it stays open.
        controller.pause().resume();
        assertFalse(reused.isFinishing());
    }

    @Test
    public void loadFailureShowsTheErrorDialogThatClosesTheScreen() {
        // A CDMA phone reports no GSM cell: the channel request fails and nothing loads.
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Replaces the GSM cell from the base's setup for this test only.
        shadowOf(telephony).setCellLocation(new CdmaCellLocation());
        VideoChannelsActivity activity = Robolectric.buildActivity(VideoChannelsActivity.class, tvButtonIntent())
                .setup().get();

        String failed = activity.getString(R.string.tv_error_load_chanels);
        // Matching the message to the load error string keeps any other dialog from being taken
        // for it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        // The finish is checked only after the looper has run.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingTheLoadClosesTheScreen() {
        // Only create is called: the loading dialog is up and the activity is never resumed.
        VideoChannelsActivity activity = Robolectric.buildActivity(VideoChannelsActivity.class, tvButtonIntent())
                .create().get();
        // Cancelling the loading dialog, as the back key would, ends the screen.
        ShadowDialog.getLatestDialog().cancel();
        idle(10);
        assertTrue(activity.isFinishing());
    }
}
