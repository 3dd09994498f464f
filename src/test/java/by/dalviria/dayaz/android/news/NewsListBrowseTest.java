/*
 * Walks the news list as a user does. It opens the list from Home, runs the category sync, then
 * checks the tabs, the rows of each display type, tab switching with the refresh button, and the
 * article and search intents. The last test checks endless paging over a category seeded as an
 * earlier sync would leave it. Each page is found by its category id and read through the wrapped
 * adapter, so counts leave out the endless adapter's loading row.
 */
package by.dalviria.dayaz.android.news;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.adapter.BaseEndlessAdapter;
import by.dalviria.dayaz.android.common.pager.Pager;
import by.dalviria.dayaz.android.news.menu.SearchNewsActivity;
import by.dalviria.dayaz.android.orm.entities.Category;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Browsing the news list, in text and video mode. */
public class NewsListBrowseTest extends NewsListTestBase {

    @Test
    public void textNewsShowTabsPagesAndRowsOfEachDisplayType() {
        NewsListActivity2 list = openList(false);
        runSyncService(list);
        // The tabs exist only after runSyncService, in the synced categories' order.
        assertEquals(asList("Main news", "Opinions", "News feed", "Sport"), tabs(list));

        // Display type 0: the first page syncs itself; image, date and summary, newest first.
        ListView main = waitForRows(list, "1", 6);
        assertEquals(asList("Storm warning for tonight", "New bridge opens over the river",
                "Spring fair starts in the central square", "Road works close the north exit",
                "Library extends its opening hours", "School holidays start a week earlier"), titles(main));
        View storm = row(main, 0);
        // The summary starts with the row's date formatted with the default locale and zone, so
        // the expected text is built the same way rather than written out.
        assertEquals(new SimpleDateFormat("dd.MM.yy HH:mm").format(new Date(MAIN_NEWS_UPDATED))
                + " Forecasters expect strong wind and heavy rain after sunset.", text(storm, R.id.news_description));
        assertEquals(View.VISIBLE, storm.findViewById(R.id.news_image).getVisibility());

        // Tapping a row opens the article screen over that category's news.
        main.performItemClick(storm, 0, 0);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(NewsDetailsWithScrollingActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("105", details.getStringExtra("newsId"));
        // Browsing a category passes the categoryId extra, where search and favourites pass a set
        // of ids.
        assertEquals("1", details.getStringExtra("categoryId"));

        // Tapping a tab selects its page; a page never synced asks to be loaded.
        ViewGroup sections = list.findViewById(R.id.AcNewsList_Sections);
        sections.getChildAt(1).performClick();
        assertEquals(1, ((Pager) list.findViewById(R.id.news_pager)).getCurrentPage());
        assertTrue(sections.getChildAt(1).isSelected());
        assertFalse(sections.getChildAt(0).isSelected());
        // An unsynced page puts the load label on the refresh button and shows the message view,
        // which sits in the page list's parent.
        assertEquals("Загрузить", text(list.findViewById(R.id.btn_refresh), R.id.btn_text_refresh));
        assertEquals(View.VISIBLE, ((View) page(list, "2").getParent()).findViewById(R.id.message_view).getVisibility());

        // Display type 1: no date, the whole summary.
        list.findViewById(R.id.btn_refresh).performClick();
        ListView opinions = waitForRows(list, "2", 3);
        assertTrue(text(row(opinions, 0), R.id.news_description).startsWith("Trees give shade"));

        // Display type 2: time and title, no image.
        sections.getChildAt(2).performClick();
        list.findViewById(R.id.btn_refresh).performClick();
        ListView feed = waitForRows(list, "3", 4);
        View tram = row(feed, 0);
        // Only the minutes and the title are checked, so the check holds whatever hour the zone
        // gives.
        assertTrue(text(tram, R.id.news_title).endsWith(":55 Tram line 3 runs again"));
        assertEquals(View.GONE, tram.findViewById(R.id.news_image).getVisibility());
        assertEquals(View.GONE, tram.findViewById(R.id.news_description).getVisibility());

        // The SEARCH key opens search.
        list.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        assertEquals(SearchNewsActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videoNewsShowTheVideoCategories() {
        NewsListActivity2 list = openList(true);
        runSyncService(list);
        assertEquals(asList("Video reports"), tabs(list));
        assertEquals(asList("Video: the new bridge from above", "Video: a day at the spring fair"),
                titles(waitForRows(list, "10", 2)));
    }

    @Test
    public void scrollingLoadsSevenMoreAtATime() throws Exception {
        // An earlier sync left 15 news in the category, the first one loaded (105, the breaking
        // news that Home loads, is left out).
        Category sport = category("4", "Sport", 0, 1741554000000L);
        news(sport, "101", 1741554000000L, "New bridge opens over the river");
        // Ids 102 to 116 without 105 give 14 items, which with 101 makes 15.
        for (int id = 102; id <= 116; id++) {
            if (id != 105) {
                news(sport, Integer.toString(id), 1741554000000L - id * 60000L, null);
            }
        }
        NewsListActivity2 list = openList(false);

        // The list draws its last row, the loading one, as it scrolls to the end.
        ListView page = waitForRows(list, "4", 8);
        row(page, 8);
        waitForRows(list, "4", 15);
        row(page, 15);
        waitUntil(() -> !((BaseEndlessAdapter) page.getAdapter()).isKeepOnAppending());
        // With appending off, the adapter's count is 15, the loading row gone.
        assertEquals(15, page.getAdapter().getCount());
    }
}
