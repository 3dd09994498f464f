/*
 * Exercises NewsArticleGalleryActivity under Robolectric. open builds a list of three images, the
 * third carrying a video, starts the gallery through ActivityStarter at a chosen index, and idles
 * the main looper so the pages are laid out. Swipes are fed as raw touch events, followed by
 * forced scroll and draw steps, because the pager reports the page it settled on only while
 * drawing. The export tests mount external storage and register fake handlers in the package
 * manager. They then open the share menu to check the dialog's entries and what each entry does
 * with the cached image file.
 */
package by.dalviria.dayaz.android.news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.pager.Pager;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.remote.beans.Image;
import by.dalviria.dayaz.android.tv.channelselector.VideoViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class NewsArticleGalleryActivityTest extends ReadingTestBase {

    private static final String G1 = "http://news.example/images/g1.png";
    private static final String G2 = "http://news.example/images/g2.png";
    private static final String VIDEO = "http://stream.example/news/fair.mp4";
    /**
     * g1.png under a URL that no other test shows: the loader's memory cache lasts as long as the
     * JVM, and only a load that misses it writes the file to this test's card.
     */
    private static final String G1_ONCE = "http://news.example:80/images/g1.png";

    /**
     * A null video marks a plain picture; a non-null one makes a tap on that page play the video
     * instead of toggling the captions.
     */
    private static Image image(String title, String url, String video) {
        Image image = new Image();
        image.title = title;
        image.url = url;
        image.videoUrl = video;
        return image;
    }

    /** Opens the gallery as an article's image tap does. */
    private static NewsArticleGalleryActivity open(int index, String firstUrl) {
        // Only the first image's URL is variable, so the export tests can choose which cache file
        // is written. The third image reuses G2's picture but adds VIDEO, so its page is the only
        // one with a video.
        List<Image> images = Arrays.asList(image("The bridge at dawn", firstUrl, null),
                image("Walkers on the bridge", G2, null), image("Opening of the fair", G2, VIDEO));
        // intentOf captures the intent that ActivityStarter sends, so the gallery receives the
        // same extras as when it is opened from an article.
        Intent intent = intentOf(caller -> ActivityStarter.startNewsArticleGalleryActivity(caller, images, index));
        NewsArticleGalleryActivity activity = Robolectric.buildActivity(NewsArticleGalleryActivity.class, intent).setup().get();
        // Idling runs the posted layout and load callbacks before the test reads any views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The image view of the page that the pager shows. */
    private static View shownImage(Pager gallery) {
        // The shown page is the child whose left edge, minus the pager's horizontal scroll, is
        // zero. For example, after scrolling by one page width, it is the child whose left equals
        // that width.
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View page = gallery.getChildAt(i);
            if (page.getLeft() - gallery.getScrollX() == 0) {
                return page.findViewById(R.id.image);
            }
        }
        // While a scroll is unfinished no child lines up exactly, and the helper fails the test
        // rather than pick a page.
        throw new AssertionError("no page shown");
    }

    /**
     * Swipes across the pager, then lets the snap scroll run and draws the frames the screen would
     * (Robolectric draws none), which is where the pager reports the page it settled on.
     */
    private static void swipe(Pager gallery, float fromX, float toX) throws Exception {
        swipe(gallery, fromX, toX, MotionEvent.ACTION_UP);
    }

    /** A swipe whose gesture ends with the given action: a release or a cancel. */
    private static void swipe(Pager gallery, float fromX, float toX, int end) throws Exception {
        // Every event shares one down time, so the pager treats them as a single gesture.
        long down = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        // The four moves are spaced 10 ms apart at fifths of the distance. From 250 to 30 they
        // land at 206, 162, 118 and 74, and the end event lands at 30 at 50 ms.
        for (int i = 1; i <= 4; i++) {
            gallery.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, 100, 0));
        }
        // The end action is either ACTION_UP or ACTION_CANCEL, which tests that the pager settles
        // even when no release arrives.
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, end, toX, 100, 0));
        // dispatchDraw is protected in ViewGroup, so the test calls it through reflection.
        Method dispatchDraw = ViewGroup.class.getDeclaredMethod("dispatchDraw", Canvas.class);
        dispatchDraw.setAccessible(true);
        // Twenty rounds of 50 ms give the snap scroll one second of looper time. Each round
        // advances the scroller with computeScroll and then draws, so the pager can report its
        // page.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            gallery.computeScroll();
            dispatchDraw.invoke(gallery, new Canvas());
        }
    }

    @Test
    public void opensAtTheTappedImageSwipesAndATapTogglesTheCaptionsOrPlaysTheVideo() throws Exception {
        // Opening at index 1 shows the second image. Its counter and title are filled in, but the
        // title stays hidden until a tap.
        NewsArticleGalleryActivity activity = open(1, G1);
        assertEquals("2 из 3", text(activity, R.id.image_counter));
        assertEquals("Walkers on the bridge", text(activity, R.id.current_image_title));
        assertEquals(View.GONE, activity.findViewById(R.id.current_image_title).getVisibility());
        Pager gallery = (Pager) activity.findViewById(R.id.gallery);
        // The image view's tag holds the URL it shows, which is how the test identifies the page.
        assertEquals(G2, shownImage(gallery).getTag());

        // On a page without video, the first tap shows both the title and the counter and the
        // second tap hides them again.
        shownImage(gallery).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.current_image_title).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_counter).getVisibility());
        shownImage(gallery).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.image_counter).getVisibility());

        // Dragging left from 250 to 30 moves on to the third image, the one with the video.
        swipe(gallery, 250, 30);
        assertEquals("3 из 3", text(activity, R.id.image_counter));
        assertEquals("Opening of the fair", text(activity, R.id.current_image_title));
        View page = (View) shownImage(gallery).getParent();
        // The video marker is visible only on a page whose image has a video URL.
        assertEquals(View.VISIBLE, page.findViewById(R.id.news_video_image).getVisibility());
        // Here a tap starts VideoViewActivity, passing the video URL and the image title as the
        // description.
        shownImage(gallery).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(VIDEO, play.getStringExtra("video_url"));
        assertEquals("Opening of the fair", play.getStringExtra("description"));

        // Each rightward swipe goes back one page, so two swipes return from the third image to
        // the first.
        swipe(gallery, 30, 250);
        swipe(gallery, 30, 250);
        assertEquals("1 из 3", text(activity, R.id.image_counter));
        assertEquals("The bridge at dawn", text(activity, R.id.current_image_title));

        // A drag that is cancelled, as when a parent takes the gesture, still settles on a page.
        swipe(gallery, 250, 150, MotionEvent.ACTION_CANCEL);
        // The 100-pixel drag from the first page ends on the second page with scrollX exactly one
        // page width, so the snap ran to completion.
        assertEquals("2 из 3", text(activity, R.id.image_counter));
        assertEquals(gallery.getPageWidth(), gallery.getScrollX());
    }

    /**
     * The dialog shows the non-localized label as the handler's name, and the activity name is the
     * package name with ".Main" appended.
     */
    private static ResolveInfo handler(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.nonLocalizedLabel = label;
        return info;
    }

    /**
     * The menu is created and an item is chosen in the same order the framework uses. Each call
     * opens a new dialog, so the test reopens the menu before every choice.
     */
    private static AlertDialog openExport(NewsArticleGalleryActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_share)));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void theShareMenuSavesToTheCardSetsAsWallpaperOrSends() throws Exception {
        // The cache file that the test waits for lives on external storage, so storage is mounted
        // before the gallery opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two wallpaper handlers are registered, but the dialog lists only the first one's label,
        // and the wallpaper entry targets that first handler.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER),
                Arrays.asList(handler("com.example.wallpaper", "Обои"), handler("com.example.launcher", "Рабочий стол")));
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"),
                handler("com.example.mail", "Почта"));
        NewsArticleGalleryActivity activity = open(0, G1_ONCE);
        // The cache file is named by the URL's hashCode inside the app's external cache directory.
        // Waiting for it makes every export below work on a finished download.
        File cached = new File(Environment.getExternalStorageDirectory(),
                "/Android/data/by.dalviria.dayaz.android/cache/" + G1_ONCE.hashCode());
        waitUntil(cached::exists);

        AlertDialog dialog = openExport(activity);
        Adapter items = shadowOf(dialog).getAdapter();
        // The three entries, in order, are saving to the card, the first wallpaper handler and the
        // image share handler.
        assertEquals(3, items.getCount());
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            names[i] = ((TextView) items.getView(i, null, null).findViewById(R.id.name)).getText().toString();
        }
        assertArrayEquals(new String[] {"Сохранить на карту", "Обои", "Почта"}, names);

        // Saving copies the cached bytes into a file in the storage root named day.az-image- plus
        // digits plus .png. It then shows the file's name in a toast and broadcasts a media-scan
        // request for it.
        shadowOf(dialog).clickOnItem(0);
        File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("day\\.az-image-\\d+\\.png"));
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(saved[0].toPath()));
        assertEquals("Сохранено: " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        // The wallpaper entry sends ACTION_ATTACH_DATA with the cached file's URI straight to the
        // first wallpaper handler's activity.
        shadowOf(openExport(activity)).clickOnItem(1);
        Intent wallpaper = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_ATTACH_DATA, wallpaper.getAction());
        assertEquals("com.example.wallpaper.Main", wallpaper.getComponent().getClassName());
        assertEquals(Uri.fromFile(cached), wallpaper.getData());

        // Sharing sends ACTION_SEND to the registered image handler's package, with the cached
        // file as EXTRA_STREAM.
        shadowOf(openExport(activity)).clickOnItem(2);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.example.mail", send.getComponent().getPackageName());
        assertEquals(Uri.fromFile(cached), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void savingAnImageWhoseFileNameHasNoDotSavesItWithoutAnExtension() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File cache = new File(Environment.getExternalStorageDirectory(), "/Android/data/by.dalviria.dayaz.android/cache/");
        cache.mkdirs();
        // A dot only in the host, and no dot at all; the copy that an earlier load left is saved.
        for (String url : new String[] {"http://news.example/images/photo", "http://localhost/photo"}) {
            // A three-byte file under the URL's hashCode name is what the gallery treats as its
            // cached download, so the save has something to copy.
            Files.write(new File(cache, String.valueOf(url.hashCode())).toPath(), new byte[] {1, 2, 3});
            shadowOf(openExport(open(0, url))).clickOnItem(0);
            // For both URLs the saved name has no extension. In the first URL the only dot is in
            // the host, and the second URL has no dot at all.
            assertTrue(ShadowToast.getTextOfLatestToast().matches("Сохранено: day\\.az-image-\\d+"));
        }
    }
}
