/*
 * Drives the long-press menu of a news row after a real sync of the main category. The test first
 * sets the list and main fields, which the hold helper reads, and then holds row 0 again and
 * again. It toggles the favourite and checks the toast, the database flag and the row's star, then
 * starts comments and share. Last it shows that a news item without comments gets a shorter menu.
 */
package by.dalviria.dayaz.android.news;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The context menu of a news row. */
public class QuickActionsTest extends NewsListTestBase {

    /**
     * Both fields are set at the start of the test, so hold must not be called before that.
     */
    private NewsListActivity2 list;
    private ListView main;

    /** Holds the row down and returns the menu that opens. */
    private AlertDialog hold(int position) {
        View row = row(main, position);
        // Calls the listener directly instead of simulating a touch, passing the position also as
        // the row id.
        main.getOnItemLongClickListener().onItemLongClick(main, row, position, position);
        // Relies on the listener showing an AlertDialog at once, since this returns whatever
        // dialog was shown last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item view is built fresh, with no view to reuse, and read as a TextView, so
            // this works only while the menu items are plain text views.
            items.add(((TextView) adapter.getView(i, null, menu.getListView())).getText().toString());
        }
        return items;
    }

    @Test
    public void favouriteCommentsAndShareFromARow() throws Exception {
        list = openList(false);
        runSyncService(list);
        main = waitForRows(list, "1", 6);

        AlertDialog menu = hold(0);
        // Row 0 is news 105, as the database checks below show, and this order fixes the indexes
        // used later: 0 comments, 1 share, 2 favourite.
        assertEquals(asList("Комментарии", "Поделиться", "В избранное"), items(menu));
        shadowOf(menu).clickOnItem(2);
        assertEquals("Добавлено в избранное", ShadowToast.getTextOfLatestToast());
        assertTrue(db().getNewsDataDao().getByNewsId("105").isFavorite());
        // The row is fetched again because the list redraws it once the favourite changes.
        View storm = row(main, 0);
        assertEquals(View.VISIBLE, storm.findViewById(R.id.news_star).getVisibility());
        // The star shows, and the title is expected with five leading spaces, as the row renders a
        // favourite.
        assertEquals("     Storm warning for tonight", text(storm, R.id.news_title));

        menu = hold(0);
        // The same index 2 now holds the removal label, so the item toggles in place and the
        // indexes stay valid.
        assertEquals("Из избранного", items(menu).get(2));
        shadowOf(menu).clickOnItem(2);
        assertEquals("Удалено из избранного", ShadowToast.getTextOfLatestToast());
        assertFalse(db().getNewsDataDao().getByNewsId("105").isFavorite());

        shadowOf(hold(0)).clickOnItem(0);
        Intent comments = shadowOf(list).getNextStartedActivity();
        assertEquals(NewsCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("105", comments.getStringExtra("newsId"));
        // The category id is that of the page the row was held on.
        assertEquals("1", comments.getStringExtra("categoryId"));

        shadowOf(hold(0)).clickOnItem(1);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        // Sharing goes through a chooser that wraps an ACTION_SEND, whose text is the link of the
        // news.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://news.example/n/105", share.getStringExtra(Intent.EXTRA_TEXT));

        // News 103 takes no comments: its menu has no comments item.
        assertEquals(asList("Поделиться", "В избранное"), items(hold(3)));
    }
}
