/*
 * Drives LoadNewsDataTask against the test server and database from ReadingTestBase, the way an
 * article page does, and checks what the task stores and what it reports. The load helper inflates
 * an article page and can attach a DetachableResultReceiver that copies the status code and bundle
 * into fields. It then runs the task and blocks until either afterLoad sets loaded or the receiver
 * gets the error status. These fields are shared by the helper and the tests, so each test reads
 * them right after its own load.
 */
package by.dalviria.dayaz.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.util.DetachableResultReceiver;
import by.dalviria.dayaz.android.orm.entities.NewsData;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.beans.NewsArticle;

import org.junit.Test;

public class LoadNewsDataTaskTest extends ReadingTestBase {

    /**
     * Only loaded and status are reset by load; loadedMeta, loadedArticle and result keep the
     * values of an earlier load until a new callback overwrites them.
     */
    private NewsMeta loadedMeta;
    private NewsArticle loadedArticle;
    private boolean loaded;
    private int status;
    private Bundle result;

    /** Runs the task for one article page, as NewsArticleView does, and waits for its end. */
    private void load(String categoryId, String newsId, boolean withReceiver) {
        // Without this reset, a second load in the same test would satisfy waitUntil at once with
        // the flag left by the first load.
        loaded = false;
        status = 0;
        // The task gets an article page that is inflated without a parent view, as it would be
        // inside the article pager.
        View page = LayoutInflater.from(app()).inflate(R.layout.component_news_details, null);
        DetachableResultReceiver receiver = null;
        // With no receiver the task has nowhere to send a status, so only afterLoad can end the
        // wait below; the failure test relies on this.
        if (withReceiver) {
            receiver = new DetachableResultReceiver(new Handler());
            receiver.setReceiver((code, data) -> {
                status = code;
                result = data;
            });
        }
        new LoadNewsDataTask(page, receiver, new LoadNewsCallback() {
            @Override
            public void beforeLoad() {
            }

            @Override
            public void afterLoad(NewsMeta newsMeta, NewsArticle newsArticle) {
                loadedMeta = newsMeta;
                loadedArticle = newsArticle;
                loaded = true;
            }
        }).execute(categoryId, newsId);
        // The wait ends on whichever comes first: a call to afterLoad, or the error status
        // delivered through the receiver.
        waitUntil(() -> loaded || status == Constants.STATUS_LOAD_ARTICLE_ERROR);
    }

    @Test
    public void metaAndDataAreFetchedOnceAndTheArticleEveryTime() throws Exception {
        // A null category id loads the news without a category, so the meta handed back has none.
        load(null, "104", true);
        assertEquals(Constants.STATUS_LOAD_ARTICLE_FINISHED, status);
        assertEquals("Library ex...", result.getString(LoadNewsDataTask.BUNDLE_ARTICLE_TITLE));
        // The bundle's id is the id of the same stored meta row that afterLoad received.
        assertEquals(loadedMeta.getId(), result.getLong(LoadNewsDataTask.BUNDLE_ARTICLE_ID));
        assertNull(loadedMeta.getCategory());
        assertEquals("Library extends its opening hours", loadedMeta.getNewsData().getTitle());
        assertTrue(loadedArticle.htmlText.contains("city library stays open"));

        // A second open keeps the stored data and meta and fetches only the article again.
        NewsData stored = db().getNewsDataDao().getByNewsId("104");
        stored.setTitle("Kept title");
        db().getNewsDataDao().update(stored);
        load("", "104", true);
        assertEquals("Kept title", loadedMeta.getNewsData().getTitle());
        assertTrue(loadedArticle.htmlText.contains("city library stays open"));
        assertEquals(1, db().getNewsMetaDao().getByNewsId("104").size());

        // With a category, the meta of that category is used, its category read in full, and the
        // stored data of the news joined to it.
        syncCategories("1");
        load("1", "104", true);
        assertEquals("Main news", loadedMeta.getCategory().getName());
        assertEquals("Kept title", loadedMeta.getNewsData().getTitle());
        // News 104 now has one meta row per category, and both rows join to the single data row
        // that still holds the kept title.
        assertEquals(2, db().getNewsMetaDao().getByNewsId("104").size());
    }

    @Test
    public void aFailureSendsTheErrorStatusOrWithoutAReceiverHandsBackNothing() {
        // With a receiver, a failed load of news 999 sends the error status and never calls
        // afterLoad.
        load(null, "999", true);
        assertEquals(Constants.STATUS_LOAD_ARTICLE_ERROR, status);
        assertFalse(loaded);

        // Without a receiver, the same failure calls afterLoad with two nulls, and that call is
        // the only thing that ends the load.
        load(null, "999", false);
        assertTrue(loaded);
        assertNull(loadedMeta);
        assertNull(loadedArticle);
    }
}
