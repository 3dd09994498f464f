/*
 * Exercises sorting of Main news, category 1, from the list's options menu. The orders tried are
 * by date, by a fixed region picked in a dialog, and by a GPS fix. Each test syncs and waits for
 * the six rows in date order, picks a menu item, then polls the page until its titles reach the
 * expected order. It reads back what the Category row stored. The GPS test counts the location
 * manager's listeners to show that updates stop on a fix, on cancel and when the screen is
 * destroyed.
 */
package by.dalviria.dayaz.android.news;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.ListView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.domain.SortType;
import by.dalviria.dayaz.android.orm.entities.Category;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

/** Sorting a category by date or by location, from the list's menu. */
public class SortTest extends NewsListTestBase {

    /**
     * Newest first, the order the page shows right after the first sync.
     */
    private static final List<String> BY_DATE = asList("Storm warning for tonight", "New bridge opens over the river",
            "Spring fair starts in the central square", "Road works close the north exit",
            "Library extends its opening hours", "School holidays start a week earlier");

    private NewsListActivity2 list;
    private ListView main;

    private void openMainNews() {
        list = openList(false);
        runSyncService(list);
        main = waitForRows(list, "1", 6);
        assertEquals(BY_DATE, titles(main));
    }

    /** The category's page once it shows its news in the given order. */
    private void waitForOrder(List<String> order) {
        waitUntil(() -> {
            // Looked up on every poll, since the page may not exist yet while it reloads.
            ListView page = page(list, "1");
            try {
                return page != null && order.equals(titles(page));
            } catch (RuntimeException stillLoading) {
                return false;
            }
        });
    }

    private AlertDialog chooseLocation() {
        // Choosing sort by location opens a dialog of choices instead of sorting at once.
        shadowOf(list).clickMenuItem(R.id.menu_sort_by_location);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void sortByARegionThenByDateIsSavedWithTheCategory() throws Exception {
        openMainNews();
        // The PopupMenu only supplies an empty Menu for the activity to fill, so the test can
        // check which items it adds.
        Menu menu = new PopupMenu(list, list.findViewById(R.id.section)).getMenu();
        list.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_sort_by_date));
        assertNotNull(menu.findItem(R.id.menu_sort_by_location));

        // Minsk: its own news first (newest first), the rest by distance bands.
        shadowOf(chooseLocation()).clickOnItem(5);
        // Item 5 of the dialog is Minsk, as the saved parameters show.
        waitForOrder(asList("Storm warning for tonight", "New bridge opens over the river",
                "Library extends its opening hours", "Road works close the north exit",
                "Spring fair starts in the central square", "School holidays start a week earlier"));
        Category category = db().getCategoryDao().getByCategoryId("1");
        assertEquals(SortType.BY_LOCATION, category.getSortType());
        // The chosen point is saved as latitude and longitude joined by a colon.
        assertEquals("53.9:27.566668", category.getSortParams());

        shadowOf(list).clickMenuItem(R.id.menu_sort_by_date);
        waitForOrder(BY_DATE);
        category = db().getCategoryDao().getByCategoryId("1");
        assertEquals(SortType.BY_PUB_DATE, category.getSortType());
        // Sorting by date clears the saved parameters.
        assertNull(category.getSortParams());
    }

    @Test
    public void gpsSortsOnTheFirstFixAndCancellingStopsIt() {
        openMainNews();
        ShadowLocationManager locations = shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE));

        // Item 0 is the GPS choice: it shows a waiting dialog and registers exactly one location
        // listener.
        shadowOf(chooseLocation()).clickOnItem(0);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertEquals(1, locations.getLocationUpdateListeners().size());
        waiting.cancel();
        // Polled because the listener may be removed after cancel returns.
        waitUntil(() -> locations.getLocationUpdateListeners().isEmpty());

        shadowOf(chooseLocation()).clickOnItem(0);
        // A fix in Gomel puts Gomel's news first, then Minsk's, Vitebsk's and Brest's.
        Location gomel = new Location(LocationManager.GPS_PROVIDER);
        gomel.setLatitude(52.43);
        gomel.setLongitude(30.98);
        // simulateLocation hands the fix to every registered listener.
        locations.simulateLocation(gomel);
        waitForOrder(asList("Road works close the north exit", "Storm warning for tonight",
                "New bridge opens over the river", "Library extends its opening hours",
                "Spring fair starts in the central square", "School holidays start a week earlier"));
        // One fix is enough: the listener is already gone and the waiting dialog closed.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // Leaving the screen before a fix stops the updates too.
        shadowOf(chooseLocation()).clickOnItem(0);
        // controller comes from the base class; destroying the screen before any fix must also
        // drop the listener.
        controller.pause().stop().destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
