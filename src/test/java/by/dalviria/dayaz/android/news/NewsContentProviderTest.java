/*
 * Stores one synced and one unsynced category with their news, marks one news as deleted and flags
 * its data as a favourite. It then reads the news ids back through the content resolver for
 * category pages and for the favourites URI, which shows which rows each query filters out.
 */
package by.dalviria.dayaz.android.news;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import by.dalviria.dayaz.android.orm.ContentProviderContract;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsData;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The three URIs of NewsContentProvider2 as the list and the favourites query them. */
public class NewsContentProviderTest extends NewsListTestBase {

    /**
     * Column 1 of the projection is news_id, so the list holds ids in the order the cursor returns
     * them; try-with-resources closes the cursor even when an assertion fails.
     */
    private static List<String> newsIds(Uri uri, String sort) {
        List<String> ids = new ArrayList<String>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] {"_id", "news_id", "news_title"}, null, null, sort)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(1));
            }
        }
        return ids;
    }

    @Test
    public void categoryUrisListLoadedNewsInOrderAndFavouritesListFlaggedData() throws Exception {
        Category main = category("1", "Main news", 0, MAIN_NEWS_UPDATED);
        news(main, "101", 3000, "New bridge opens over the river");
        // News 102 has no title and news 103 is deleted, so neither appears in category 1's lists.
        news(main, "102", 2000, null);
        NewsMeta deleted = news(main, "103", 1000, "Road works close the north exit");
        deleted.setDeleted(true);
        db().getNewsMetaDao().update(deleted);
        news(main, "104", 500, "Library extends its opening hours");
        // A category that was never synced shows nothing, even news it shares.
        news(category("2", "Opinions", 1, null), "107", 500, "Why we should plant more trees");
        NewsData favourite = db().getNewsDataDao().getByNewsId("103");
        favourite.setFavorite(true);
        db().getNewsDataDao().update(favourite);

        // The same category gives 101 and 104 for the second argument 0, and only 101 for 1.
        assertEquals(asList("101", "104"), newsIds(ContentProviderContract.News.buildByCategoryUri("1", 0), "news_order ASC"));
        assertEquals(asList("101"), newsIds(ContentProviderContract.News.buildByCategoryUri("1", 1), "news_order ASC"));
        assertEquals(asList(), newsIds(ContentProviderContract.News.buildByCategoryUri("2", 7), "news_order ASC"));
        // The favourites URI still returns news 103, whose meta is deleted, because it follows the
        // favourite flag on the data row.
        assertEquals(asList("103"), newsIds(ContentProviderContract.News.NEWS_FAVORITES_URI, null));
    }
}
