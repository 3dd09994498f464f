package by.dalviria.dayaz.android.news;

import android.content.Context;

import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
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

/** Stores a category and one of its news items from the server replacement, as the news sync does. */
public final class CommentsTestData {

    private CommentsTestData() {
    }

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
}
