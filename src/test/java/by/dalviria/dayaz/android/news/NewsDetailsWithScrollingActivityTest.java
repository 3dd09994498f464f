/*
 * Drives the scrolling article screen through Robolectric and checks what the shown page displays
 * and which screens its buttons and menu start. The open helper builds and sets up the activity,
 * then waits for the current NewsArticleView to report loaded. It then drains background tasks and
 * the main looper, so every test begins with the neighbouring pages settled. Flings are sent as
 * raw touch sequences onto the current page, with the flipper's slide-out run to its end by hand.
 * The controller field is kept so a test can recreate the activity and check the restored scroll
 * state.
 */
package by.dalviria.dayaz.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.tv.channelselector.VideoViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NewsDetailsWithScrollingActivityTest extends ReadingTestBase {

    /**
     * Controller of the activity last built by open or by the failure test. The rotation test
     * recreates through it, so it must be the one behind the activity under test.
     */
    private ActivityController<NewsDetailsWithScrollingActivity> controller;

    /** Opens the screen with the intent that ActivityStarter builds, as the list and search do. */
    private NewsDetailsWithScrollingActivity open(String newsId, String categoryId, String[] set, String title) {
        // The intent comes from ActivityStarter itself rather than being assembled here, so its
        // extras' keys are those the app sends. Tests pass a null set and title when browsing a
        // category, and a set when browsing results.
        Intent intent = intentOf(caller -> ActivityStarter.startNewsDetailsActivityWithScrolling(caller, newsId, categoryId, false, set, title));
        // setup() runs create, start and resume, so the first article load is already under way
        // when the wait below begins.
        controller = Robolectric.buildActivity(NewsDetailsWithScrollingActivity.class, intent).setup();
        NewsDetailsWithScrollingActivity activity = controller.get();
        waitUntil(() -> current(activity).getState().loaded);
        // Robolectric hands a ResultReceiver's result over at once, before afterLoad, so the screen
        // takes the article's state only when a neighbour's load reports; those loads run out here.
        finishTasks();
        // The main looper is idled after the tasks so that the work those tasks post to it is
        // delivered before any assertion reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The flipper's current child is the page on screen. A fling changes which child this returns,
     * so tests call it again after each fling unless they compare the view object itself.
     */
    private static NewsArticleView current(NewsDetailsWithScrollingActivity activity) {
        return (NewsArticleView) ((ArticleViewFlipper) activity.findViewById(R.id.news_article_flipper)).getCurrentView();
    }

    /**
     * Mimics the framework opening the options panel: onCreateOptionsMenu fills a RoboMenu, then
     * onMenuOpened lets the screen set titles and visibility before a test reads or selects items.
     * Both calls must return true or the assertion fails.
     */
    private static RoboMenu openMenu(NewsDetailsWithScrollingActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu));
        return menu;
    }

    /** Flings across the shown article. */
    private static void fling(NewsDetailsWithScrollingActivity activity, float fromX, float toX) {
        View view = current(activity);
        // All three events share this down time so the view sees one gesture. Events 30 ms apart
        // across a span such as 300 to 20 px make a fast horizontal move, while y drifts only 10
        // px. A move from a higher x to a lower one steps to the next item.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 205, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, toX, 210, 0));
        // The tap that the gesture also makes reaches the article that is leaving, which ignores it.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's ViewAnimator switches the child without playing the slide, so the slide out
        // is played here to its end, as the screen would.
        Animation slide = ((ArticleViewFlipper) activity.findViewById(R.id.news_article_flipper)).getOutAnimation();
        // Asking for the transformation at the start time and again at start plus the duration
        // starts the animation and then carries it to its end.
        slide.getTransformation(down + 60, new Transformation());
        slide.getTransformation(down + 60 + slide.getDuration(), new Transformation());
    }

    @Test
    public void showsTheTappedItemOfItsCategoryAndFlingsThroughTheSet() throws Exception {
        // Seeds category 1's news order so the screen can place item 101 within it.
        syncCategories("1");
        NewsDetailsWithScrollingActivity activity = open("101", "1", null, null);

        assertEquals("Main news", text(activity.getWindow().getDecorView(), R.id.category));
        // The label gives position and count: 101 comes second among six in the category's
        // newest-first order.
        assertEquals("2 из 6", text(activity.getWindow().getDecorView(), R.id.news_index_label));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_star).getVisibility());
        NewsArticleView page = current(activity);
        assertEquals("New bridge opens over the river", text(page, R.id.news_title));
        assertTrue(text(page, R.id.news_pub_date_kz).contains("марта 2025"));
        assertTrue(text(page, R.id.news_content).contains("The new footbridge over the river opened"));
        Spanned body = (Spanned) ((TextView) page.findViewById(R.id.news_content)).getText();
        // The first URLSpan in the body text holds the article's link target, so the body is
        // checked for its link as well as its words.
        assertEquals("http://news.example/city/bridge", body.getSpans(0, body.length(), URLSpan.class)[0].getURL());
        assertEquals("Автор: Anna Placeholder", text(page, R.id.news_author_kz));
        assertEquals("Источник: news.example/city", text(page, R.id.news_source_kz));
        // The label shows the total of 13 while only three comments are laid out inline, and the
        // all-comments button stays visible for the rest.
        assertEquals("Комментарии (13)", text(page, R.id.comments_label));
        assertEquals(3, ((LinearLayout) page.findViewById(R.id.comments)).getChildCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.button_all_comments).getVisibility());

        // The category is newest first: 105, 101, 102, ... A fling to the left shows the next item,
        // already loaded beside it, and one to the right the previous; the first wraps to the last.
        fling(activity, 300, 20);
        // The new index shows at once after the fling, before the page is known to be loaded,
        // hence the wait before its title is read.
        assertEquals("3 из 6", text(activity.getWindow().getDecorView(), R.id.news_index_label));
        waitUntil(() -> current(activity).getState().loaded);
        assertEquals("Spring fair starts in the central square", text(current(activity), R.id.news_title));
        fling(activity, 20, 300);
        // Flinging back returns the very same view object, so the page that showed 101 is kept
        // beside the current one rather than rebuilt.
        assertEquals(page, current(activity));
        fling(activity, 20, 300);
        assertEquals("1 из 6", text(activity.getWindow().getDecorView(), R.id.news_index_label));
        waitUntil(() -> current(activity).getState().loaded);
        assertEquals("Storm warning for tonight", text(current(activity), R.id.news_title));
        fling(activity, 20, 300);
        // From position 1 a further right fling wraps to 6 of 6, the category's last item.
        assertEquals("6 из 6", text(activity.getWindow().getDecorView(), R.id.news_index_label));
        waitUntil(() -> current(activity).getState().loaded);
        assertEquals("School holidays start a week earlier", text(current(activity), R.id.news_title));
    }

    @Test
    public void aFlingToAnArticleWithoutAuthorSourceOrCommentsShowsNoneOfTheOnesBefore() throws Exception {
        syncCategories("1");
        NewsDetailsWithScrollingActivity activity = open("101", "1", null, null);
        // Two left flings from position 2 reach position 4, an article with no author, source or
        // comments.
        fling(activity, 300, 20);
        fling(activity, 300, 20);
        NewsArticleView page = current(activity);
        waitUntil(() -> page.getState().loaded);
        assertEquals("Road works close the north exit", text(page, R.id.news_title));
        // Each of these fields was filled by an earlier article in the same view, so these checks
        // prove the old values are cleared rather than left behind.
        assertEquals(View.GONE, page.findViewById(R.id.news_author_kz).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.news_source_kz).getVisibility());
        assertEquals("", text(page, R.id.comments_label));
        assertEquals(0, ((LinearLayout) page.findViewById(R.id.comments)).getChildCount());
        assertEquals(View.GONE, page.findViewById(R.id.button_all_comments).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.button_add_comment).getVisibility());
        // The body's anchor keeps its link in the view that showed an article before.
        Spanned body = (Spanned) ((TextView) page.findViewById(R.id.news_content)).getText();
        assertEquals("http://news.example/roads", body.getSpans(0, body.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void anItemThatItsCategoryNoLongerHoldsOpensFirstInIt() throws Exception {
        syncCategories("1");
        NewsDetailsWithScrollingActivity activity = open("110", "1", null, null);
        assertEquals("1 из 7", text(activity.getWindow().getDecorView(), R.id.news_index_label));
        assertEquals("Tram line 3 runs again", text(current(activity), R.id.news_title));
    }

    @Test
    public void commentsExpandOnTapAndTheButtonsOpenCommentsAndCommenting() {
        // An empty category id with a one-item set opens a lone result, and the index label stays
        // empty.
        NewsDetailsWithScrollingActivity activity = open("101", "", new String[] {"101"}, "");
        NewsArticleView page = current(activity);
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.news_index_label));

        View comment = ((LinearLayout) page.findViewById(R.id.comments)).getChildAt(0);
        TextView commentText = (TextView) comment.findViewById(R.id.text);
        // Each tap toggles the comment between 2 lines and 100, with the hint drawable showing
        // collapse_comment while expanded.
        comment.performClick();
        assertEquals(100, commentText.getMaxLines());
        assertEquals(R.drawable.collapse_comment, shadowOf(((ImageView) comment.findViewById(R.id.hint)).getDrawable()).getCreatedFromResId());
        comment.performClick();
        assertEquals(2, commentText.getMaxLines());

        page.findViewById(R.id.button_all_comments).performClick();
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("101", comments.getStringExtra("newsId"));

        // Both buttons pass the article id. Only the commenting intent also carries the
        // newsArticleCommenting flag set to true.
        page.findViewById(R.id.button_add_comment).performClick();
        Intent commenting = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsCommentingActivity.class.getName(), commenting.getComponent().getClassName());
        assertEquals("101", commenting.getStringExtra("newsId"));
        assertTrue(commenting.getBooleanExtra("newsArticleCommenting", false));
    }

    @Test
    public void imagesStepAndATapOpensTheGalleryOrPlaysTheVideo() {
        // A null category with a two-item set and a title is how search opens the screen, and the
        // title stands in the header in place of a category name.
        NewsDetailsWithScrollingActivity activity = open("101", null, new String[] {"101", "102"}, "Поиск");
        assertEquals("Поиск", text(activity.getWindow().getDecorView(), R.id.category));
        NewsArticleView page = current(activity);
        // With two images, the previous arrow is hidden on the first image and the next arrow on
        // the last. The current_image tag holds the URL of the image shown.
        assertEquals(View.GONE, page.findViewById(R.id.btn_previous).getVisibility());
        page.findViewById(R.id.btn_next).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_previous).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btn_next).getVisibility());
        assertEquals("http://news.example/images/g2.png", page.findViewById(R.id.current_image).getTag());

        // A tap on a still image opens the gallery at the shown index, 1 after one step, with the
        // titles list in the same order.
        page.findViewById(R.id.current_image).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsArticleGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getIntExtra("newsArticleCurrentImageIndex", -1));
        assertEquals("Walkers on the bridge", gallery.getStringArrayListExtra("newsArticleImageTitlesList").get(1));

        // The set's second item is a video article: video_image is visible, and a tap starts
        // VideoViewActivity with the stream URL and caption instead of the gallery.
        fling(activity, 300, 20);
        NewsArticleView video = current(activity);
        waitUntil(() -> video.getState().loaded);
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_image).getVisibility());
        video.findViewById(R.id.current_image).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://stream.example/news/fair.mp4", play.getStringExtra("video_url"));
        assertEquals("Opening of the fair", play.getStringExtra("description"));
        assertTrue(play.getBooleanExtra("videoNews", false));
    }

    @Test
    public void starAndMenuToggleTheFavourite() throws Exception {
        NewsDetailsWithScrollingActivity activity = open("105", null, new String[] {"105"}, "");
        // The star mirrors the stored favourite flag. A tap writes the flag to the database, which
        // is read back through the DAO.
        CompoundButton star = (CompoundButton) activity.findViewById(R.id.btn_star);
        assertFalse(star.isChecked());
        star.performClick();
        assertTrue(db().getNewsDataDao().getByNewsId("105").isFavorite());

        RoboMenu menu = openMenu(activity);
        // Once the item is a favourite, the menu item reads as a removal. Selecting it clears the
        // flag, unchecks the star and shows a toast, so the star and the menu stay in step both
        // ways.
        assertEquals("Из избранного", menu.findItem(R.id.menu_add_remove_favorites).getTitle().toString());
        assertTrue(menu.findItem(R.id.menu_comments).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_add_remove_favorites));
        assertFalse(db().getNewsDataDao().getByNewsId("105").isFavorite());
        assertFalse(star.isChecked());
        assertEquals("Удалено из избранного", ShadowToast.getTextOfLatestToast());

        // The comments item opens the comments screen for the shown item, just as the page's
        // button does.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_comments));
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("105", comments.getStringExtra("newsId"));
    }

    @Test
    public void shareSendsTheShortUrl() {
        NewsDetailsWithScrollingActivity activity = open("103", null, new String[] {"103"}, "");
        RoboMenu menu = openMenu(activity);
        // Comments are off for this item, so the menu hides them.
        assertFalse(menu.findItem(R.id.menu_comments).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_share));
        // Share wraps an ACTION_SEND of plain text in a chooser, and the text sent is only the
        // item's short URL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Отправить через", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("http://news.example/n/103", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fontSizeRestylesTitleBodyAndCommentsOfEveryPage() throws Exception {
        NewsDetailsWithScrollingActivity activity = open("101", null, new String[] {"101", "102"}, "");
        // The neighbouring page is also waited for, because the restyle must reach pages that are
        // off screen too.
        waitUntil(() -> {
            ArticleViewFlipper flipper = (ArticleViewFlipper) activity.findViewById(R.id.news_article_flipper);
            return ((NewsArticleView) flipper.getChildAt(1)).getState().loaded;
        });
        RoboMenu menu = openMenu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_font_size));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Five sizes are offered. Picking index 4, the last, stores 4 under FONT_SIZE in
        // VIEW_SETTINGS.
        assertEquals(5, shadowOf(dialog).getItems().length);
        assertEquals("Очень крупный", shadowOf(dialog).getItems()[4].toString());
        shadowOf(dialog).clickOnItem(4);

        assertEquals(4, activity.getSharedPreferences("VIEW_SETTINGS", Context.MODE_PRIVATE).getInt("FONT_SIZE", -1));
        // getTextSize is in pixels, so the expected sp values are scaled by scaledDensity: at this
        // size the title is 26 sp, the body 22, comment text 20 and comment date 17. The 0.01
        // tolerance absorbs float rounding.
        float density = activity.getResources().getDisplayMetrics().scaledDensity;
        ArticleViewFlipper flipper = (ArticleViewFlipper) activity.findViewById(R.id.news_article_flipper);
        // Both flipper children are checked, not only the one on screen, while the comments are
        // checked on the current page alone.
        for (int i = 0; i < 2; i++) {
            View page = flipper.getChildAt(i);
            assertEquals(26 * density, ((TextView) page.findViewById(R.id.news_title)).getTextSize(), 0.01);
            assertEquals(22 * density, ((TextView) page.findViewById(R.id.news_content)).getTextSize(), 0.01);
        }
        View comment = ((LinearLayout) current(activity).findViewById(R.id.comments)).getChildAt(0);
        assertEquals(20 * density, ((TextView) comment.findViewById(R.id.text)).getTextSize(), 0.01);
        assertEquals(17 * density, ((TextView) comment.findViewById(R.id.date)).getTextSize(), 0.01);
    }

    @Test
    public void aLoadFailureShowsTheErrorDialogThatClosesTheScreen() {
        // Built here rather than through open, whose wait for a loaded page would not end because
        // the load of item 999 fails. This overload passes no set and no title.
        controller = Robolectric.buildActivity(NewsDetailsWithScrollingActivity.class,
                intentOf(caller -> ActivityStarter.startNewsDetailsActivityWithScrolling(caller, "999", null, false))).setup();
        NewsDetailsWithScrollingActivity activity = controller.get();
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Не удалось загрузить новость.", shadowOf(dialog).getMessage().toString());
        // The screen stays open while the dialog is up. The finish after the positive button is
        // waited for rather than asserted at once.
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
    }

    @Test
    public void theScrollOffsetIsKeptAcrossRotation() {
        NewsDetailsWithScrollingActivity activity = open("101", null, new String[] {"101", "102", "114"}, "");
        NewsArticleView page = current(activity);
        // The page scrolls its first child. A scroll offset needs content taller than the page, so
        // the test waits for layout to give that.
        waitUntil(() -> page.getChildAt(0).getHeight() > page.getHeight());
        // Halfway through the scrollable range leaves room on both sides, so a reset to 0 or a
        // clamp to the end would show. For example, content of 3000 px in a 1000 px page gives y
        // 1000.
        int y = (page.getChildAt(0).getHeight() - page.getHeight()) / 2;
        page.scrollTo(0, y);

        // recreate destroys the activity and creates a new one from its saved state, as a rotation
        // does, so the flipper and its pages are new objects.
        controller.recreate();
        NewsDetailsWithScrollingActivity rotated = controller.get();
        NewsArticleView restored = current(rotated);
        waitUntil(() -> restored.getState().loaded && restored.getScrollY() > 0);
        // A 2 px tolerance allows for rounding when the offset is reapplied to the new view.
        assertEquals(y, restored.getScrollY(), 2);

        // Two flings on, the same view takes the first item again, and that load starts at the top.
        fling(rotated, 300, 20);
        fling(rotated, 300, 20);
        // The wait and the check are on the restored view object itself, not on whichever page is
        // current after the flings.
        waitUntil(() -> restored.getState().loaded);
        assertEquals(0, restored.getScrollY());
    }
}
