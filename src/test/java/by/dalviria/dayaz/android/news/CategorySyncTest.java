/*
 * Checks the category sync that the news list starts, and how the list rebuilds its tabs from what
 * ends up stored. A successful sync makes the stored categories match the server's four: one
 * stored category is renamed, another is deleted, and new ones are added, none of them video
 * categories. A failing server leaves the categories unchanged and makes the list show an error
 * alert.
 */
package by.dalviria.dayaz.android.news;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The category sync that the list starts, and the list's answer to it. */
public class CategorySyncTest extends NewsListTestBase {

    @Test
    public void syncAddsRenamesAndRemovesCategoriesAndRebuildsTheTabs() throws Exception {
        category("1", "Old name", 0, null);
        category("9", "Gone", 1, null);
        NewsListActivity2 list = openList(false);
        // Before the sync, the tabs come from the two seeded categories, in their stored order.
        assertEquals(asList("Old name", "Gone"), tabs(list));

        runSyncService(list);

        assertEquals(asList("Main news", "Opinions", "News feed", "Sport"), tabs(list));
        // Category 9 is not on the server, so the sync deletes its row rather than just hiding it.
        assertNull(db().getCategoryDao().getByCategoryId("9"));
        assertEquals(4, db().getCategoryDao().getAll().size());
        assertTrue(db().getCategoryDao().getAllVideo().isEmpty());
    }

    @Test
    public void failedSyncShowsTheErrorAlert() {
        NewsListActivity2 list = openList(false);
        server.setFailing(true);
        runSyncService(list);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(list.getString(by.dalviria.dayaz.android.R.string.tv_error_load_chanels),
                shadowOf(alert).getMessage().toString());
        // No categories were seeded in this test, so a failed sync leaves the list with no tabs at
        // all.
        assertTrue(tabs(list).isEmpty());
    }
}
