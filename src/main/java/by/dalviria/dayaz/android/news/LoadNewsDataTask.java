/*
 * Loads one news item in the background. It finds the metadata locally, by category and news id or
 * by news id alone, and fetches and stores it remotely when it is absent. It then makes sure the
 * body data is stored and fetches the full article with comments. The database helper lives only
 * inside doInBackground, and results go to the receiver as status codes and to the callback.
 */
package by.dalviria.dayaz.android.news;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.util.DetachableResultReceiver;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.orm.DatabaseHelper;
import by.dalviria.dayaz.android.orm.dao.CategoryDao;
import by.dalviria.dayaz.android.orm.dao.NewsDataDao;
import by.dalviria.dayaz.android.orm.dao.NewsMetaDao;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;
import by.dalviria.dayaz.android.remote.RemoteFacade;
import by.dalviria.dayaz.android.remote.beans.Comment;
import by.dalviria.dayaz.android.remote.beans.NewsArticle;
import by.dalviria.dayaz.android.remote.beans.NewsDataRemote;
import by.dalviria.dayaz.android.remote.beans.NewsMetaRemote;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class LoadNewsDataTask extends AsyncTask<String, Void, Boolean> {

    public final static String TAG = LoadNewsDataTask.class.getSimpleName();

    /**
     * Titles longer than 10 characters are cut to their first 10 plus "...": a 25-character title
     * becomes 13 characters, while a 10-character one stays as is.
     */
    public final static int len_str = 10;

    private DatabaseHelper helper;

    private CategoryDao categoryDao;

    private NewsMetaDao newsMetaDao;

    private NewsDataDao newsDataDao;

    public static final String BUNDLE_ARTICLE_TITLE = "articleTitle";

    public static final String BUNDLE_ARTICLE_ID = "articleID";

    private final DetachableResultReceiver receiver;

    private LinearLayout newsLoadingBar;

    private ImageView currentImage;

    private ProgressBar innerProgressBar;

    private LinearLayout newsArticleLayout;

    private View targetView;

    private RemoteFacade remoteFacade;

    private NewsMeta newsMetaResult;

    private NewsArticle articleResult;

    private LoadNewsCallback callback;

    /**
     * targetView must contain news_article_layout, current_image, image_loading_bar and
     * news_loading_bar; the remote client is built from its context.
     */
    public LoadNewsDataTask(View targetView, DetachableResultReceiver receiver, LoadNewsCallback callback) {
        this.targetView = targetView;
        this.receiver = receiver;
        this.callback = callback;

        remoteFacade = new JsonRemoteFacade(new JSONRemoteClient(NetworkUtil.createHttpClient(this.targetView.getContext())));

        this.newsArticleLayout = (LinearLayout) targetView.findViewById(R.id.news_article_layout);
        this.currentImage = (ImageView) targetView.findViewById(R.id.current_image);
        this.currentImage.setImageDrawable(null);
        this.innerProgressBar = (ProgressBar) targetView.findViewById(R.id.image_loading_bar);
        this.newsLoadingBar = (LinearLayout) targetView.findViewById(R.id.news_loading_bar);
    }

    @Override
    protected void onPreExecute() {
        callback.beforeLoad();
    }

    /**
     * A SQLException here is only logged, leaving the failed DAO fields null, so a later use
     * inside the try block ends the task with false.
     */
    private void prepareDao() {
        try {
            this.categoryDao = helper.getCategoryDao();
            this.newsMetaDao = helper.getNewsMetaDao();
            this.newsDataDao = helper.getNewsDataDao();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected Boolean doInBackground(String... args) {

        // args must hold at least two values: the category id, which may be null or empty, and the
        // news id.
        String categoryId = args[0];
        String newsId = args[1];

        helper = (DatabaseHelper) OpenHelperManager.getHelper(this.targetView.getContext());
        prepareDao();

        try {

            if (categoryId != null && !categoryId.equals("")) {
                Category category = categoryDao.getByCategoryId(categoryId);
                newsMetaResult = newsMetaDao.getByCategoryAndNewsId(category, newsId);
            } else {
                // No category given: look up by news id only

                List<NewsMeta> metaList = newsMetaDao.getByNewsId(newsId);
                // When several categories hold the same news id, the first row is used; a null or
                // empty list leaves the result null.
                newsMetaResult = metaList != null && metaList.size() > 0 ? metaList.get(0) : null;
            }

            if (newsMetaResult == null) {
                NewsMetaRemote newsMetaRemote = remoteFacade.getMeta(newsId);
                if (newsMetaRemote == null) return false;
                newsMetaResult = newsMetaDao.insertFromRemote(null, newsMetaRemote);
            }

            if (newsMetaResult.getCategory() != null) {
                // ORMLite foreign objects carry only their id until refreshed, so the category's
                // other fields are loaded here.
                categoryDao.refresh(newsMetaResult.getCategory());
            }

            if (!newsMetaResult.isDataLoaded()) {
                // The body is requested as a one-element id list; an empty or null answer ends the
                // task with false.
                List<NewsDataRemote> dataList = remoteFacade.getData(Collections.singletonList(newsMetaResult.getNewsId()));
                if (dataList == null || dataList.size() == 0) return false;
                NewsDataRemote dataRemote = dataList.get(0);
                newsMetaResult.setNewsData(newsDataDao.insertFromRemote(dataRemote));
                newsMetaDao.update(newsMetaResult);
            } else {
                // Already stored: the data object is refreshed to load its fields from the
                // database.
                newsDataDao.refresh(newsMetaResult.getNewsData());
            }

            // The article with its comments is always fetched from the service, even when the body
            // is cached.
            articleResult = remoteFacade.getNewsArticle(newsId);
            if (articleResult == null) return false;

            // prerender spanned text for all comments
            if (articleResult.lastComments != null) {
                for (Comment comment : articleResult.lastComments) {
                    // Comment HTML is parsed here, off the UI thread, so views can show
                    // spannedText directly.
                    comment.spannedText = Html.fromHtml(comment.text);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } finally {
            // Runs on every exit, including the early false returns, so the helper taken above is
            // released once.
            if (helper != null) {
                OpenHelperManager.release();
                helper = null;
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (receiver != null) {
            // With a receiver, a failure sends STATUS_LOAD_ARTICLE_ERROR and returns before the
            // callback; without one, afterLoad runs even on failure and may get null values.
            if (!result) {
                receiver.send(Constants.STATUS_LOAD_ARTICLE_ERROR, null);
                return;
            }
            Bundle resultData = new Bundle();
            String title = newsMetaResult.getNewsData()
                    .getTitle();
            if (title.length() > len_str) {
                title = newsMetaResult.getNewsData().getTitle()
                        .substring(0, len_str) + "...";
            }
            resultData.putString(BUNDLE_ARTICLE_TITLE, title);
            // This is the metadata entity's getId value, put as a long, not the newsId string.
            resultData.putLong(BUNDLE_ARTICLE_ID, newsMetaResult.getId());
            receiver.send(Constants.STATUS_LOAD_ARTICLE_FINISHED, resultData);
        }

        callback.afterLoad(newsMetaResult, articleResult);
    }
}
