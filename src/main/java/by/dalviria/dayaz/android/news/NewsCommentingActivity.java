/*
 * Lets the user write a comment on one news item and post it to the server. onCreate takes the
 * news and category ids from the intent and finds the matching NewsMeta in the local database. It
 * then fills in the title and publication date, or closes the screen if the data is not loaded.
 * onSendClick checks the text and the stored auth token: with no token it starts the login flow,
 * and with a token it runs PostCommentTask. PostCommentTask shows a cancelable progress dialog,
 * posts in the background, then shows the server's message and, on status "OK", finishes the
 * screen through openAllComments.
 */
package by.dalviria.dayaz.android.news;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.auth.LoginService;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.DateUtil;
import by.dalviria.dayaz.android.common.util.LogUtil;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.common.util.UIUtils;
import by.dalviria.dayaz.android.orm.DatabaseHelper;
import by.dalviria.dayaz.android.orm.dao.CategoryDao;
import by.dalviria.dayaz.android.orm.dao.NewsDataDao;
import by.dalviria.dayaz.android.orm.dao.NewsMetaDao;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;
import by.dalviria.dayaz.android.remote.RemoteException;
import by.dalviria.dayaz.android.remote.RemoteFacade;
import by.dalviria.dayaz.android.remote.beans.PostCommentRequest;
import by.dalviria.dayaz.android.remote.beans.PostCommentResponse;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.List;

public class NewsCommentingActivity extends OrmLiteBaseActivity<DatabaseHelper> {

    @SuppressWarnings("unused")
    public static final String TAG = NewsCommentingActivity.class.getSimpleName();

    /**
     * Filled only from intent extras, so these ids stay null when the caller omits them; both are
     * later passed on to the login flow and to the comments screen.
     */
    private String newsId;
    private String categoryId;
    RemoteFacade remoteFacade;
    private ProgressDialog progressDialog;
    /**
     * Set from the "newsArticleCommenting" extra (default false); it decides whether a successful
     * post reopens the comments list.
     */
    private boolean commentFromArticle;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_news_commenting);

        // Each extra overwrites its field only when present, so a missing extra leaves the field
        // null rather than replacing it.
        String tmpNewsId = getIntent().getStringExtra("newsId");
        if (tmpNewsId != null) {
            newsId = tmpNewsId;
        }
        String tmpCategoryId = getIntent().getStringExtra("categoryId");
        if (tmpCategoryId != null) {
            categoryId = tmpCategoryId;
        }

        ((TextView)findViewById(R.id.CT_title)).setText(R.string.news_commenting_label);

        View sectionLogo = findViewById(R.id.section);
        sectionLogo.setOnClickListener(onClickListener);

        commentFromArticle = getIntent().getBooleanExtra("newsArticleCommenting", false);

        // Built once per screen; PostCommentTask uses it from its background thread.
        remoteFacade = new JsonRemoteFacade(new JSONRemoteClient(NetworkUtil.createHttpClient(this)));

        // Load news data from DB
        NewsMeta newsMeta = null;
        try {
            DatabaseHelper dbHelper = getHelper();
            CategoryDao categoryDao = dbHelper.getCategoryDao();
            NewsMetaDao newsMetaDao = dbHelper.getNewsMetaDao();
            NewsDataDao newsDataDao = dbHelper.getNewsDataDao();

            Category category = null;
            // An empty categoryId is treated like a missing one, so the lookup below falls back to
            // the news id alone.
            if (categoryId != null && !"".equals(categoryId)) {
                category = categoryDao.getByCategoryId(categoryId);
            }
            if (category != null) {
                newsMeta = newsMetaDao.getByCategoryAndNewsId(category, newsId);
            } else {
                // Without a category, one news id can match several NewsMeta rows (one per
                // category); the first row returned is used.
                List<NewsMeta> listNewsMetas = newsMetaDao.getByNewsId(newsId);
                if (listNewsMetas != null && listNewsMetas.size() > 0) {
                    newsMeta = listNewsMetas.get(0);
                }
            }
            if (newsMeta != null) {
                // Loads the associated NewsData row's fields, which supply the title shown below.
                newsDataDao.refresh(newsMeta.getNewsData());
            }
        } catch (SQLException e) {
            // A database error is only logged; newsMeta may stay null and the screen then closes
            // below.
            Log.e(TAG, e.getMessage(), e);
        }

        // Both a found row and loaded article data are required; otherwise there is no title to
        // show.
        if (newsMeta != null && newsMeta.isDataLoaded()) {

            TextView newsTitleTV = (TextView) findViewById(R.id.title);
            newsTitleTV.setText(newsMeta.getNewsData().getTitle());

            TextView newsPubDateTV = (TextView) findViewById(R.id.pub_date);
            newsPubDateTV.setText(DateUtil.getFormattedDate(newsMeta.getPubDate(), "dd.MM.yyyy, HH:mm"));

            final EditText commentText = (EditText) findViewById(R.id.comment_text);
            commentText.requestFocus();
        } else {
            Log.e(TAG, "Error loading news data with newsId=" + newsId + ", categoryId=" + categoryId);
            finish();
        }
    }

    /**
     * Called from the layout's send button; the three branches are mutually exclusive, so at most
     * one of error, login or post happens per tap.
     */
    public void onSendClick(final View view) {
        final String authToken = LoginService.get().getAuthToken(NewsCommentingActivity.this);
        String commentText = ((TextView) findViewById(R.id.comment_text)).getText().toString();

        // An empty comment never reaches the server or the login flow; only an error message is
        // shown.
        if (commentText == null || "".equals(commentText)) {
            UIUtils.showErrorMessage(NewsCommentingActivity.this, R.string.news_commenting_empty_message);
        } else if (authToken == null || "".equals(authToken)) {
            // The not-logged-in message is picked per build configuration: TUTBY, then NURKZ, with
            // the remaining builds falling to the last string.
            int msgText;
            if (Config.isTUTBY()) {
                msgText = R.string.news_commenting_user_not_logged_in;
            } else if (Config.isNURKZ()) {
                msgText = R.string.news_commenting_user_not_logged_in_kz;
            } else {
                msgText = R.string.news_commenting_user_not_logged_in_az;
            }
            UIUtils.showErrorMessage(NewsCommentingActivity.this, msgText);
            LoginService ls = LoginService.get();
            if (Config.isTUTBY()) {
                // TUTBY builds start login without the typed comment; every other build passes it
                // in the bundle below.
                ls.logIn(NewsCommentingActivity.this);
            } else {
                Bundle bundle = new Bundle();

                // save comment data
                bundle.putString("text", commentText);
                bundle.putString("newsId", newsId);
                bundle.putBoolean("commentFromArticle", commentFromArticle);
                bundle.putString("categoryId", categoryId);
                // Marks this login as started from sending a comment, unlike the menu login, which
                // passes false.
                bundle.putBoolean("comment", true);

                ls.logIn(bundle, NewsCommentingActivity.this);
            }
        } else {
            PostCommentRequest newCommentRequest = new PostCommentRequest();
            newCommentRequest.authToken = authToken;
            newCommentRequest.text = commentText;
            newCommentRequest.newsId = newsId;

            // The network call runs in PostCommentTask, off the UI thread.
            new PostCommentTask().execute(newCommentRequest);
        }
    }

    public void onCancelClick(final View view) {
        NewsCommentingActivity.this.finish();
    }



    /**
     * Tapping the section logo opens the log list while LogUtil.logAvailable is set, and the home
     * screen otherwise.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (LogUtil.logAvailable) {
                ActivityStarter.startLogListActivity(NewsCommentingActivity.this);
            } else {
                ActivityStarter.startHomeActivity(NewsCommentingActivity.this);
            }
        }
    };

    /*************************************************************************************************************/
    // LOGIN - LOGOUT
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_commenting_login, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // The title is recomputed each time the menu opens, so it follows a login or logout done
        // elsewhere.
        MenuItem menuLoginLogoutItem = menu.findItem(R.id.menuLoginLogout);
        if (LoginService.get().isLoggedIn(this)) {
            menuLoginLogoutItem.setTitle(R.string.login_menu_button_logout);
        } else {
            menuLoginLogoutItem.setTitle(R.string.login_menu_button_login);
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bres = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menuLoginLogout:
                LoginService ls = LoginService.get();
                if (ls.isLoggedIn(this)) {
                    ls.logOut(this);
                } else {
                    Bundle bundle = new Bundle();
                    // "comment" false tells the login flow that this login did not come from
                    // sending a comment.
                    bundle.putBoolean("comment", false);

                    ls.logIn(bundle, this);
                }
                bres = true;
                break;
        }
        return bres;
    }

    /**
     * With show true, creates a dialog whose cancel (e.g. the back key) cancels the given task;
     * with show false, dismisses the last dialog created, if any.
     */
    void showLoadingDialog(final boolean show, final AsyncTask task) {
        if (show) {
            progressDialog = ProgressDialog.show(this, "",
                    getString(R.string.dialog_loading_message), true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            task.cancel(true);
                        }
                    }
            );
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Finishes this screen first; the comments list is started only when commenting began from an
     * article.
     */
    public void openAllComments() {
        finish();

        if (commentFromArticle) {
            ActivityStarter.startNewsCommentsActivity(this, newsId, categoryId);
        }
    }

    /**
     * Runs one post per execute call; the request is the first parameter, and the other parameters
     * are ignored.
     */
    public final class PostCommentTask extends AsyncTask<PostCommentRequest, Void, PostCommentResponse> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog(true, this);
        }

        @Override
        protected PostCommentResponse doInBackground(PostCommentRequest... params) {
            PostCommentRequest newCommentRequest = params[0];
            PostCommentResponse newCommentResponse = null;
            try {
                // A RemoteException is logged and null is returned, so onPostExecute reports the
                // generic error.
                newCommentResponse = remoteFacade.postComment(newCommentRequest, NewsCommentingActivity.this);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            return newCommentResponse;
        }

        @Override
        protected void onPostExecute(PostCommentResponse postCommentResponse) {
            // The dialog is dismissed before the result is examined, whatever the outcome.
            showLoadingDialog(false, this);

            String commentMessage;
            boolean isCorrect = false;
            // For example, null gives the local post error string, status "ERR" gives the server's
            // message, and status "OK" gives the server's message and sets isCorrect.
            if (postCommentResponse == null || !"OK".equals(postCommentResponse.getStatus())) {
                if (postCommentResponse != null) {
                    commentMessage = postCommentResponse.getMessage();
                } else {
                    commentMessage = getString(R.string.news_commenting_post_error);
                }
            } else {
                commentMessage = postCommentResponse.getMessage();
                isCorrect = true;
            }

            // The message is shown through the error helper on success too; only a successful post
            // closes the screen.
            UIUtils.showErrorMessage(NewsCommentingActivity.this, commentMessage);
            if (isCorrect) {
                openAllComments();
            }
        }
    }
}
