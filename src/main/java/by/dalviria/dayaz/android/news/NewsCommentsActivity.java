/*
 * Shows the reader comments for one news item, loaded from the server page by page. onCreate finds
 * the item's NewsData by the "newsId" extra, closes the screen if none is found, and otherwise
 * sets the title and installs CommentAdapter wrapped in ErrorEndlessAdapter. The adapter asks for
 * 10 comments at a time, using the last received comment id (lastCommentId) as the cursor, and
 * adds them to the list as ExpandableComment rows. Tapping a row toggles it between two lines and
 * full length. refreshComments, called on restart and from the menu, empties the list so paging
 * starts again from the first page.
 */
package by.dalviria.dayaz.android.news;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.adapter.BaseEndlessAdapter;
import by.dalviria.dayaz.android.common.adapter.EndlessAdapter;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.ClickListener;
import by.dalviria.dayaz.android.common.util.DateUtil;
import by.dalviria.dayaz.android.common.util.LogUtil;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.orm.DatabaseHelper;
import by.dalviria.dayaz.android.orm.dao.NewsDataDao;
import by.dalviria.dayaz.android.orm.entities.NewsData;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;
import by.dalviria.dayaz.android.remote.RemoteFacade;
import by.dalviria.dayaz.android.remote.beans.Comment;

import com.j256.ormlite.android.apptools.OrmLiteBaseListActivity;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * As the checked-change listener, it saves the news item's favorite flag to the database.
 */
public class NewsCommentsActivity extends OrmLiteBaseListActivity<DatabaseHelper> implements CompoundButton.OnCheckedChangeListener {

    @SuppressWarnings("unused")
    public static final String TAG = NewsCommentsActivity.class.getSimpleName();

    RemoteFacade remoteFacade;
    CommentAdapter commentAdapter;
    NewsData newsData;
    NewsDataDao newsDataDao;
    String newsId;
    String categoryId;
    /**
     * Id of the last comment in the most recently fetched page; the adapter reads it as the cursor
     * for the next page and updates it after each fetch.
     */
    long lastCommentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_news_comments);
        lastCommentId = 0;
        
        ((TextView) findViewById(R.id.CT_title)).setText(R.string.activity_comments);

        View sectionLogo = findViewById(R.id.section);
        ClickListener clickListener = new ClickListener(this);
        sectionLogo.setOnTouchListener(clickListener.getOnTouchListener());

        // getExtras() is dereferenced directly, so the launching intent must carry extras.
        newsId = getIntent().getExtras().getString("newsId");
        categoryId = getIntent().getExtras().getString("categoryId");

        DatabaseHelper dbHelper = getHelper();
        try {
            newsDataDao = dbHelper.getNewsDataDao();
            newsData = newsDataDao.getByNewsId(newsId);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // newsData is null both when no row matches and after a database error; either way the
        // screen closes without setting an adapter.
        if (newsData == null) {
            Log.e(TAG, "Cannot load NewsData with newsId=" + newsId);
            finish();
        } else {
            remoteFacade = new JsonRemoteFacade(new JSONRemoteClient(NetworkUtil.createHttpClient(this)));

            commentAdapter = new CommentAdapter(R.layout.list_item_comment);

            TextView tvTitle = (TextView) findViewById(R.id.title);
            tvTitle.setText(newsData.getTitle());
            // The wrapper adds paging and the error dialog; CommentAdapter itself only fetches and
            // holds rows.
            setListAdapter(new ErrorEndlessAdapter(commentAdapter));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads from the first page each time the screen comes back from being stopped, so
        // comments posted meanwhile are listed.
        refreshComments();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        commentAdapter.onItemClick(l, v, position, id);
    }

    private class CommentAdapter extends ArrayAdapter<ExpandableComment> implements EndlessAdapter, AdapterView.OnItemClickListener {
        /**
         * The page fetched by cacheInBackground, held until appendCachedData adds it to the list;
         * set to null after a failed fetch.
         */
        private List<Comment> commentsPortion;
        private class CommentViewHolder {
            TextView author;
            TextView date;
            ImageView hint;
            ExpTextView text;

        }


        private CommentAdapter(int listItemRes)  {
            super(NewsCommentsActivity.this, listItemRes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it carries a CommentViewHolder tag; any other
            // view, or none, leads to inflating a fresh row.
            boolean ok = true;
            if (convertView != null) {
                if (!(convertView.getTag() instanceof CommentViewHolder)) {
                    ok = false;
                }
            } else {
                ok = false;
            }

            if (!ok) {
                convertView = LayoutInflater.from(NewsCommentsActivity.this).inflate(R.layout.list_item_comment, parent, false);

                CommentViewHolder cvh = new CommentViewHolder();
                cvh.author = (TextView) convertView.findViewById(R.id.author);
                cvh.date = (TextView) convertView.findViewById(R.id.date);
                cvh.text = (ExpTextView) convertView.findViewById(R.id.text);
                cvh.hint = (ImageView) convertView.findViewById(R.id.hint);
                convertView.setTag(cvh);
            }

            ExpandableComment expandableComment = getItem(position);
            Comment comment = expandableComment.getComment();

            CommentViewHolder cvh = (CommentViewHolder) convertView.getTag();

            cvh.author.setText(comment.author);


            String strDate = DateUtil.getTimeAgo(comment.date, new Date());
            cvh.date.setText(strDate);

            cvh.text.setText(comment.spannedText);

            // Collapsed rows show at most 2 lines; expanded rows allow 100, which in practice
            // shows the whole comment.
            int maxLineCount;
            if (expandableComment.isExpanded()) {
                maxLineCount = 100;
            } else {
                maxLineCount = 2;
            }
            int resId;
            if (expandableComment.isExpanded()) {
                resId = R.drawable.collapse_comment;
            } else {
                resId = R.drawable.expand_comment;
            }

            cvh.hint.setImageResource(resId);

            cvh.text.setMaxLines(maxLineCount);

            // Gives the text view the hint image, which shows the expand or collapse arrow.
            cvh.text.setArrowView(cvh.hint);

            return convertView;
        }

        @Override
        public View getPendingView(ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.list_item_loading, null);

            return (row);
        }

        @Override
        public boolean cacheInBackground()  {
            try {
                long order;
                // An empty list asks for order -1, the first page; otherwise the cursor is the
                // last id received, e.g. a page ending with id 5123 makes the next call ask from
                // 5123.
                if (getCount() > 0) {
                    order = lastCommentId;
                } else {
                    order = -1;
                }
                List<Comment> comments = remoteFacade.getComments(newsId, order, 10);
                // Only a full page of 10 reports that more may follow; e.g. 7 comments give false,
                // which tells the endless wrapper to stop paging.
                boolean ok = comments.size() == 10;
                this.commentsPortion = comments;
                // An empty page leaves the cursor unchanged.
                if (comments.size() > 0) {
                    lastCommentId = comments.get(comments.size() - 1).id;
                }
                return ok;
            } catch (Exception e) {
                // The failed page is dropped so appendCachedData adds nothing, and the error is
                // rethrown unchecked for the wrapper to handle.
                this.commentsPortion = null;

                throw new RuntimeException(e);
            }

        }

        @Override
        public void appendCachedData() {
            if (commentsPortion != null) {
                for (Comment comment : commentsPortion) {
                    add(new ExpandableComment(comment));
                }
            }
        }

        public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) {
            // Positions past the last comment (for example a loading row) are ignored.
            if (position < getCount()) {
                ExpandableComment expandableComment = getItem(position);
                expandableComment.changeState();

                // Invalidating makes the list rebind its rows, so getView applies the new line
                // limit and arrow image.
                notifyDataSetInvalidated();
            }
        }
    }

    private class ErrorEndlessAdapter extends BaseEndlessAdapter {
        public ErrorEndlessAdapter(EndlessAdapter wrapped) {
            super(wrapped);
        }

        @Override
        public boolean onException(View pendingView, Exception e) {
            // The dialog is skipped while the activity is finishing; its only button just closes
            // it.
            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewsCommentsActivity.this);
                builder.setTitle(R.string.tv_error_title)
                        .setMessage(R.string.tv_error_load_chanels)
                        .setCancelable(false)
                        .setNegativeButton("Закрыть",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                AlertDialog alert = builder.create();

                alert.show();
            }
            return (super.onException(pendingView, e));
        }
    }


    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The flag is changed in memory first; if the update fails, the error is only logged and
        // the in-memory value is kept.
        newsData.setFavorite(isChecked);
        try {
            newsDataDao.update(newsData);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_news_comments, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bres = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_add_comment: {
                // Opens the commenting screen for the same news and category ids.
                ActivityStarter.startNewsCommentingActivity(this, newsId, categoryId);
                bres = true;
                break;
            }
            case R.id.menu_refresh_comments: {
                refreshComments();
                bres = true;
                break;
            }
            default: {
            }
        }
        return bres;
    }

    /**
     * Clearing and re-wrapping the adapter restarts paging. The stale lastCommentId is not used,
     * because an empty list always requests -1 first.
     */
    private void refreshComments() {
        commentAdapter.clear();
        setListAdapter(new ErrorEndlessAdapter(commentAdapter));
    }


    /**
     * Each long click flips LogUtil.logAvailable; the commenting screen's section click reads this
     * flag to choose between the log list and home.
     */
    private View.OnLongClickListener longHomeButtonClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (LogUtil.logAvailable) {
                LogUtil.logAvailable = false;
            } else {
                LogUtil.logAvailable = true;
            }
            return true;    
        }
    };
}
