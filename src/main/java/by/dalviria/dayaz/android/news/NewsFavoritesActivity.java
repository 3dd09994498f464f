/*
 * Lists the news items marked as favorite, lets the user open one or remove it from favorites, and
 * reports a page view for the screen. Rows come from a managed content-provider query and are
 * bound by a cursor adapter whose ViewHolder carries each row's server id to the click handlers. A
 * tap opens the details screen, and a long press offers view or delete. Delete asks for
 * confirmation, clears the favorite flag through the DAO, then requeries the cursor so the row
 * drops out of the list. The details screen receives the ids of every listed row so it can scroll
 * between them.
 */
package by.dalviria.dayaz.android.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.ClickListener;
import by.dalviria.dayaz.android.orm.ContentProviderContract;
import by.dalviria.dayaz.android.orm.DatabaseHelper;
import by.dalviria.dayaz.android.orm.dao.NewsDataDao;
import by.dalviria.dayaz.android.orm.entities.NewsData;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;

public class NewsFavoritesActivity extends OrmLiteBaseActivity<DatabaseHelper>{

    public static final String TAG = NewsFavoritesActivity.class.getSimpleName();

    private ListView listView;

    NewsDataDao newsDataDao;

    private boolean isVideoNews;

    private GoogleAnalyticsTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.activity_favorites_news);

	// getExtras() needs the intent to carry an extras bundle; within it, a missing key means
	// regular news rather than video news.
	this.isVideoNews = getIntent().getExtras().getBoolean("newsNewsResource", false);
	
	this.listView = (ListView) findViewById(R.id.list_favorites_news);
	((TextView) findViewById(R.id.CT_title)).setText(R.string.news_favorites_label);
	View homeButton = findViewById(R.id.section);
	ClickListener clickListener = new ClickListener(this);
	homeButton.setOnTouchListener(clickListener.getOnTouchListener());
	imageLoader = ImageLoader.getInstance(this);
	listView.setOnItemLongClickListener(onNewsLongClickListener);
	listView.setOnItemClickListener(onNewsClickListener);
	// The cursor is read by column position, so NewsQuery's indices must match the order of
	// NewsQuery.PROJECTION.
	Cursor cursor = managedQuery(ContentProviderContract.News.NEWS_FAVORITES_URI, NewsQuery.PROJECTION, null, null, null);
	listView.setAdapter(new NewsFavoritesAdapter(this, cursor));

	// Only the delete confirmation uses the DAO; if it cannot be obtained, the error is logged and
	// setup continues.
	DatabaseHelper helper = getHelper();
	try {
	    newsDataDao = helper.getNewsDataDao();
	} catch (SQLException e) {
	    Log.e(TAG, e.getMessage(), e);
	}

	tracker = GoogleAnalyticsTracker.getInstance();
	tracker.start(Config.getProperty("google.analytics.ua"), this);
	// The video flag selects the analytics path, so both kinds of favorites share this screen but
	// are reported apart.
	if(!isVideoNews){
	    tracker.trackPageView("/News/Favorites");
	}
	else{
	    tracker.trackPageView("/VideoNews/Favorites");
	}
    }

    @Override
    protected void onDestroy() {
	// Queued page views are dispatched before the tracker is stopped so they are not left unsent.
	tracker.dispatch();
	tracker.stop();
	super.onDestroy();
    }

    @Override
    protected void onPause() {
	// Pending page views are also dispatched on each pause, not only when the activity is
	// destroyed.
	tracker.dispatch();
	super.onPause();
    }

    /**
     * Item positions in chooseEvent become the `which` values below: 0 opens the news and 1 asks
     * to delete it. Returning true consumes the long press.
     */
    private OnItemLongClickListener onNewsLongClickListener = new OnItemLongClickListener() {

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
	    AlertDialog.Builder alertbox = new AlertDialog.Builder(NewsFavoritesActivity.this);
	    alertbox.setTitle(R.string.action_msg);
	    Resources res = getResources();
	    String[] chooseEvent = { res.getString(R.string.action_view), res.getString(R.string.action_delete) };
	    alertbox.setItems(chooseEvent, new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    // Any other index does nothing.
		    switch (which) {
		    case 0:
			showNewsDetails(view);
			break;
		    case 1:
			showWarningDialog(view);
			break;
		    default:
			;
		    }
		}
	    });

	    
	    AlertDialog alertDialog = alertbox.create();
	    alertDialog.show();
	    return true;
	}
    };

    private OnItemClickListener onNewsClickListener = new OnItemClickListener() {

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
	    showNewsDetails(view);
	}
    };
    
    private void showWarningDialog(final View view){
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(R.string.alertDialog_title_delete);
	builder.setMessage(R.string.alertDialog_message);
	builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
	    
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		// The holder was attached in newView, and bindView filled in its newsServerId for the row
		// that was pressed.
		NewsFavoritesAdapter.ViewHolder holder = (NewsFavoritesAdapter.ViewHolder) view.getTag();
		try {
		    NewsData newsData = newsDataDao.getByNewsId(holder.newsServerId);
		    newsData.setFavorite(false);
		    newsDataDao.update(newsData);
		} catch (SQLException e) {
		    Log.e(TAG, e.getMessage(), e);
		}
		CursorAdapter adapter = (CursorAdapter) listView.getAdapter();
		Cursor cursor = adapter.getCursor();
		// Requerying reruns the favorites query, so the unmarked item disappears without
		// rebuilding the adapter.
		cursor.requery();
	    }
	});
	builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
	    
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		return;
	    }
	});
	AlertDialog alertDialog = builder.create();
	alertDialog.show();
    }
    
    private void showNewsDetails(View view) {
	// getItem(i) moves the adapter's cursor to row i, so the array holds every favorite's news_id
	// in list order. For example, three favorites give three ids, and the details screen can page
	// through them.
	String[] newsIds = new String[listView.getAdapter().getCount()];
	for (int i = 0; i < newsIds.length; i++) {
	    Cursor c = (Cursor) listView.getAdapter().getItem(i);
	    newsIds[i] = c.getString(NewsQuery.NEWS_ID);
	}
	// The pressed row's holder supplies the starting news id and category passed along with the
	// full id list.
	NewsFavoritesAdapter.ViewHolder holder = (NewsFavoritesAdapter.ViewHolder) view.getTag();

	ActivityStarter.startNewsDetailsActivityWithScrolling(this, holder.newsServerId, holder.categoryId, isVideoNews, newsIds,
	        getString(R.string.news_favorites_label));
    }

    /**
     * Set in onCreate before the adapter is attached, so it is ready when rows are bound.
     */
    ImageLoader imageLoader;

    class NewsFavoritesAdapter extends CursorAdapter {

	NewsFavoritesAdapter(Context context, Cursor c) {
	    super(context, c);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    // Child views are looked up once per inflated row and cached in the tag, so rebinding a
	    // recycled row skips findViewById.
	    View view = getLayoutInflater().inflate(R.layout.list_item_news, parent, false);

	    ViewHolder holder = new ViewHolder();
	    holder.title = (TextView) view.findViewById(R.id.news_title);
	    holder.image = (ImageView) view.findViewById(R.id.news_image);
	    holder.description = (TextView) view.findViewById(R.id.news_description);
	    view.setTag(holder);

	    return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    // Columns are read by the NewsQuery indices, for example NEWS_ID = 1 reads "news_id".
	    final String newsServerId = cursor.getString(NewsQuery.NEWS_ID);
	    String title = cursor.getString(NewsQuery.NEWS_TITLE);
	    String description = cursor.getString(NewsQuery.NEWS_SUMMARY);
	    String imageUrl = cursor.getString(NewsQuery.NEWS_FRONT_IMAGE_URL);
	    ViewHolder holder = (ViewHolder) view.getTag();
	    holder.newsServerId = newsServerId;
	    // The image is shown only for a non-empty URL. Otherwise the tag is cleared and the view
	    // hidden, so a recycled row keeps no earlier row's URL.
	    if(imageUrl != null && imageUrl.length() > 0){
		holder.image.setVisibility(View.VISIBLE);
		holder.image.setTag(imageUrl);
		imageLoader.displayImage(imageUrl, holder.image);
            } else{
                holder.image.setTag(null);
                holder.image.setVisibility(View.GONE);
            }
            holder.title.setText(title);
            // Blank summaries are treated as missing and hide the description view
            if (description != null) {
                description = description.trim();
                if ("".equals(description)) {
                    description = null;
                }
            }
            holder.description.setText(description);
            holder.description.setVisibility(description != null ? View.VISIBLE : View.GONE);

	}

	/**
	 * Cached child views of one row, plus the ids the click handlers read back from the row's tag.
	 */
	class ViewHolder {
	    public String newsServerId;

	    public String categoryId;

	    public TextView title;

	    public ImageView image;

	    public TextView description;
	}
    }

    /**
     * Each index is the position of its column in PROJECTION. Reordering the array without
     * updating these constants would make bindView read the wrong columns.
     */
    private interface NewsQuery {
	String[] PROJECTION = { "_id", "news_id", "news_title", "news_summary", "news_image_url" };

	int _ID = 0;

	int NEWS_ID = 1;

	int NEWS_TITLE = 2;

	int NEWS_SUMMARY = 3;

	int NEWS_FRONT_IMAGE_URL = 4;
    }
}
