/*
 * Tests the video details screen in two ways. The first test reaches it through the browser's
 * archive list and checks the passed texts, the description fetched later, the play button and the
 * menu. The second builds the browser's extras by hand for a video of a paid channel, then checks
 * the paid panel and how the length is formatted.
 */
package by.dalviria.dayaz.android.tv.channelselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.tv.TvTestBase;
import by.dalviria.dayaz.android.tv.manager.PackageActivity;
import by.dalviria.dayaz.android.tv.manager.TVManagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VideoFileInfoActivityTest extends TvTestBase {

    @Test
    public void showsTheServersDescriptionAndPlaysTheVideo() {
        VideoChannelsActivity browser = openChannels().get();
        selectChannel(browser, 3);
        ListView videos = browser.findViewById(R.id.VideoList);
        // Waits for the first page of the archive before clicking; row 1 is video 412, Report 12.
        waitUntil(() -> videos.getAdapter().getCount() == 11);
        shadowOf(videos).performItemClick(1);
        // Built from the intent the browser started, so the screen gets exactly the browser's
        // extras.
        VideoFileInfoActivity activity = Robolectric
                .buildActivity(VideoFileInfoActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();

        assertEquals("Report 12: the new bridge", text(activity, R.id.tvVideoDescription));
        assertEquals("Video Archive", text(activity, R.id.ChannelName));
        // The longer description shows only later, so it is waited for; trim drops surrounding
        // whitespace.
        waitUntil(() -> text(activity, R.id.tvVideoFileDescription).trim().equals("The new footbridge opens."));
        // The progress indicator is hidden once the description has been shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvVFIProgress).getVisibility());

        activity.findViewById(R.id.tvVideoPreview).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://stream.example/vod/412.mp4", play.getStringExtra("video_url"));
        // channelId 4 and the description are passed on from the details screen's own extras.
        assertEquals(4, play.getIntExtra("channelId", 0));
        assertEquals("Report 12: the new bridge", play.getStringExtra("description"));

        shadowOf(activity).clickMenuItem(R.id.OpenPackageManager);
        assertEquals(TVManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidVideoShowsThePaidPanelThatOpensThePackage() {
        // Called only for the channel and package loading it performs before the details screen is
        // built.
        openChannels();
        // The extras the browser gives a video of a paid channel (channel 3, in the paid package 2).
        Intent intent = new Intent().setClass(org.robolectric.RuntimeEnvironment.getApplication(), VideoFileInfoActivity.class)
                .putExtra("preview", "http://news.example/images/v1.png").putExtra("video_url", "http://stream.example/vod/401.mp4")
                .putExtra("video_id", 401).putExtra("channelId", 3).putExtra("short_description", "Report 1: the old market")
                .putExtra("date_post", "10:00, 1 March").putExtra("length", 95000L).putExtra("channel", "Night Channel");
        VideoFileInfoActivity activity = Robolectric.buildActivity(VideoFileInfoActivity.class, intent).setup().get();
        waitUntil(() -> activity.findViewById(R.id.tvVFIProgress).getVisibility() == View.INVISIBLE);

        View paid = activity.findViewById(R.id.tvPaidPanel);
        activity.findViewById(R.id.tvVideoPreview).performClick();
        // While unpaid, the preview starts nothing and shows the paid panel instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, paid.getVisibility());

        activity.findViewById(R.id.tvOpenPaidChannel).performClick();
        Intent pack = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageActivity.class.getName(), pack.getComponent().getClassName());
        assertEquals(2L, pack.getLongExtra("urlPackage", 0));
        // Opening the package also hides the paid panel.
        assertEquals(View.INVISIBLE, paid.getVisibility());

        // The length shows minutes and seconds, and hours when it has any.
        assertEquals("01:35", text(activity, R.id.tvVideoLength));
        intent.putExtra("length", 3725000L);
        // The same intent object, now with the longer length, builds a fresh activity.
        assertEquals("1:02:05", text(Robolectric.buildActivity(VideoFileInfoActivity.class, intent).setup().get(), R.id.tvVideoLength));
    }
}
