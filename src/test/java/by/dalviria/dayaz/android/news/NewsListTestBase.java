/*
 * Gives the news list tests their shared steps. openList passes through HomeActivity and builds
 * NewsListActivity2 from the intent Home starts, keeping its controller. runSyncService then runs
 * the queued category sync on the main thread, settling tasks before and after. The page,
 * waitForRows, titles and tabs helpers read the pager's views. The category and news helpers seed
 * the database as an earlier sync would. openList must come before runSyncService, because the
 * sync is found among the service intents queued on the list.
 */
package by.dalviria.dayaz.android.news;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import by.dalviria.dayaz.android.AppTestBase;
import by.dalviria.dayaz.android.HomeActivity;
import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.adapter.BaseEndlessAdapter;
import by.dalviria.dayaz.android.news.service.SyncCategoriesService;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsData;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.beans.CategoryRemote;
import by.dalviria.dayaz.android.remote.beans.NewsDataRemote;
import by.dalviria.dayaz.android.remote.beans.NewsMetaRemote;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Opens the news list as a user does (Home's buttons), plays the host's part for the category
 * sync service and reads what the list's pages show.
 */
public abstract class NewsListTestBase extends AppTestBase {

    /** The newest pubDate of the data file's category 1 (news 105), the server's "updated" of it. */
    protected static final long MAIN_NEWS_UPDATED = 1741600800000L;

    /**
     * Kept for subclasses that need to drive the list's lifecycle after openList.
     */
    protected ActivityController<NewsListActivity2> controller;

    /** Taps Home's News (or Video news) button and opens the list with the intent it starts. */
    protected NewsListActivity2 openList(boolean video) {
        // Home is set up fully, so it runs its own start-up work as it does for a user.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The user taps once Home has shown its breaking news.
        waitUntil(() -> home.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        if (video) {
            // The click handlers are called directly with a null view. The started intent is then
            // taken from Home's shadow.
            home.onVideoNewsClick(null);
        } else {
            home.onNewsClick(null);
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(NewsListActivity2.class, intent).setup();
        return controller.get();
    }

    /**
     * Runs the category sync that the list started. Robolectric hands a ResultReceiver's results
     * to the receiver on the sending thread, so the intent is handled on the main thread, where a
     * Handler-backed receiver would deliver them on a device.
     */
    protected void runSyncService(NewsListActivity2 list) {
        // The pages' first meta syncs run out before and after: each writes back the category row
        // that it read before, which would undo a rename or a choice made in the meantime.
        settle();
        // getNextStartedService hands out intents in start order, so the loop drops earlier ones
        // until the sync's. If none matches, intent becomes null and the loop throws.
        Intent intent = shadowOf(list).getNextStartedService();
        // Home starts the notification service first.
        while (!SyncCategoriesService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(list).getNextStartedService();
        }
        // onHandleIntent is protected, so it is invoked by reflection. That keeps the work on the
        // test's thread instead of the IntentService's worker.
        SyncCategoriesService service = Robolectric.buildIntentService(SyncCategoriesService.class, intent).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // onDestroy is called by hand to end the service after its one intent, as the framework
        // would.
        service.onDestroy();
        settle();
    }

    private static void settle() {
        // Background tasks run first and the main looper second, so results those tasks post are
        // delivered before the views are read.
        finishTasks();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> tabs(NewsListActivity2 list) {
        ViewGroup sections = list.findViewById(R.id.AcNewsList_Sections);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < sections.getChildCount(); i++) {
            names.add(((TextView) sections.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /** The list of the page that shows the given category, or null while it isn't laid out. */
    protected static ListView page(NewsListActivity2 list, String categoryId) {
        ViewGroup pager = list.findViewById(R.id.news_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Matching the tag rather than the child's index finds the page whatever order the
            // pager holds its children in.
            if (categoryId.equals(page.getTag(R.id.tag_category_id))) {
                return page.findViewById(android.R.id.list);
            }
        }
        return null;
    }

    /** Waits until the category's page shows its news (loaded rows) and returns its list. */
    protected static ListView waitForRows(NewsListActivity2 list, String categoryId, int rows) {
        waitUntil(() -> {
            ListView listView = page(list, categoryId);
            // The instanceof check covers the time before the page has set its endless adapter.
            // Counting the wrapped adapter leaves out the loading row.
            return listView != null && listView.getAdapter() instanceof BaseEndlessAdapter
                    && ((BaseEndlessAdapter) listView.getAdapter()).getWrapped().getCount() == rows;
        });
        // Looked up again because the lambda's result is not kept.
        return page(list, categoryId);
    }

    protected static List<String> titles(ListView listView) {
        ListAdapter rows = ((BaseEndlessAdapter) listView.getAdapter()).getWrapped();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            // trim strips whitespace around the title text.
            titles.add(text(row(listView, i), R.id.news_title).trim());
        }
        return titles;
    }

    /** A category as an earlier sync left it. */
    protected static Category category(String id, String name, int order, Long updated) throws Exception {
        // Inserted through insertFromRemote so the row looks like a synced one. updated and
        // updatedLocal are set only when updated is given, updatedLocal to the current time, so a
        // null leaves both unset.
        CategoryRemote remote = new CategoryRemote();
        remote.categoryId = id;
        remote.name = name;
        remote.order = order;
        db().getCategoryDao().insertFromRemote(remote);
        Category category = db().getCategoryDao().getByCategoryId(id);
        if (updated != null) {
            category.setUpdated(new Date(updated));
            category.setUpdatedLocal(new Date());
            db().getCategoryDao().update(category);
        }
        return category;
    }

    /** A news item of the category as an earlier sync left it, with its data when a title is given. */
    protected static NewsMeta news(Category category, String id, long pubDate, String title) throws Exception {
        NewsMetaRemote remote = new NewsMetaRemote();
        remote.id = id;
        remote.pubDate = new Date(pubDate);
        // The order is the category's news count before the insert, so items seeded in turn get 0,
        // 1, 2 and so on.
        int order = db().getNewsMetaDao().getByCategory(category).size();
        NewsMeta meta = db().getNewsMetaDao().insertFromRemote(category, remote);
        meta.setOrder(order);
        db().getNewsMetaDao().update(meta);
        if (title != null) {
            NewsDataRemote data = new NewsDataRemote();
            data.id = id;
            data.title = title;
            data.shortUrl = "http://news.example/n/" + id;
            NewsData newsData = db().getNewsDataDao().insertFromRemote(data);
            meta.setNewsData(newsData);
            db().getNewsMetaDao().update(meta);
        }
        return meta;
    }
}
