/*
 * Checks the favourites screen end to end. After the list's sync, two items are marked favourite
 * directly in the database. The screen is then built from the intent that the list's menu starts.
 * Its rows, a tap, a long press and the delete confirmation are then driven in turn. The end of
 * the delete is awaited because the adapter's count drops later, not on the click.
 */
package by.dalviria.dayaz.android.news;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.orm.entities.NewsData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The favourites screen, from the list's menu. */
public class NewsFavoritesTest extends NewsListTestBase {

    /**
     * Builds each row through the adapter instead of reading laid-out children, so rows off screen
     * count too, and titles come out in adapter order.
     */
    private static List<String> favoriteTitles(ListView favorites) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < favorites.getAdapter().getCount(); i++) {
            titles.add(text(favorites.getAdapter().getView(i, null, favorites), R.id.news_title));
        }
        return titles;
    }

    @Test
    public void favouritesAreListedOpenedAndDeleted() throws Exception {
        NewsListActivity2 list = openList(false);
        runSyncService(list);
        waitForRows(list, "1", 6);
        // The flag is set on rows the sync has already written, through the DAO's update, so the
        // favourites screen reads stored data.
        for (String id : new String[] {"105", "102"}) {
            NewsData data = db().getNewsDataDao().getByNewsId(id);
            data.setFavorite(true);
            db().getNewsDataDao().update(data);
        }

        shadowOf(list).clickMenuItem(R.id.menu_favorites);
        Intent intent = shadowOf(list).getNextStartedActivity();
        NewsFavoritesActivity favoritesScreen = Robolectric.buildActivity(NewsFavoritesActivity.class, intent).setup().get();
        ListView favorites = favoritesScreen.findViewById(R.id.list_favorites_news);
        assertEquals("Избранное", text(favoritesScreen.getWindow().getDecorView(), R.id.CT_title));
        // Only the two marked items appear, 105's title before 102's.
        assertEquals(asList("Storm warning for tonight", "Spring fair starts in the central square"), favoriteTitles(favorites));

        // A tap opens the article screen over all the favourites.
        favorites.performItemClick(favorites.getAdapter().getView(1, null, favorites), 1, 1);
        Intent details = shadowOf(favoritesScreen).getNextStartedActivity();
        assertEquals(NewsDetailsWithScrollingActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("102", details.getStringExtra("newsId"));
        assertArrayEquals(new String[] {"105", "102"}, details.getStringArrayExtra("news_search_results"));
        assertEquals("Избранное", details.getStringExtra("news.results.title"));

        // Holding one offers view or delete; delete asks first.
        favorites.getOnItemLongClickListener().onItemLongClick(favorites,
                favorites.getAdapter().getView(0, null, favorites), 0, 0);
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"Открыть", "Удалить"}, shadowOf(actions).getItems());
        // Item 1 of the actions is delete. It opens a second dialog, and only that dialog's
        // positive button clears the flag.
        shadowOf(actions).clickOnItem(1);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Удалить из избранного?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> favorites.getAdapter().getCount() == 1);

        assertEquals(asList("Spring fair starts in the central square"), favoriteTitles(favorites));
        // The removal reaches the database as well as the list.
        assertFalse(db().getNewsDataDao().getByNewsId("105").isFavorite());
    }
}
