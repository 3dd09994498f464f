/*
 * Checks the screen for choosing which categories the news list shows. The list opens it for a
 * result from its categories menu item. The screen shows every synced category as a checked row,
 * and its buttons can uncheck or check them all. Each row left unchecked is saved as hidden when
 * the screen is torn down. The news list then rebuilds its tabs from the stored flags, even when
 * the result it gets back is RESULT_CANCELED.
 */
package by.dalviria.dayaz.android.news;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.news.menu.CustomizeCategoriesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Choosing the categories that the list shows. */
public class CustomizeCategoriesTest extends NewsListTestBase {

    /**
     * Searches the view tree depth-first in child order and returns the first Button whose text
     * matches exactly. It returns null if there is none, so a renamed button fails the test with a
     * NullPointerException when clicked.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the checked state of every row in adapter order, so whole selections can be compared
     * as arrays.
     */
    private static boolean[] checks(ListView categories) {
        boolean[] checked = new boolean[categories.getCount()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = categories.isItemChecked(i);
        }
        return checked;
    }

    @Test
    public void checkedCategoriesAreTheOnesTheListShows() throws Exception {
        NewsListActivity2 list = openList(false);
        // The sync stores the four server categories that the screen will list.
        runSyncService(list);
        shadowOf(list).clickMenuItem(R.id.menu_categories);
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(CustomizeCategoriesActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<CustomizeCategoriesActivity> screen =
                Robolectric.buildActivity(CustomizeCategoriesActivity.class, started.intent).setup();
        CustomizeCategoriesActivity customize = screen.get();
        ListView categories = customize.getListView();
        assertEquals("Рубрики", text(customize.getWindow().getDecorView(), R.id.CT_title));
        assertEquals(4, categories.getCount());
        // A category that is not hidden starts out checked.
        assertArrayEquals(new boolean[] {true, true, true, true}, checks(categories));

        button(customize.getWindow().getDecorView(), "Ни одной").performClick();
        assertArrayEquals(new boolean[] {false, false, false, false}, checks(categories));
        button(customize.getWindow().getDecorView(), "Все").performClick();
        assertArrayEquals(new boolean[] {true, true, true, true}, checks(categories));

        // Opinions and Sport are unchecked; leaving the screen saves the choice.
        categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 1);
        categories.performItemClick(categories.getAdapter().getView(3, null, categories), 3, 3);
        // The choice is saved only when the screen is torn down, so the hidden flags are checked
        // after destroy.
        screen.pause().stop().destroy();
        assertTrue(db().getCategoryDao().getByCategoryId("2").isHidden());
        assertFalse(db().getCategoryDao().getByCategoryId("1").isHidden());

        // The list reloads its tabs from the stored flags even on RESULT_CANCELED, so only the two
        // categories left checked remain, in their original order.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(asList("Main news", "News feed"), tabs(list));
    }
}
