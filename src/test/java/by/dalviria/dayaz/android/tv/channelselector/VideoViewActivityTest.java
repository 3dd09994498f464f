/*
 * Tests the full-screen player for live channels, archive videos and a paid channel, each started
 * the way a user would from the browser. Playback is driven through the shadow VideoView's
 * listeners. The controller is kept in a field so that play can hand it to the tests and the
 * @After can pause it. Touches, seek-bar events and the player's prepared and error callbacks are
 * fired by hand, and their effect is read from the video URI, the panels and the dialogs.
 */
package by.dalviria.dayaz.android.tv.channelselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.adapter.BaseEndlessAdapter;
import by.dalviria.dayaz.android.tv.TvTestBase;
import by.dalviria.dayaz.android.tv.channelselector.channel.CustomMediaPlayerControl;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class VideoViewActivityTest extends TvTestBase {

    /**
     * Live URIs are this prefix followed by the channel id and "_Android.sdp"; channel 1 ends in
     * "1_Android.sdp".
     */
    private static final String LIVE = "rtsp://mvideo.portal-c.example/tv/YOUR_STREAM_KEY";

    private ActivityController<VideoViewActivity> player;

    @After
    public void leavePlayer() {
        // Pausing stops the paid-time checker, which would otherwise run on.
        if (player != null) {
            player.pause();
        }
    }

    @Test
    public void playsTheLiveChannelAndSwitchesChannels() {
        // Position 0 with the PlayStream button plays First Channel, id 1.
        VideoViewActivity activity = play(openChannels(), 0, R.id.PlayStream);
        VideoView video = activity.findViewById(R.id.tvViewView);
        assertEquals(LIVE + "1_Android.sdp", shadowOf(video).getVideoURIString());
        // The buffering panel stays up until onPrepared is called.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvVVBufferingPanel).getVisibility());
        assertEquals("First Channel", text(activity, R.id.tvVVChannelName));

        // The device's player is ready: a free channel plays and the buffering panel goes.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        idle(100);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(View.GONE, activity.findViewById(R.id.tvVVBufferingPanel).getVisibility());

        // A touch shows the channel switcher with what is on now; another channel plays from its button.
        touch(video);
        View switcher = activity.findViewById(R.id.tvVVChannelInfoPanel);
        assertEquals(View.VISIBLE, switcher.getVisibility());
        // The current-programme row appears later than the switcher itself.
        waitUntil(() -> activity.findViewById(R.id.tvVVCurrentProgram).getVisibility() == View.VISIBLE);
        Gallery channels = activity.findViewById(R.id.ChannelsList);
        // Switching inside the player: position 1 is channel 2.
        channels.setSelection(1, false);
        idle(100);
        assertEquals("City Live", text(activity, R.id.vvChannelPreviewText));
        // The preview panel's click, not the selection, changes the stream and hides the switcher.
        activity.findViewById(R.id.vvChannelPreviewPanel).performClick();
        assertEquals(LIVE + "2_Android.sdp", shadowOf(video).getVideoURIString());
        assertEquals(View.INVISIBLE, switcher.getVisibility());

        // A player error shows a message.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(activity.getString(R.string.tv_error_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsAVideoWithItsControlsAndList() {
        ActivityController<VideoChannelsActivity> browser = openChannels();
        selectChannel(browser.get(), 3);
        ListView videos = browser.get().findViewById(R.id.VideoList);
        waitUntil(() -> videos.getAdapter().getCount() == 11);
        // -1 picks the preview in the first row of the archive list, video 413.
        VideoViewActivity activity = play(browser, -1, R.id.vPreview);
        VideoView video = activity.findViewById(R.id.tvViewView);
        assertEquals("http://stream.example/vod/413.mp4", shadowOf(video).getVideoURIString());
        // A dialog shows while the video opens, and onPrepared dismisses it.
        Dialog opening = ShadowDialog.getLatestDialog();
        assertTrue(opening.isShowing());

        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertFalse(opening.isShowing());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // A touch shows the media controls, with the description and the channel's videos.
        touch(video);
        CustomMediaPlayerControl controls = activity.findViewById(R.id.mcContainer);
        assertTrue(controls.isShowing());
        assertEquals("Report 13: storm clouds", text(controls, R.id.description));
        Gallery list = controls.findViewById(R.id.VODList2);
        // getWrapped gives the inner adapter, so only the ten videos are counted and no row added
        // by the endless adapter.
        waitUntil(() -> ((BaseEndlessAdapter) list.getAdapter()).getWrapped().getCount() == 10);

        // A tap on the selected video plays it.
        list.setSelection(2, false);
        idle(100);
        // The click goes to the selected view with position and id both 2, as a tap on the
        // selected item would; index 2 is video 411.
        list.performItemClick(list.getSelectedView(), 2, 2);
        assertEquals("http://stream.example/vod/411.mp4", shadowOf(video).getVideoURIString());
        assertEquals("Report 11: the spring fair", text(controls, R.id.description));

        // Back to TV opens the channel panel, whose video list plays too.
        touch(video);
        controls.findViewById(R.id.backToChannels).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvVVChannelInfoPanel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.VODPanel).getVisibility());
        Gallery channelVideos = activity.findViewById(R.id.VODList);
        waitUntil(() -> ((BaseEndlessAdapter) channelVideos.getAdapter()).getWrapped().getCount() == 10);
        channelVideos.setSelection(1, false);
        idle(100);
        // Index 1 is video 412.
        channelVideos.performItemClick(channelVideos.getSelectedView(), 1, 1);
        assertEquals("http://stream.example/vod/412.mp4", shadowOf(video).getVideoURIString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvVVChannelInfoPanel).getVisibility());
    }

    @Test
    public void aVideoOpenedWhileALiveChannelIsSelectedShowsItsControlsAndSeeks() {
        openChannels();
        // What a video's details screen starts, while the channel remembered is the live First Channel.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class).putExtra("channelId", 4)
                .putExtra("video_url", "http://stream.example/vod/401.mp4").putExtra("description", "Report 1: the old market");
        player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
        idle(100);
        VideoView video = player.get().findViewById(R.id.tvViewView);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        touch(video);
        CustomMediaPlayerControl controls = player.get().findViewById(R.id.mcContainer);
        assertTrue(controls.isShowing());

        // A touch on the seek bar that is let go without moving it keeps the place.
        shadowOf(video).setDuration(100000);
        video.seekTo(40000);
        SeekBar bar = controls.findViewById(R.id.progress);
        // Start and stop come with no progress change between them, so the position must stay at
        // 40000.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(40000, video.getCurrentPosition());
    }

    @Test
    public void paidChannelPlaysWhilePaidAndStopsWhenTheTimeRunsOut() {
        // Package 2 is granted before opening, so the first validation finds it paid.
        server.grantPackage(IMEI, 2);
        ActivityController<VideoChannelsActivity> browser = openChannels();
        selectChannel(browser.get(), 2);
        // The adult prompt must be accepted before PlayStream plays.
        browser.get().findViewById(R.id.tvAcceptAdultChannel).performClick();
        VideoViewActivity activity = play(browser, 2, R.id.PlayStream);
        VideoView video = activity.findViewById(R.id.tvViewView);
        assertEquals(LIVE + "3_Android.sdp", shadowOf(video).getVideoURIString());

        // finishTasks and idle let the work started by the player's setup complete before
        // onPrepared.
        finishTasks();
        idle(10);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertFalse(expiredDialogShows());

        // The billing drops the access: checked again, playback stops with its dialog, whose OK closes.
        server.reset();
        // The pause and resume make the player check the paid time again, now without the grant.
        player.pause().resume();
        waitUntil(this::expiredDialogShows);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(activity.isFinishing());
    }

    /** Starts the player from the browser's button (or the first video's preview, position -1). */
    private VideoViewActivity play(ActivityController<VideoChannelsActivity> browser, int position, int button) {
        VideoChannelsActivity channels = browser.get();
        // For position >= 0 the gallery must already be on the channel; the number itself only
        // chooses between the two paths.
        if (position >= 0) {
            channels.findViewById(button).performClick();
        } else {
            ((ListView) channels.findViewById(R.id.VideoList)).getChildAt(0).findViewById(button).performClick();
        }
        Intent intent = shadowOf(channels).getNextStartedActivity();
        // The browser is paused, as it would be once the player covers it.
        browser.pause();
        player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
        // One idle lets work posted during setup run before the test reads the views.
        idle(100);
        return player.get();
    }

    private boolean expiredDialogShows() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is matched by its title, since some other alert dialog may be the latest.
        return dialog != null && dialog.isShowing()
                && player.get().getString(R.string.tv_payment_expired_title).equals(shadowOf(dialog).getTitle().toString());
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN at (10, 10) is sent, with no matching UP; the tests show that is enough
        // for these views to react.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
