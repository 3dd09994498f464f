/*
 * Opens NewsDetailsActivity with the intent that ActivityStarter builds and checks the loaded
 * article screen. The checks cover its text fields, the image buttons, the comment section and the
 * handlers those start, the favourite and font-size menu items, and the failure dialog. Each test
 * waits for the article layout to become visible, which happens once loading has finished. The
 * last test holds the test server's monitor across a recreate, so that only the new instance may
 * show the load error.
 */
package by.dalviria.dayaz.android.news;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.util.ActivityStarter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.stream.Collectors;

public class NewsDetailsActivityTest extends ReadingTestBase {

    private static NewsDetailsActivity open(String newsId, String categoryId) {
        Intent intent = intentOf(caller -> ActivityStarter.startNewsDetailsActivity(caller, newsId, categoryId, false));
        return Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheArticleAndItsHandlersOpenImagesCommentsAndHome() throws Exception {
        // Category 1 is stored first so that the screen can show the category's name.
        syncCategories("1");
        NewsDetailsActivity activity = open("101", "1");
        waitUntil(() -> activity.findViewById(R.id.news_article_layout).getVisibility() == View.VISIBLE);

        assertEquals("New bridge opens over the river", text(activity, R.id.news_title));
        assertTrue(text(activity, R.id.news_pub_date).matches("\\d\\d\\.03\\.2025, \\d\\d:\\d\\d"));
        assertTrue(text(activity, R.id.news_content).contains("It links the old town with the park"));
        assertEquals("Автор: Anna Placeholder", text(activity, R.id.news_author));
        assertEquals("Источник: http://news.example/city", text(activity, R.id.news_source));
        assertEquals("Main news", text(activity, R.id.CT_category));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.news_star_button).getVisibility());
        // The label shows the comment total, while the article lists only three comments inline.
        assertEquals("Комментарии (13)", text(activity, R.id.label_comments));
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.comments)).getChildCount());

        // The article has two images. Next moves to the second one, hides itself and shows
        // previous.
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_previous).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next).getVisibility());
        // Tapping the current image opens the gallery at the index of the image shown, here 1.
        activity.findViewById(R.id.news_current_image).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsArticleGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getIntExtra("newsArticleCurrentImageIndex", -1));
        activity.findViewById(R.id.btn_previous).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_previous).getVisibility());

        activity.findViewById(R.id.button_all_comments).performClick();
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("1", comments.getStringExtra("categoryId"));
        activity.findViewById(R.id.button_add_comment).performClick();
        Intent commenting = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsCommentingActivity.class.getName(), commenting.getComponent().getClassName());
        assertTrue(commenting.getBooleanExtra("newsArticleCommenting", false));

        ((LinearLayout) activity.findViewById(R.id.home_button)).getChildAt(0).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsListActivity2.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
    }

    @Test
    public void theBodyKeepsItsLinksAndTheMenuTogglesTheFavouriteAndSetsTheBodySize() throws Exception {
        NewsDetailsActivity activity = open("104", null);
        waitUntil(() -> activity.findViewById(R.id.news_article_layout).getVisibility() == View.VISIBLE);
        // The bare address gets a link, and the anchor keeps its own.
        Spanned body = (Spanned) ((TextView) activity.findViewById(R.id.news_content)).getText();
        // The URLs are sorted because the test does not rely on the order of the spans.
        assertEquals(asList("http://news.example/hours", "http://news.example/library"), Arrays.stream(
                body.getSpans(0, body.length(), URLSpan.class)).map(URLSpan::getURL).sorted().collect(Collectors.toList()));
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu));
        assertEquals("В избранное", menu.findItem(R.id.menu_add_remove_favorites).getTitle().toString());
        // Choosing the item stores the favourite flag on the news data and checks the star button
        // to match.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_add_remove_favorites));
        assertTrue(db().getNewsDataDao().getByNewsId("104").isFavorite());
        assertTrue(((CompoundButton) activity.findViewById(R.id.news_star_button)).isChecked());

        // The first entry of the font-size dialog sets the body to 12 sp, which the test converts
        // to pixels with scaledDensity.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_font_size));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        float density = activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(12 * density, ((TextView) activity.findViewById(R.id.news_content)).getTextSize(), 0.01);
    }

    @Test
    public void aLoadFailureShowsTheErrorDialogThatClosesTheScreen() {
        NewsDetailsActivity activity = open("999", null);
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Не удалось загрузить новость.", shadowOf(dialog).getMessage().toString());
        // The positive button closes the screen, and waitUntil sees it finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
    }

    @Test
    public void aRotationWhileTheArticleLoadsLeavesItsErrorToTheNewScreenAlone() {
        // The server answers only once the screen has turned.
        synchronized (server) {
            ActivityController<NewsDetailsActivity> controller = Robolectric.buildActivity(NewsDetailsActivity.class,
                    intentOf(caller -> ActivityStarter.startNewsDetailsActivity(caller, "999", null, false))).setup();
            controller.recreate();
        }
        // Once the lock is released the load fails. finishTasks and idling then run every pending
        // callback, so a dialog from the old instance would have appeared too.
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        finishTasks();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the new screen shows the error.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
