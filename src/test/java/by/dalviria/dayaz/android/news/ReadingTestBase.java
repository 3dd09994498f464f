/*
 * Base for reading-screen tests: it fills the database through a real SyncWorker2 talking to the
 * test server, and it captures the intent the app's starter helpers would send. A test can then
 * build the target activity from that intent.
 */
package by.dalviria.dayaz.android.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.sort.ByDateComparator;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.news.service.SyncWorker2;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

/** Fills the database the way the news list does before the reading screens open. */
public abstract class ReadingTestBase extends AppTestBase {

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Syncs the news categories and the news list of the given categories, as the list does. */
    protected static void syncCategories(String... categoryIds) throws Exception {
        // A new worker on each call, built on the same HTTP client factory the app uses, so
        // requests go to the server AppTestBase provides.
        SyncWorker2 worker = new SyncWorker2(db(),
                new JsonRemoteFacade(new JSONRemoteClient(NetworkUtil.createHttpClient(app()))));
        // Categories are synced first because the loop reads each Category row back from the
        // database; called with no ids, only the categories are synced.
        worker.syncCategories(false);
        for (String categoryId : categoryIds) {
            Category category = db().getCategoryDao().getByCategoryId(categoryId);
            worker.syncMetaInCategory(category, new ByDateComparator<NewsMeta>());
        }
    }

    /** The intent that a start made from a screen of the app (ActivityStarter's) sends. */
    protected static Intent intentOf(Consumer<Activity> start) {
        // A plain Activity taken through setup acts as the caller; Robolectric records the started
        // intent instead of launching it, and getNextStartedActivity hands it back.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(caller);
        return shadowOf(caller).getNextStartedActivity();
    }
}
