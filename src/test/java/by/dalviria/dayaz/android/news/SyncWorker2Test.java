/*
 * Pins the database rules SyncWorker2 follows in two cases: merging a category's news list from
 * the server, and loading a portion of news texts. The data is seeded with the base's category and
 * news helpers and read back through the DAOs. The ids helper adds a deleted suffix to each meta,
 * so one list assertion covers both presence and deletion.
 */
package by.dalviria.dayaz.android.news;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.sort.ComparatorFactory;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.news.service.SyncWorker2;
import by.dalviria.dayaz.android.orm.dao.NewsMetaDao;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsData;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules of SyncWorker2 that refresh and paging rest on. */
public class SyncWorker2Test extends NewsListTestBase {

    private static final long OLD = 1741522800000L;
    private static final long SPORT_UPDATED = 1741554000000L;

    private static SyncWorker2 worker() {
        return new SyncWorker2(db(), new JsonRemoteFacade(
                new JSONRemoteClient(NetworkUtil.createHttpClient(RuntimeEnvironment.getApplication()))));
    }

    private static List<String> ids(List<NewsMeta> metas) {
        List<String> ids = new ArrayList<String>();
        for (NewsMeta meta : metas) {
            // For example news 900 with its deleted flag set renders as "900 deleted".
            ids.add(meta.getNewsId() + (meta.isDeleted() ? " deleted" : ""));
        }
        return ids;
    }

    @Test
    public void metaSnapshotMergeKeepsFavouritesAndRestoresNewsThatCameBack() throws Exception {
        // Sport starts at the old snapshot time, so the server's list counts as changed.
        Category sport = category("4", "Sport", 0, OLD);
        news(sport, "900", OLD, "Gone, but a favourite");
        NewsData favourite = db().getNewsDataDao().getByNewsId("900");
        favourite.setFavorite(true);
        db().getNewsDataDao().update(favourite);
        news(sport, "901", OLD, "Gone");
        news(sport, "902", OLD, null);
        // 900 is a favourite with text, 901 has text, 902 has none, and 114 is stored but marked
        // deleted.
        NewsMeta back = news(sport, "114", SPORT_UPDATED, null);
        back.setDeleted(true);
        db().getNewsMetaDao().update(back);

        // True means the stored snapshot of the category changed.
        assertTrue(worker().syncMetaInCategory(sport, ComparatorFactory.getByDateComparator()));

        NewsMetaDao metas = db().getNewsMetaDao();
        // 901 and 902, gone from the server, are removed; favourite 900 is kept but marked
        // deleted, and 114 is back and not deleted.
        assertEquals(asList("114", "900 deleted"), ids(metas.getByCategory(sport)));
        assertTrue(db().getNewsDataDao().getByNewsId("900").isFavorite());
        Category stored = db().getCategoryDao().getByCategoryId("4");
        // The category takes the server's updated time, which makes the next call a no-op.
        assertEquals(SPORT_UPDATED, stored.getUpdated().getTime());

        // The server echoes the stored snapshot: nothing changes and false says so.
        assertFalse(worker().syncMetaInCategory(stored, ComparatorFactory.getByDateComparator()));
        assertEquals(asList("114", "900 deleted"), ids(metas.getByCategory(stored)));
    }

    @Test
    public void nextPortionCountsTheNewsTheServerDidNotReturn() throws Exception {
        // The category already matches the server, so only the texts are loaded here.
        Category sport = category("4", "Sport", 0, SPORT_UPDATED);
        news(sport, "114", SPORT_UPDATED, null);
        news(sport, "999", OLD, null);
        // 114 has no text yet, 999 is unknown to the server and 113 already has its text.
        news(sport, "113", OLD, "Morning frost expected");

        // From offset 0 with a window of 7, only 114 comes back: 999 is not returned and 113 was
        // not needed, so the count is 2.
        assertEquals(2, worker().syncNextPortion(sport, 0, 7));
        assertTrue(db().getNewsMetaDao().getByCategoryAndNewsId(sport, "114").isDataLoaded());
        // A news the server did not return gets no NewsData row.
        assertNull(db().getNewsDataDao().getByNewsId("999"));
        // Everything in the window already loaded: no call, the window's size.
        assertEquals(1, worker().syncNextPortion(sport, 2, 7));
    }
}
