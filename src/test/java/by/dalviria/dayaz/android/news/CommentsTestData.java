/*
 * Provides shared setup for the comment tests. storeNews copies one category and one news item
 * from the remote API into the local database, in the order a sync would. signedIn adds an account
 * of the app's type with the sign-in values stored as user data. The open methods first store the
 * item and then start a comments screen through ActivityStarter, so the screens get the same
 * intent extras the app sends. shownComments opens the list from a given intent and waits for it
 * to load.
 */
package by.dalviria.dayaz.android.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import by.dalviria.dayaz.android.AppTestBase;

import by.dalviria.dayaz.android.common.auth.Constants;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.orm.DatabaseHelper;
import by.dalviria.dayaz.android.orm.dao.CategoryDao;
import by.dalviria.dayaz.android.orm.dao.NewsMetaDao;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;
import by.dalviria.dayaz.android.remote.RemoteFacade;
import by.dalviria.dayaz.android.remote.beans.CategoryRemote;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stores a category and one of its news items from the server replacement, as the news sync does, keeps
 * accounts as the sign-in screen does, and opens and reads the comment screens.
 */
public abstract class CommentsTestData extends AppTestBase {

    /**
     * Opens the ORMLite helper and releases it in finally, because every getHelper call must be
     * matched by a releaseHelper call. Only the category with the matching id is copied. It has to
     * be stored before the news item, because the item is attached to the category row that
     * getByCategoryId reads back. The item's data is fetched through a single-id list, linked to
     * its meta, and saved by the final update, without which the link would not be stored.
     */
    public static void storeNews(Context context, String categoryId, String newsId) throws Exception {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            RemoteFacade remote = new JsonRemoteFacade(new JSONRemoteClient(NetworkUtil.createHttpClient(context)));
            CategoryDao categoryDao = helper.getCategoryDao();
            for (CategoryRemote category : remote.getAllCategories()) {
                if (category.categoryId.equals(categoryId)) {
                    categoryDao.insertFromRemote(category);
                }
            }
            NewsMetaDao newsMetaDao = helper.getNewsMetaDao();
            NewsMeta meta = newsMetaDao.insertFromRemote(categoryDao.getByCategoryId(categoryId), remote.getMeta(newsId));
            meta.setNewsData(helper.getNewsDataDao().insertFromRemote(remote.getData(Collections.singletonList(newsId)).get(0)));
            newsMetaDao.update(meta);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /** An account of the app's type holding the sign-in values of the server's user "reader". */
    public static Account signedIn(Context context, String name, boolean logged) {
        Account account = new Account(name, Constants.ACCOUNT_TYPE);
        AccountManager accounts = AccountManager.get(context);
        // The account is added with no extra bundle, and every sign-in value is set one by one
        // afterwards.
        accounts.addAccountExplicitly(account, "secret1", null);
        accounts.setUserData(account, Constants.USER_LOGIN, "u1001");
        accounts.setUserData(account, Constants.UNIC_LOGIN, "k1001");
        accounts.setUserData(account, Constants.SESSION_ID_LOGIN, "s1001");
        accounts.setUserData(account, Constants.SESSION_NUM, "1");
        // The flag is stored as the string "true" or "false", because account user data holds only
        // strings.
        accounts.setUserData(account, Constants.LOGGED_IN, String.valueOf(logged));
        return account;
    }

    /** The comments screen as ActivityStarter starts it for a stored news item. */
    public static NewsCommentsActivity openComments(String categoryId, String newsId) throws Exception {
        storeNews(RuntimeEnvironment.getApplication(), categoryId, newsId);
        // A plain, empty activity is enough as a starting point. The intent it records is the one
        // ActivityStarter builds, so the comments screen gets exactly what the app would pass to
        // it.
        Activity origin = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityStarter.startNewsCommentsActivity(origin, newsId, categoryId);
        return Robolectric.buildActivity(NewsCommentsActivity.class, shadowOf(origin).getNextStartedActivity()).setup().get();
    }

    /** The commenting screen as an article's "add comment" button starts it. */
    public static NewsCommentingActivity openCommenting(String newsId) throws Exception {
        // Items for the commenting screen are always stored under category "1", and that same
        // category is passed to the starter.
        storeNews(RuntimeEnvironment.getApplication(), "1", newsId);
        Activity origin = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityStarter.startNewsCommentingActivity(origin, newsId, "1", true);
        return Robolectric.buildActivity(NewsCommentingActivity.class, shadowOf(origin).getNextStartedActivity()).setup().get();
    }

    /** Opens the comments screen that intent starts and returns its list once the first page is in. */
    public static ListView shownComments(Intent intent) {
        assertEquals(NewsCommentsActivity.class.getName(), intent.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(NewsCommentsActivity.class, intent).setup().get().getListView();
        // Builds the first row before waiting, and then waits for the adapter to hold more than
        // one entry.
        row(list, 0);
        waitUntil(() -> list.getAdapter().getCount() > 1);
        return list;
    }
}
