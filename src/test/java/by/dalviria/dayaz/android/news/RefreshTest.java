/*
 * Checks the news list's refresh button. When the list opens, a category whose stored updated time
 * is older than the server's, or unset, is flagged, and the button shows its new-news label. A tap
 * syncs that category; a long press syncs every flagged one behind a progress dialog. Tests that
 * hold the server's monitor delay its replies, so a cancel or a page switch lands mid-sync, and
 * finishTasks lets the background work end before the assertions.
 */
package by.dalviria.dayaz.android.news;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import by.dalviria.dayaz.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The update check on resume and the refresh button, tapped and held. */
public class RefreshTest extends NewsListTestBase {

    /** The server's updated of Sport (news 114) and of Opinions (news 107). */
    private static final long SPORT_UPDATED = 1741554000000L;
    private static final long OPINIONS_UPDATED = 1741586400000L;
    /** An earlier snapshot of Sport, before news 114. */
    private static final long OLD = 1741522800000L;

    @Test
    public void staleCategoryIsMarkedAndATapRefreshesIt() throws Exception {
        // Sport is stored with the earlier snapshot time, so it is stale next to SPORT_UPDATED,
        // and that lights the button.
        category("4", "Sport", 0, OLD);
        NewsListActivity2 list = openList(false);
        View button = list.findViewById(R.id.btn_refresh);
        // The label is polled because the update check runs in the background after the screen
        // resumes.
        waitUntil(() -> "Есть новости".equals(text(button, R.id.btn_text_refresh)));
        assertEquals(View.VISIBLE, button.getVisibility());
        // Zero rows, since no Sport news is stored before the refresh.
        waitForRows(list, "4", 0);

        button.performClick();

        assertEquals(asList("Home team wins the cup final"), titles(waitForRows(list, "4", 1)));
        assertEquals(View.GONE, button.getVisibility());
        // The stored updated time takes the server's value, so the same category will not be
        // flagged again.
        assertEquals(SPORT_UPDATED, db().getCategoryDao().getByCategoryId("4").getUpdated().getTime());
    }

    @Test
    public void holdingTheButtonRefreshesEveryFlaggedCategory() throws Exception {
        category("4", "Sport", 0, OLD);
        // A null updated time also counts as stale, so Opinions is flagged together with Sport.
        category("2", "Opinions", 1, null);
        NewsListActivity2 list = openList(false);
        View button = list.findViewById(R.id.btn_refresh);
        waitUntil(() -> "Есть новости".equals(text(button, R.id.btn_text_refresh)));

        button.performLongClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The long press shows the ProgressDialog at once, before any category has synced.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitUntil(() -> !progress.isShowing());

        assertEquals(SPORT_UPDATED, db().getCategoryDao().getByCategoryId("4").getUpdated().getTime());
        assertEquals(OPINIONS_UPDATED, db().getCategoryDao().getByCategoryId("2").getUpdated().getTime());
        assertEquals(asList("Home team wins the cup final"), titles(waitForRows(list, "4", 1)));
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void cancellingWhileTheLastCategorySyncsStillEndsTheRefresh() throws Exception {
        category("4", "Sport", 0, OLD);
        NewsListActivity2 list = openList(false);
        View button = list.findViewById(R.id.btn_refresh);
        waitUntil(() -> "Есть новости".equals(text(button, R.id.btn_text_refresh)));
        waitForRows(list, "4", 0);

        // The server holds Sport's sync until the user has cancelled.
        synchronized (server) {
            button.performLongClick();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Cancels only once the dialog has left indeterminate mode, so the cancel lands while
            // Sport's sync is running, not before the refresh starts.
            waitUntil(() -> !progress.isIndeterminate());
            progress.cancel();
        }
        // Leaving the block frees the server, and finishTasks lets the held sync run to its end.
        finishTasks();
        shadowOf(Looper.getMainLooper()).idle();
        // A refresh that ends, even through cancel, must leave the requested orientation
        // unspecified again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, list.getRequestedOrientation());
        // The sync that was running when the user cancelled still completes and its rows appear.
        assertEquals(asList("Home team wins the cup final"), titles(waitForRows(list, "4", 1)));
    }

    @Test
    public void aPageFirstShownWhileTheRefreshSyncsItsCategoryWaitsForIt() throws Exception {
        // Main news and Sport are stale, Opinions matches the server and News feed has no time, so
        // three categories are flagged.
        category("1", "Main news", 0, OLD);
        category("2", "Opinions", 1, OPINIONS_UPDATED);
        category("4", "Sport", 2, OLD);
        category("3", "News feed", 3, null);
        NewsListActivity2 list = openList(false);
        View button = list.findViewById(R.id.btn_refresh);
        waitUntil(() -> "Есть новости".equals(text(button, R.id.btn_text_refresh)));
        // Any uncaught exception, on any thread, is collected here instead of ending the run; the
        // list is copy-on-write because background threads add to it.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Sport's page, two tabs on, was never laid out; it opens while the refresh is held.
            synchronized (server) {
                button.performLongClick();
                ((ViewGroup) list.findViewById(R.id.AcNewsList_Sections)).getChildAt(2).performClick();
                // Idling the main looper lets the tab click build Sport's page while its sync is
                // still held.
                shadowOf(Looper.getMainLooper()).idle();
            }
            finishTasks();
            assertEquals(asList("Home team wins the cup final"), titles(waitForRows(list, "4", 1)));
        } finally {
            // The previous handler is restored even when an assertion fails, so later tests get
            // normal crash handling.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Checked only after restoring: a crash on any thread while the page and the sync
        // overlapped fails the test.
        assertEquals(Collections.emptyList(), crashes);
    }
}
