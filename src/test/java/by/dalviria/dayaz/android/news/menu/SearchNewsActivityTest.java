/*
 * Runs the search screen against synced categories. It opens the activity from the intent the
 * app's starter builds, types a query and clicks every button in the controls row. It then watches
 * the endless adapter on the results list. Other tests cover suggestions from earlier queries, the
 * toast for an empty query, and a failing server replacing earlier results with an empty set. The
 * last one covers a rotation while a request is pending.
 */
package by.dalviria.dayaz.android.news.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.adapter.BaseEndlessAdapter;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.news.NewsDetailsWithScrollingActivity;
import by.dalviria.dayaz.android.news.ReadingTestBase;
import by.dalviria.dayaz.android.orm.dao.CategoryDao;
import by.dalviria.dayaz.android.orm.entities.Category;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SearchNewsActivityTest extends ReadingTestBase {

    /** Opens search as the news list's menu does, once the list has synced its categories. */
    private static SearchNewsActivity open() {
        // The intent carries whatever extras startSearchActivity puts, so the screen starts as it
        // would from the list's menu.
        Intent intent = intentOf(caller -> ActivityStarter.startSearchActivity(caller, false));
        return Robolectric.buildActivity(SearchNewsActivity.class, intent).setup().get();
    }

    private static void search(SearchNewsActivity activity, String text) {
        ((AutoCompleteTextView) activity.findViewById(R.id.acSearchField)).setText(text);
        // Every Button among the touchables of the controls row is clicked, so the search fires
        // without the test naming the button.
        for (View button : activity.findViewById(R.id.search_conrols).getTouchables()) {
            if (button instanceof android.widget.Button) {
                button.performClick();
            }
        }
    }

    private static BaseEndlessAdapter results(SearchNewsActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.newsList)).getAdapter();
        // Null until a search installs the endless adapter, which the polls below read as not
        // started yet.
        return adapter instanceof BaseEndlessAdapter ? (BaseEndlessAdapter) adapter : null;
    }

    @Test
    public void searchesTheShownCategoriesCountsLoadsSevenAtATimeAndOpensAResult() throws Exception {
        // With no ids, only the categories are synced; the search reads the news from the server.
        syncCategories();
        CategoryDao categories = db().getCategoryDao();
        Category sport = categories.getByCategoryId("4");
        // A hidden category is left out of the search.
        sport.setHidden(true);
        categories.update(sport);
        SearchNewsActivity screen = open();
        assertEquals("Поиск", text(screen, R.id.CT_title));

        search(screen, "the");
        // The wrapped count is the rows loaded so far, 7 after the first portion.
        waitUntil(() -> results(screen) != null && results(screen).getWrapped().getCount() == 7);
        // Sport is hidden, so its news is not searched: 13 of the 14 news texts hold "the".
        assertEquals("Найдено: 13", text(screen, R.id.CT_found));
        // More results remain beyond the first portion, so the adapter keeps appending.
        assertTrue(results(screen).isKeepOnAppending());

        ListView list = (ListView) screen.findViewById(R.id.newsList);
        View first = list.getChildAt(0);
        // Each result title is prefixed with its category's name.
        assertEquals("Main news: Storm warning for tonight", text(first, R.id.news_title));
        assertTrue(text(first, R.id.news_description)
                .matches("\\d\\d\\.03\\.25 \\d\\d:\\d\\d Forecasters expect .*"));

        // Selecting the last row makes the adapter load the next portion; it brings the other 6,
        // 13 in all, and appending stops.
        list.setSelection(results(screen).getCount() - 1);
        waitUntil(() -> !results(screen).isKeepOnAppending());
        assertEquals(13, results(screen).getCount());

        list.setSelection(0);
        // populateItems builds the child views so the item click has a row to hit.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewsDetailsWithScrollingActivity.class.getName(), details.getComponent().getClassName());
        // Row 1 is news 110 in category 3.
        assertEquals("110", details.getStringExtra("newsId"));
        assertEquals("3", details.getStringExtra("categoryId"));
        assertEquals("Поиск", details.getStringExtra("news.results.title"));
        // The whole result list goes along in order, so the details screen can page through every
        // result.
        assertArrayEquals(new String[] {"105", "110", "101", "111", "112", "102", "103", "113", "107",
                "104", "108", "106", "109"}, details.getStringArrayExtra("news_search_results"));
    }

    @Test
    public void earlierSearchesAreSuggestedAndAnEmptyQueryOnlyAsksForText() throws Exception {
        syncCategories();
        SearchNewsActivity activity = open();
        search(activity, "");
        assertEquals("Введите текст для поиска", ShadowToast.getTextOfLatestToast());
        // An empty query only asks for text: no search runs and the found count stays blank.
        assertEquals("", text(activity, R.id.CT_found));

        search(activity, "bridge");
        waitUntil(() -> results(activity) != null);
        search(activity, "brown");
        // Waiting for the zero count makes sure both queries were run and saved before the
        // suggestions are read.
        waitUntil(() -> text(activity, R.id.CT_found).equals("Найдено: 0"));

        AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(R.id.acSearchField);
        field.setText("br");
        // Suggestions match the typed prefix: "br" gives both earlier queries in the order they
        // were run, "bri" only bridge.
        assertEquals(2, field.getAdapter().getCount());
        assertEquals("bridge", field.getAdapter().getItem(0));
        assertEquals("brown", field.getAdapter().getItem(1));
        field.setText("bri");
        assertEquals(1, field.getAdapter().getCount());
    }

    @Test
    public void aFailedSearchShowsNoneOfTheResultsBefore() throws Exception {
        syncCategories();
        SearchNewsActivity activity = open();
        search(activity, "bridge");
        waitUntil(() -> results(activity) != null && results(activity).getWrapped().getCount() == 1);
        BaseEndlessAdapter bridge = results(activity);
        server.setFailing(true);
        search(activity, "fair");
        // Waits for a new adapter instance, not the bridge one, that has stopped appending.
        waitUntil(() -> results(activity) != bridge && !results(activity).isKeepOnAppending());
        assertEquals("Найдено: 0", text(activity, R.id.CT_found));
        // The earlier bridge result is not kept when the next search fails.
        assertEquals(0, results(activity).getCount());
    }

    @Test
    public void aSearchThatARotationInterruptsShowsItsResultsOnTheNewScreen() throws Exception {
        syncCategories();
        ActivityController<SearchNewsActivity> controller = Robolectric.buildActivity(SearchNewsActivity.class,
                intentOf(caller -> ActivityStarter.startSearchActivity(caller, false))).setup();
        // The server answers only once the screen has turned.
        synchronized (server) {
            search(controller.get(), "bridge");
            // The activity is recreated while the request is held, so the answer must reach the
            // new instance.
            controller.recreate();
        }
        SearchNewsActivity rotated = controller.get();
        waitUntil(() -> results(rotated) != null && results(rotated).getWrapped().getCount() == 1);
        // The found count also reaches the rotated screen.
        assertEquals("Найдено: 1", text(rotated, R.id.CT_found));
    }
}
