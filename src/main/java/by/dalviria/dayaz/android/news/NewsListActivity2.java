/*
 * Shows news as one pager page per category, with a horizontal strip of category tabs above the
 * pages. Visible categories are read from the database. Each page gets its cursor from
 * PrepareCursorTask, which may sync the category first and then queries the content provider.
 * NewsAdapter2 then pages in further portions as the list is scrolled. Cursors, syncing flags and
 * pending update IDs live in a State object that is handed to the next instance on a configuration
 * change. Sync status from the category service and refresh tasks comes back through a
 * DetachableResultReceiver into onReceiveResult, which updates the refresh button and drops stale
 * cursors.
 */
package by.dalviria.dayaz.android.news;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.adapter.BaseEndlessAdapter;
import by.dalviria.dayaz.android.common.adapter.EndlessAdapter;
import by.dalviria.dayaz.android.common.adapter.SimpleLoadingAdapter;
import by.dalviria.dayaz.android.common.concurrent.ConcurrentTaskPolicy;
import by.dalviria.dayaz.android.common.concurrent.ConcurrentTaskPolicyImpl;
import by.dalviria.dayaz.android.common.domain.LocationAware;
import by.dalviria.dayaz.android.common.domain.SortedEntity;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.pager.Pager;
import by.dalviria.dayaz.android.common.sort.ComparatorFactory;
import by.dalviria.dayaz.android.common.sort.RegionCoordinatesMapping;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.ClickListener;
import by.dalviria.dayaz.android.common.util.DateUtil;
import by.dalviria.dayaz.android.common.util.DetachableResultReceiver;
import by.dalviria.dayaz.android.common.util.IconContextMenu;
import by.dalviria.dayaz.android.common.util.LocationProcessor;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.common.util.UIUtils;
import by.dalviria.dayaz.android.news.menu.CustomizeCategoriesActivity;
import by.dalviria.dayaz.android.news.service.RefreshCategoryTask;
import by.dalviria.dayaz.android.news.service.SyncCategoriesService;
import by.dalviria.dayaz.android.news.service.SyncException;
import by.dalviria.dayaz.android.news.service.SyncWorker2;
import by.dalviria.dayaz.android.orm.ContentProviderContract;
import by.dalviria.dayaz.android.orm.DatabaseHelper;
import by.dalviria.dayaz.android.orm.dao.CategoryDao;
import by.dalviria.dayaz.android.orm.dao.NewsDataDao;
import by.dalviria.dayaz.android.orm.dao.NewsMetaDao;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsData;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;
import by.dalviria.dayaz.android.remote.RemoteFacade;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The activity is the receiver registered on State.mReceiver, which is handed to
 * SyncCategoriesService and RefreshCategoryTask, so their status codes end up in onReceiveResult.
 */
public class NewsListActivity2 extends OrmLiteBaseActivity<DatabaseHelper> implements DetachableResultReceiver.Receiver {

    private static final String TAG = NewsListActivity2.class.getSimpleName();

    /**
     * Request code for CustomizeCategoriesActivity. Any result for it, whatever its resultCode,
     * rebuilds the tabs and pages from the database.
     */
    public static final int ACTIVITY_CUSTOMIZE_CATEGORIES = 10;

    /**
     * Dialog IDs for the long-press menu. FAVORITE ids are used when the news is already a
     * favorite, so the menu offers removal. COMMENTING ids add a comments item.
     */
    public static final int DIALOG_CONTEXT_MENU_FAVORITE_COMMENTING = 1;
    public static final int DIALOG_CONTEXT_MENU_FAVORITE_NON_COMMENTING = 2;
    public static final int DIALOG_CONTEXT_MENU_UNFAVORITE_COMMENTING = 3;
    public static final int DIALOG_CONTEXT_MENU_UNFAVORITE_NON_COMMENTING = 4;
    
    /**
     * Item IDs given to IconContextMenu entries and dispatched in the click listener built in
     * onCreateDialog.
     */
    public static final int NEWS_CONTEXT_ACTION_COMMENTS = 1;
    public static final int NEWS_CONTEXT_ACTION_SHARE = 2;
    public static final int NEWS_CONTEXT_ACTION_FAVORITE = 3;
    
    /**
     * Prepended to a favorite's title (and, in the compact layout, to its time prefix) while the
     * star image is made visible for the same row.
     */
    private static final String FAVOURITE_NEWS_TITLE_INDENT = "     ";

    /**
     * Read from the "newsNewsResource" extra. It selects the video category lists, the title, the
     * analytics paths, and the flag forwarded to search, customize, favorites and details screens.
     */
    private boolean isVideoNews;

    /**
     * Survives configuration changes through onRetainNonConfigurationInstance, so cursors and sync
     * flags carry over to the recreated activity.
     */
    State state;

    private GoogleAnalyticsTracker tracker;

    /**
     * Holds one TextView per visible category in pager order, each tagged with its Category.
     * getCurrentCategory relies on tab index matching page index.
     */
    ViewGroup sections;
    HorizontalScrollView sectionsScroller;

    private Pager newsPager;
    
    private ViewGroup refreshButton;
    /**
     * The sorting progress dialog shown by showLoadingDialog. It is kept so it can be reused while
     * showing and dismissed later.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The analytics page path depends on the same extra that later sets isVideoNews.
        tracker = GoogleAnalyticsTracker.getInstance();
	    tracker.start(Config.getProperty("google.analytics.ua"), NewsListActivity2.this);
	    if (!getIntent().getBooleanExtra("newsNewsResource", false)) {
	    	tracker.trackPageView("/News");
	    } else {
	    	tracker.trackPageView("/VideoNews");
	    }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_news_list);
        int labelResId;
        // The title resource depends on which build configuration Config reports.
        if (Config.isTUTBY()) {
            labelResId = R.string.news_label;
        } else if (Config.isNURKZ()) {
            labelResId = R.string.news_label_kz;
        } else {
            labelResId = R.string.news_label_az;
        }
        setTitle(labelResId);
            
        // locationListener receives the fix for a GPS sort. Updates start only when the user picks
        // the GPS item in showLocationDialog.
        locationProcessor = new LocationProcessor(this, (LocationManager) getSystemService(LOCATION_SERVICE), 
                locationListener, 0L, 0.0f);
        
        // One remote facade is shared by the sync worker, which fills the database, and by
        // CategoriesUpdater, which only asks which categories have updates.
        final RemoteFacade remoteFacade = new JsonRemoteFacade(new JSONRemoteClient(NetworkUtil.createHttpClient(this)));
        this.syncWorker2 = new SyncWorker2(getHelper(), remoteFacade);
        this.categoriesUpdater = new CategoriesUpdater(remoteFacade);
        this.imageLoader = ImageLoader.getInstance(this);
        
        final DatabaseHelper databaseHelper = getHelper();
        // The DAOs must be ready before updateCategories and runCheckForUpdatesTask run below. A
        // failure here is only logged.
        try {
            categoryDao = databaseHelper.getCategoryDao();
            newsMetaDao = databaseHelper.getNewsMetaDao();
            newsDataDao = databaseHelper.getNewsDataDao();
        } catch (java.sql.SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        Intent originalIntent = getIntent();
        isVideoNews = originalIntent.getBooleanExtra("newsNewsResource", false);
        
        if (isVideoNews) {
       		this.setTitle(Config.isTUTBY() ? R.string.news_video_label : R.string.news_video_label_kz);
        }

        this.sections = (ViewGroup)findViewById(R.id.AcNewsList_Sections);
        this.sectionsScroller = (HorizontalScrollView)findViewById(R.id.AcNewsList_TabBarScroller);
        this.newsPager = (Pager) findViewById(R.id.news_pager);
        
        this.refreshButton = (ViewGroup) findViewById(R.id.btn_refresh);
        refreshButton.setOnLongClickListener(new RefreshLongClickListener());
        
        // The home button gets a touch listener only in the TUTBY configuration.
        View homeButton = findViewById(R.id.section);
        if(Config.isTUTBY()) {
        	ClickListener homeClickListener = new ClickListener(this);
    		homeButton.setOnTouchListener(homeClickListener.getOnTouchListener());
        }

        // A non-null value is the State returned by the previous instance's
        // onRetainNonConfigurationInstance. Only a fresh launch creates a new State and starts a
        // full category sync, so a rotation does not resync.
        state = (State) getLastNonConfigurationInstance();
        if (state == null) {
            state = new State();
            startSyncCategoriesList();
        }

        // Reattaches the receiver that the previous instance cleared, so results from a
        // still-running sync reach this instance.
        state.mReceiver.setReceiver(this);

        // Tabs and pages are built from the database first. The refresh button's look is then
        // derived from the selected category.
        updateCategories();
        updateRefreshStatus();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onStop deactivated the cursors and marked them released. Relaying out the pages lets
        // CategoryAdapter.getView requery them and restore their rows.
        newsPager.relayoutPages();
        newsPager.restoreSelectedViewPosition();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. runCheckForUpdatesTask skips the call if a check is already in
        // flight.
        runCheckForUpdatesTask();
    }

    @Override
    protected void onPause() {
        // The sort dialog is closed when leaving the screen. ApplySortingTask still calls
        // showLoadingDialog(false) when it completes.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Sends the queued analytics hits.
        tracker.dispatch();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // deactivate all cursors
        for (CursorHolder cursorHolder : state.managedCursors.values()) {
            if (!cursorHolder.released) {
                cursorHolder.count = cursorHolder.cursor.getCount();
                cursorHolder.cursor.deactivate();
                cursorHolder.released = true;
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        tracker.stop();
        // A GPS sort still waiting for its fix ends with the screen.
        locationProcessor.stopProvider();
        // On a configuration change the activity is not finishing, and the same cursors move to
        // the next instance inside State, so they are closed only on a real finish.
        if (isFinishing()) {
            // close all cursors
            for (CursorHolder cursorHolder : state.managedCursors.values()) {
                cursorHolder.cursor.close();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the customize-categories request is handled here.
        switch (requestCode) {
            case ACTIVITY_CUSTOMIZE_CATEGORIES:
                updateCategories();
                break;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detach from old activity
        state.mReceiver.clearReceiver();

        return state;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_news, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each case returns true when it consumes the item, and unmatched ids fall through to
        // false.
        switch (item.getItemId()) {
            case R.id.About:
                ActivityStarter.startAboutActivity(this);
                return true;
                
            case R.id.menu_search:
            	ActivityStarter.startSearchActivity(this, isVideoNews);
            	return false;
            case R.id.menu_categories: {
                Bundle bundle = new Bundle();
                bundle.putBoolean("newsNewsResource", isVideoNews);
                Intent intent = new Intent(this, CustomizeCategoriesActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, ACTIVITY_CUSTOMIZE_CATEGORIES);
                return true;
            }
            case R.id.menu_favorites: {
                Bundle bundle = new Bundle();
                bundle.putBoolean("newsNewsResource", isVideoNews);
                Intent intent = new Intent(this, NewsFavoritesActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                return true;
            }
            case R.id.menu_sort_by_date: {
                // Sorting applies only to the category on the current page. With no current
                // category the task returns false and an error message is shown.
                new ApplySortingTask(getCurrentCategory()).execute(ComparatorFactory.getByDateComparator());
                return true;
            }
            case R.id.menu_sort_by_location: {
                // Location sorting first asks for GPS or a fixed region in a dialog.
                showLocationDialog();
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {

        // Activity.showDialog creates a dialog once per id and reuses it. The click listener
        // therefore reads state.currentNewsMeta at click time, so a cached menu acts on the last
        // long-pressed news.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CONTEXT_MENU_FAVORITE_COMMENTING:
            case DIALOG_CONTEXT_MENU_FAVORITE_NON_COMMENTING:
            case DIALOG_CONTEXT_MENU_UNFAVORITE_COMMENTING:
            case DIALOG_CONTEXT_MENU_UNFAVORITE_NON_COMMENTING: {
                Resources res = getResources();
                IconContextMenu menu = new IconContextMenu(this, id);
                // The comments entry is added only for the two COMMENTING ids.
                if (id == DIALOG_CONTEXT_MENU_FAVORITE_COMMENTING
                        || id == DIALOG_CONTEXT_MENU_UNFAVORITE_COMMENTING) {
                    menu.addItem(res, R.string.menu_comments, R.drawable.ic_menu_start_conversation,
                            NEWS_CONTEXT_ACTION_COMMENTS);
                }
                menu.addItem(res, R.string.menu_share, R.drawable.ic_menu_share, NEWS_CONTEXT_ACTION_SHARE);
                // FAVORITE ids mean the news is already a favorite, so that menu labels the third
                // item as removal.
                int labelId = id == DIALOG_CONTEXT_MENU_FAVORITE_COMMENTING
                        || id == DIALOG_CONTEXT_MENU_FAVORITE_NON_COMMENTING ? R.string.menu_remove_favorite
                        : R.string.menu_add_favorite;
                menu.addItem(res, labelId, R.drawable.ic_menu_star, NEWS_CONTEXT_ACTION_FAVORITE);

                menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                    @Override
                    public void onClick(int menuId) {
                        switch (menuId) {
                            case NEWS_CONTEXT_ACTION_COMMENTS:
                                ActivityStarter.startNewsCommentsActivity(NewsListActivity2.this,
                                        state.currentNewsMeta.getNewsId(),
                                        state.currentNewsMeta.getCategory().getCategoryId());
                                break;
                            case NEWS_CONTEXT_ACTION_FAVORITE:
                                // The favorite flag is flipped and persisted, and the toast text
                                // follows the new value. All active cursors are then requeried so
                                // stars and title indents redraw.
                                final NewsMeta newsMeta = state.currentNewsMeta;
                                final NewsData newsData = newsMeta.getNewsData();
                                newsData.setFavorite(!newsData.isFavorite());
                                try {
                                    newsDataDao.update(newsData);
                                } catch (SQLException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                                Toast toast = Toast.makeText(getApplicationContext(), newsData.isFavorite() ? R.string.alert_msg_added_to_favorites
                                        : R.string.alert_msg_removed_from_favorites, Toast.LENGTH_SHORT);
                                toast.show();
                                requeryManagedCursors();
                                break;
                            case NEWS_CONTEXT_ACTION_SHARE:
                                // Shares the news short URL as plain text through the system
                                // chooser.
                                Intent msg = new Intent(Intent.ACTION_SEND);
                                msg.setType("text/plain");
                                msg.putExtra(Intent.EXTRA_SUBJECT, "");
                                msg.putExtra(Intent.EXTRA_TEXT, state.currentNewsMeta.getNewsData().getShortUrl());
                                startActivity(Intent.createChooser(msg, getResources().getString(R.string.title_select_client)));
                                break;
                        }
                    }
                });
                dialog = menu.createMenu(getString(R.string.action_msg));
            }
        }
        return dialog;
    }
    
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case Constants.STATUS_CATEGORIES_SYNCING_RUNNING: {
                // While the category list syncs, getCurrentRefreshState reports SYNCING_CATEGORIES
                // and the refresh button shows a spinner and becomes unclickable.
                state.syncingCategoriesList = true;
                updateRefreshStatus();
                break;
            }
            case Constants.STATUS_CATEGORIES_SYNCING_ERROR: {
                // Error happened down in SyncService, show an alert.
                state.syncingCategoriesList = false;
                updateRefreshStatus();
                
                // Skips the alert if the activity is already finishing.
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.tv_error_title)
                           .setMessage(R.string.tv_error_load_chanels)
                           .setCancelable(false)
                           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                           });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            }
            case Constants.STATUS_CATEGORIES_SYNCING_FINISHED: {
                // Update categories list.
                state.syncingCategoriesList = false;
                // The synced list may add, drop or reorder categories, so tabs and pages are
                // rebuilt before asking which categories have updates.
                updateCategories();
                updateRefreshStatus();
                runCheckForUpdatesTask();
                break;
            }
            case Constants.STATUS_REFRESH_CATEGORY_STARTED: {
                // Sent when a single-category refresh starts. The id goes into categoriesSyncing,
                // so the button shows UPDATING_NEWS for that page.
                String categoryId = resultData.getString("categoryId");
                state.categoriesSyncing.add(categoryId);
                updateRefreshStatus();
                break;
            }
            case Constants.STATUS_REFRESH_CATEGORY_FINISHED: {
                String categoryId = resultData.getString("categoryId");
                boolean upToDate = resultData.getBoolean("upToDate");
                boolean success = resultData.getBoolean("success");
                // The category is no longer syncing and no longer pending an update, whatever the
                // outcome.
                state.categoriesSyncing.remove(categoryId);
                state.categoryIDsForUpdate.remove(categoryId);
                
                if (!upToDate) {
                    // When new content arrived, the category's cursor is closed and dropped. The
                    // next getView for its page then finds no holder and queries again through
                    // PrepareCursorTask. notifyDataSetInvalidated also reloads the Category rows,
                    // so the new update times are seen.
                    CursorHolder cursorHolder = state.managedCursors.remove(categoryId);
                    if (cursorHolder != null && cursorHolder.cursor != null) {
                        cursorHolder.cursor.close();
                    }
                    newsPager.getAdapter().notifyDataSetInvalidated();
                    newsPager.relayoutPages();
                }
                
                if (!success) {
                    Toast.makeText(this, R.string.error_refresh_news_category, Toast.LENGTH_SHORT).show();
                }
                
                updateRefreshStatus();
                break;
            }
        }
    }

    /**
     * Takes a View as a click handler and refreshes only the category on the current page. Nothing
     * happens if there is none.
     */
    public void onRefreshClick(View view) {
        Category category = getCurrentCategory();
        if (category != null) {
            new RefreshCategoryTask(state.mReceiver, syncWorker2, category).execute();
        }
    }
    
    /**
     * The service reports RUNNING, ERROR and FINISHED through the receiver passed in the extra.
     * The video flag selects which list it syncs.
     */
    public void startSyncCategoriesList() {
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, SyncCategoriesService.class);
        intent.putExtra("by.dalviria.dayaz.android.extra.STATUS_RECEIVER", state.mReceiver);
        intent.putExtra("by.dalviria.dayaz.android.extra.VIDEO_NEWS", isVideoNews);
        startService(intent);
    }
    
    /**
     * Passing true reuses a dialog that is already showing. Cancelling it stops the location
     * provider, which ends a pending GPS sort. Passing false expects a dialog created by an
     * earlier call.
     */
    void showLoadingDialog(boolean show) {
        if (show) {
            if ((progressDialog == null) || (!progressDialog.isShowing())) {
                progressDialog = ProgressDialog.show(this,
                                                     "",
                                                     getString(R.string.dialog_sorting_in_progress),
                                                     true,
                                                     true,
                                                     new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        locationProcessor.stopProvider();
                    }
                });
            }
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Guarded by mCheckingForUpdates so two checks do not overlap. The check covers the visible
     * categories of the current mode.
     */
    private void runCheckForUpdatesTask() {
        if (!state.mCheckingForUpdates) {
            try {
            	List<Category> activeCategories;
            	if (!isVideoNews) {
            		activeCategories = categoryDao.getVisible(true);
            	} else {
            		activeCategories = categoryDao.getVisibleVideo(true);
            	}
                new CheckForUpdatesTask().execute(activeCategories);
            } catch (SQLException e) {
                Log.e(TAG, "error when trying to start check for updates", e);
            }
        }
    }
    
    /**
     * The pager page index is used as an index into the tab strip. When it falls outside the tabs,
     * for example with no categories, the result is null.
     */
    private Category getCurrentCategory() {
        int selectedPage = newsPager.getCurrentPage();
        
        if (selectedPage < 0 || selectedPage >= sections.getChildCount()) {
            return null;
        }
        
        View section = sections.getChildAt(selectedPage);
        return section == null ? null : (Category) section.getTag();
    }

    /**
     * The tag carries the Category that getCurrentCategory and the tab click listener read back.
     */
    private View createCategoryView(Category category) {
        TextView categoryView = (TextView) getLayoutInflater().inflate(
                R.layout.list_item_category, null);
        categoryView.setTag(category);
        categoryView.setText(category.getName());
        return categoryView;
    }

    /**
     * Maps the refresh state to the button's visibility, spinner, icon, text and clickability.
     * When there is no current category the state is null and the button keeps its previous look.
     */
    private void updateRefreshStatus() {
        final View progressBar = refreshButton.findViewById(R.id.loading_refresh_category);
        final View image = refreshButton.findViewById(R.id.image_refresh_category);
        final TextView refreshButtonText = (TextView) refreshButton.findViewById(R.id.btn_text_refresh);
        
        int refreshButtonVisibility = View.VISIBLE;
        int progressBarVisibility = View.GONE;
        int imageVisibility = View.VISIBLE;
        String refreshButtonTextDate = "";
        boolean clickable = true;

        RefreshState currentRefreshState = getCurrentRefreshState();
        if (currentRefreshState != null) {
            switch (currentRefreshState) {
                case SYNCING_CATEGORIES:
                    progressBarVisibility = View.VISIBLE;
                    imageVisibility = View.GONE;
                    refreshButtonTextDate = getString(R.string.news_sync);
                    clickable = false;
                    break;
                case UPDATING_NEWS:
                    progressBarVisibility = View.VISIBLE;
                    imageVisibility = View.GONE;
                    refreshButtonTextDate = getString(R.string.news_refreshing);
                    clickable = false;
                    break;
                case CATEGORY_EMPTY:
                    refreshButtonTextDate = getString(R.string.news_force_refresh);
                    break;
                case UPDATES_AVAILABLE:
                    refreshButtonTextDate = getString(R.string.news_update_available);
                    break;
                case HIDDEN:
                    refreshButtonVisibility = View.GONE;
                    break;
            }
            refreshButton.setVisibility(refreshButtonVisibility);
            refreshButton.setClickable(clickable);
            refreshButtonText.setText(refreshButtonTextDate);
            progressBar.setVisibility(progressBarVisibility);
            image.setVisibility(imageVisibility);
        }
    }

    /**
     * Precedence is list sync, then a sync of this category, then never updated locally, then
     * updates available, and otherwise hidden. For example, a category with no local update date
     * whose id is also in categoryIDsForUpdate yields CATEGORY_EMPTY, because that check returns
     * first.
     */
    private RefreshState getCurrentRefreshState() {
        RefreshState currentRefreshState;
        if (state.syncingCategoriesList) {
            currentRefreshState = RefreshState.SYNCING_CATEGORIES;
        } else {
            Category currentCategory = getCurrentCategory();
            if (currentCategory == null) {
                currentRefreshState = null;
            } else {
                boolean isRefreshing = currentCategory != null
                        && state.isCategorySyncing(currentCategory.getCategoryId());
                if (isRefreshing) {
                    currentRefreshState = RefreshState.UPDATING_NEWS;
                } else {
                    if (currentCategory != null) {
                        Date date = currentCategory.getUpdatedLocal();
                        if (date == null) {
                            currentRefreshState = RefreshState.CATEGORY_EMPTY;
                            return currentRefreshState;
                        }
                    }
                    if (state.categoryIDsForUpdate.contains(currentCategory.getCategoryId())) {
                        currentRefreshState = RefreshState.UPDATES_AVAILABLE;
                    } else {
                        currentRefreshState = RefreshState.HIDDEN;
                    }
                }
            }
        }
        return currentRefreshState;
    }

    /**
     * Rebuilds the tabs and installs a new CategoryAdapter. Its firstTime flag is therefore fresh,
     * and the page shown first may sync if it was never loaded. The current category is read
     * before the tabs are cleared, so the selection is kept by category id. It falls back to page
     * 0 when that category is gone.
     */
    private void updateCategories() {
        List<Category> allCategories = null;
        try {
        	if (isVideoNews) {
        		allCategories = categoryDao.getVisibleVideo(true);
        	} else {
        		allCategories = categoryDao.getVisible(true);
        	}
        } catch (java.sql.SQLException e) {
            Log.e(TAG, e.getMessage(), e);
            return;
        }
        // The page view is tracked for the category selected before the rebuild.
        Category currentCategory = getCurrentCategory();
        if (currentCategory != null) {
        	if (!isVideoNews) {
        		tracker.trackPageView("/News/" + currentCategory.getName());
        	} else {
        		tracker.trackPageView("/VideoNews/" + currentCategory.getName());
        	}
        }
        
        int currentPosition = 0;
        /*
         * Clear out old views.
         */
        sections.removeAllViews();
        int position = 0;
        for (Category category: allCategories) {
            if (currentCategory != null && category.getCategoryId().equals(currentCategory.getCategoryId())) {
                currentPosition = position;
            }
            View sectionView = createCategoryView(category);
            sections.addView(sectionView);
            sectionView.setOnClickListener(onCategoryClickListener);
            position++;
        }
        
        BaseAdapter pagerAdapter = new CategoryAdapter(
                allCategories);
        newsPager.setAdapter(pagerAdapter);
        newsPager.setSelection(currentPosition);
        newsPager.setOnItemSelectedListener(new OnCategorySelectedListener());
    }
    
    /**
     * Wraps the cursor adapter in an endless adapter whose fetching is off while the list or this
     * category is syncing, so pages are not fetched during a sync. The empty-state message shows
     * when the category has no server update time, a zero one, or no cursor.
     */
    private void setNewsCursor(AdapterView newsAdapterView, View messageView, Category category, Cursor cursor) {
        BaseEndlessAdapter adapter = new BaseEndlessAdapter(new NewsAdapter2(this, cursor, category));
        adapter.setFetchEnabled(
                !(state.syncingCategoriesList || state.isCategorySyncing(category.getCategoryId())));
        newsAdapterView.setAdapter(adapter);
        if (category.getUpdated() == null || category.getUpdated().getTime() == 0 || cursor == null) {
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns an empty string with no current category, and the force-refresh text when the
     * category was never updated locally. Otherwise it returns the refresh text with a time-ago
     * phrase.
     */
    private String getRefreshDateText() {

        Category currentCategory = getCurrentCategory();
        
        if (currentCategory == null) {
            return "";
        }

        Date lastUpdateDate = currentCategory.getUpdatedLocal();
        if (lastUpdateDate == null) {
            return getString(R.string.news_force_refresh);
        }

        return getString(R.string.news_refresh,
                DateUtil.getTimeAgoForCategory(lastUpdateDate));
    }
    
    /**
     * Item 0 is GPS and the remaining items are regions. The list position itself is passed to
     * RegionCoordinatesMapping, so its region keys follow this item order.
     */
    private void showLocationDialog() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle(R.string.action_msg);
        Resources res = getResources();
        CharSequence[] items = {
            res.getString(R.string.gps), res.getString(R.string.brest), res.getString(R.string.vitebsk),
            res.getString(R.string.gomel), res.getString(R.string.grodno), res.getString(R.string.minsk),
            res.getString(R.string.mogilev)};
        alertbox.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int position) {
                Comparator locationComparator = null; 
                switch (position) {
                    // For GPS only the provider starts and the dialog appears. The sort itself
                    // runs in locationListener once a fix arrives.
                    case 0:
                        locationProcessor.initializeProvider();
                        showLoadingDialog(true);
                        break;
                    default:
                        LocationAware coordinates = RegionCoordinatesMapping.getInstance().getCoordinatesByRegion(position);
                        // The chosen region's coordinates become the reference point for the
                        // distance comparator.
                        currentLatitude = coordinates.getLatitude();
                        currentLongitude = coordinates.getLongitude();
                        locationComparator = ComparatorFactory.getByLocationComparator(currentLatitude, currentLongitude);
                        new ApplySortingTask(getCurrentCategory()).execute(locationComparator);
                }
            }
        });
        AlertDialog alertDialog = alertbox.create();
        alertDialog.show();
    }

    /**
     * Released cursors are skipped. They are requeried when their page is next drawn by
     * CategoryAdapter.getView.
     */
    private void requeryManagedCursors() {
        for (CursorHolder cursorHolder : state.managedCursors.values()) {
            if (!cursorHolder.released) {
                cursorHolder.cursor.requery();
                cursorHolder.count = cursorHolder.cursor.getCount();
            }
        }
    }

    /**
     * Returns the visible categories whose ids are pending an update, in DAO order, and an empty
     * list when none are pending. It returns null on a database error, which makes the long-press
     * do nothing. An empty list still runs the refresh task, which finishes at once.
     */
    private List<Category> getCategoriesForUpdate() {
        List<Category> result = new ArrayList<Category>();
        try {
        	List<Category> activeCategories;
        	if (!isVideoNews) {
        		activeCategories = categoryDao.getVisible(true);
        	} else {
        		activeCategories = categoryDao.getVisibleVideo(true);
        	}
            if (!state.categoryIDsForUpdate.isEmpty()) {
                for (Category activeCategory : activeCategories) {
                    if (state.categoryIDsForUpdate.contains(activeCategory.getCategoryId())) {
                        result.add(activeCategory);
                    }
                }
            }
        } catch (SQLException e) {
            result = null;
            Log.e(TAG, "error refreshing categories");
        }
        return result;
    }

    /**
     * Reference point of the last location sort, set from a region or a GPS fix.
     */
    LocationProcessor locationProcessor;
    float currentLatitude;
    float currentLongitude;
    
    ImageLoader imageLoader;

    /**
     * Set in onCreate. They stay null if the helper fails to supply them.
     */
    CategoryDao categoryDao;
    NewsMetaDao newsMetaDao;
    NewsDataDao newsDataDao;
    SyncWorker2 syncWorker2;
    CategoriesUpdater categoriesUpdater;

    /**
     * Everything that must outlive one activity instance. managedCursors is keyed by category id
     * and is a synchronized map because the background tasks read and write it.
     */
    private static final class State {
        public final Map<String, CursorHolder> managedCursors = Collections.synchronizedMap(new HashMap<String, CursorHolder>());
        public final Set<String> categoriesSyncing = new HashSet<String>();
        /**
         * Set on long-press and read by the context menu actions.
         */
        NewsMeta currentNewsMeta;
        
        public boolean syncingCategoriesList = false;
        public final DetachableResultReceiver mReceiver;
        public boolean mLoading = false;
        /**
         * True from the start of CheckForUpdatesTask until its result is applied.
         */
        public boolean mCheckingForUpdates = false;

        /**
         * One monitor object per category id. PrepareCursorTask synchronizes on it, so the syncs
         * and queries for one category run one at a time.
         */
        final Map<String, Object> categoryLocks = Collections.synchronizedMap(new HashMap<String, Object>());
        final ConcurrentTaskPolicy<String> prepareCursorTaskPolicy = new ConcurrentTaskPolicyImpl<String>();
        /**
         * Category ids reported by CategoriesUpdater as having newer content. They drive
         * UPDATES_AVAILABLE and the long-press refresh.
         */
        final List<String> categoryIDsForUpdate = new ArrayList<String>();

        State() {
            // new Handler() binds to the thread that builds State, which is the UI thread in
            // onCreate, so receiver callbacks run on that thread.
            this.mReceiver = new DetachableResultReceiver(new Handler());
        }

        public boolean isCategorySyncing(String categoryId) {
            return categoriesSyncing.contains(categoryId);
        }
    }

    /**
     * refreshMeta and refreshData mark syncs still owed before the cursor may be used. released
     * marks a cursor deactivated in onStop, with count holding its last row count.
     */
    private static class CursorHolder {
        Cursor cursor;
        Comparator comparator;
        boolean refreshMeta;
        boolean refreshData;
        int count;
        boolean released;
    }

    /**
     * Column order in PROJECTION must match the index constants below. For example, NEWS_TITLE = 6
     * reads "news_title", the seventh entry.
     */
    private interface NewsQuery {
        String[] PROJECTION = {
                "_id",
                "news_id",
                "news_pub_date",
                "news_latitude",
                "news_longitude",
                "news_favorite",
                "news_title",
                "news_summary",
                "news_image_url",
                "news_short_url"
        };

        int _ID = 0;
        int NEWS_ID = 1;
        int NEWS_PUB_DATE = 2;
        int NEWS_LATITUDE = 3;
        int NEWS_LONGITUDE = 4;
        int NEWS_FAVORITE = 5;
        int NEWS_TITLE = 6;
        int NEWS_SUMMARY = 7;
        int NEWS_IMAGE_URL = 8;
        int NEWS_SHORT_URL = 9;

    }
    
    /**
     * Cursor adapter for one category's page. As an EndlessAdapter it fetches the next portion
     * from the server and swaps in a longer cursor.
     */
    public class NewsAdapter2 extends CursorAdapter implements EndlessAdapter {

        private Category category;

        NewsAdapter2(Context context, Cursor c, Category category) {
            super(context, c);
            this.category = category;
        }

        @Override
        public int getCount() {
            // Returns 0 until PrepareCursorTask has stored a holder. While released it returns the
            // count saved in onStop rather than touching the deactivated cursor.
            CursorHolder currentCursorHolder = state.managedCursors.get(category.getCategoryId());

            return currentCursorHolder == null ? 0 : (currentCursorHolder.released ? currentCursorHolder.count: super.getCount());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CursorHolder currentCursorHolder = state.managedCursors.get(category.getCategoryId());

            // A released holder yields loading rows. getView is reached only when getCount is
            // non-zero, which needs a holder.
            return currentCursorHolder.released ? getPendingView(parent) : super.getView(position, convertView, parent);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Child views are looked up once and kept in a ViewHolder tag for reuse in bindView.
            View view = getLayoutInflater().inflate(R.layout.it_5_list_item_news, parent, false);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.news_title);
            viewHolder.image = (ImageView) view.findViewById(R.id.news_image);
            viewHolder.description = (TextView) view.findViewById(R.id.news_description);
            viewHolder.star = (ImageView) view.findViewById(R.id.news_star);
            viewHolder.header = view.findViewById(R.id.it_5_header_layout);
            viewHolder.headerTitle = (TextView) view.findViewById(R.id.it_5_header_text_view);
            view.setTag(viewHolder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Columns are read by NewsQuery indexes. The publish date is stored as epoch
            // milliseconds and the favorite flag as 1 for true.
            String newsId = cursor.getString(NewsQuery.NEWS_ID);
            String title = cursor.getString(NewsQuery.NEWS_TITLE);
            String summary = cursor.getString(NewsQuery.NEWS_SUMMARY);
            String imageUrl = cursor.getString(NewsQuery.NEWS_IMAGE_URL);
            // The ids kept on the row are what the click and long-click listeners use to open or
            // look up the news.
            Date pubDate = new Date(cursor.getLong(NewsQuery.NEWS_PUB_DATE));
            boolean isFavorite = cursor.getShort(NewsQuery.NEWS_FAVORITE) == 1;
            String shortUrl = cursor.getString(NewsQuery.NEWS_SHORT_URL);
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.newsId = newsId;
            viewHolder.shortUrl = shortUrl;
            viewHolder.categoryId = category.getCategoryId();
            // Display type 2 is the compact timeline: a coloured time prefix, the full title
            // without ellipsis, no image or description, and a day header above the first row of
            // each day.
            if(category.getDisplayType() == 2) {
                viewHolder.star.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
                String formattedDate = DateUtil.getFormattedDate(pubDate, "HH:mm");
                if (isFavorite) {
                    // The indent is added to the time string, so the coloured span covers both the
                    // indent and the time.
                    formattedDate = FAVOURITE_NEWS_TITLE_INDENT + formattedDate;
                }
                SpannableString str = new SpannableString(formattedDate + " " + title);
                str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.txt_publish_date)), 0,
                        formattedDate.length(), 0);
                viewHolder.title.setText(str, TextView.BufferType.SPANNABLE);
                viewHolder.title.setMaxLines(Integer.MAX_VALUE);
                viewHolder.title.setEllipsize(null);
                viewHolder.description.setVisibility(View.GONE);
                viewHolder.image.setVisibility(View.GONE);
                // The first row has no row to compare with, so it gets no header.
                if(cursor.isFirst()) {
                    viewHolder.header.setVisibility(View.GONE);
                } else {
                    // Steps back one row to compare calendar days, then moves forward again to the
                    // row being bound.
                    if(cursor.moveToPrevious()) {
                        Date prevPubDate = new Date(cursor.getLong(NewsQuery.NEWS_PUB_DATE));
                        // The deprecated Date getters compare year, month and day in the default
                        // time zone. Rows at 23:50 and 00:10 across midnight differ, so the later
                        // row shows a header.
                        if(prevPubDate.getYear() == pubDate.getYear() && prevPubDate.getMonth() == pubDate.getMonth() && prevPubDate.getDate() == pubDate.getDate()) {
                            viewHolder.header.setVisibility(View.GONE);
                        } else {
                            viewHolder.header.setVisibility(View.VISIBLE);
                            viewHolder.headerTitle.setText(DateUtil.getFormattedDate(pubDate, DateUtil.getLocalizedDate(
                            NewsListActivity2.this, pubDate, R.string.label_news_date_it_5)));
                        }
                        cursor.moveToNext();
                    }
                }
                view.requestLayout();
            } else {
                // The image view is shown only for a non-empty URL. The loader is called either
                // way.
                if (imageUrl != null && imageUrl.length() > 0) {
                    viewHolder.image.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.image.setVisibility(View.GONE);
                }
                imageLoader.displayImage(imageUrl, viewHolder.image);

                // A blank or whitespace-only summary becomes null, which hides the description
                // view below.
                String descriptionText = summary;
                if (descriptionText != null) {
                    descriptionText = descriptionText.trim();
                    if ("".equals(descriptionText)) {
                        descriptionText = null;
                    }
                }
                boolean hideDate = false;
                // && binds tighter than ||, so this reads (not TUTBY and category "1007") or
                // display type 1. A TUTBY category with display type 1 hides the date, while a
                // TUTBY category "1007" with another display type shows it.
                if (!Config.isTUTBY() && category != null && "1007".equals(category.getCategoryId()) || category.getDisplayType() == 1) {
                    hideDate = true;
                    viewHolder.description.setMaxLines(Integer.MAX_VALUE);
                    viewHolder.description.setEllipsize(null);
                }
                // With a null description the view is set to GONE, so the date prefix is not shown
                // either.
                if (pubDate != null && !hideDate) {
                    String formattedDate = DateUtil.getFormattedDate(pubDate, "dd.MM.yy HH:mm");
                    SpannableString str = new SpannableString(formattedDate + " " + descriptionText);
                    str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.txt_publish_date)), 0,
                            formattedDate.length(), 0);
                    viewHolder.description.setText(str, TextView.BufferType.SPANNABLE);
                    viewHolder.description.setVisibility(descriptionText != null ? View.VISIBLE : View.GONE);
                } else {
                    viewHolder.description.setText(descriptionText);
                    viewHolder.description.setVisibility(descriptionText != null ? View.VISIBLE : View.GONE);
                }
    
                // The star appears together with the title indent made for it.
                viewHolder.star.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
                if (isFavorite) {
                    title = FAVOURITE_NEWS_TITLE_INDENT + title;
                }
                viewHolder.title.setText(title);
            }
        }

        /**
         * The loading row is used by the endless adapter and by getView while the holder is
         * released.
         */
        @Override
        public View getPendingView(ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.list_item_loading, null);
        }

        /**
         * offset is the number of rows shown. The next portion is synced starting there, and a new
         * cursor covering offset plus added rows is stored in the holder. For a portion size of P
         * with 2P rows and 5 added, the query covers 2P+5 rows. More are reported only if the DAO
         * still sees unloaded news, since 5 is not P.
         */
        @Override
        public boolean cacheInBackground() {
            boolean availableResult;
            try {
                int offset = this.getCount();
                int added = syncWorker2.syncNextPortion(category, offset, Constants.NEWS_PORTION_SIZE);
                availableResult = added == Constants.NEWS_PORTION_SIZE || newsMetaDao.hasNotLoaded(category);
                Uri newsUri = ContentProviderContract.News.buildByCategoryUri(category.getCategoryId(), offset + added);
                // The new cursor is only placed in the holder here. appendCachedData swaps it into
                // the adapter and closes the previous one.
                CursorHolder holder = state.managedCursors.get(category.getCategoryId());
                holder.cursor = getContentResolver().query(newsUri, NewsQuery.PROJECTION, null, null,
                        "news_order ASC");
                holder.count = holder.cursor.getCount();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage(), e);
                availableResult = false;
            } catch (SyncException e) {
                // A sync failure is rethrown unchecked, while a database error just reports that
                // nothing more is available.
                throw new RuntimeException(e);
            }
            return availableResult;
        }
    
        @Override
        public void appendCachedData() {
            Cursor oldCursor = getCursor();
            CursorHolder holder = state.managedCursors.get(category.getCategoryId());
            if (holder != null) {
                changeCursor(holder.cursor);
                if (oldCursor != null) {
                    oldCursor.close();
                }
            } else {
                Log.w(TAG, "CursorHolder is null on appendCachedData()");
            }
        }
        
        /**
         * Row tag. newsId and categoryId feed the detail screen and the long-press lookup.
         */
        class ViewHolder {
            public String newsId;
            public String shortUrl;
            public String categoryId;

            public TextView title;
            public ImageView image;
            public TextView description;
            public ImageView star;
            public View header;
            public TextView headerTitle;
        }
    }

    /**
     * Supplies one page view per category to the Pager. firstTime lets only the first getView call
     * of this adapter request a sync for the current category.
     */
    private class CategoryAdapter extends BaseAdapter {

        private boolean firstTime = true;
        private final List<Category> categories;

        CategoryAdapter(List<Category> allCategories) {
            categories = allCategories;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int i) {
            return categories.get(i);
        }

        @Override
        public long getItemId(int i) {
            return categories.get(i).getId();
        }

        /**
         * The page views are reused across categories. The tag_category_id tag records which
         * category a view currently shows, so PrepareCursorTask applies its result only if the
         * view was not rebound meanwhile.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            Category category = categories.get(position);
            CursorHolder cursorHolder = state.managedCursors.get(category.getCategoryId());

            if (convertView != null) {
            } else {
                convertView = getLayoutInflater().inflate(R.layout.page_news_list, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.listView = (AdapterView) convertView.findViewById(android.R.id.list);
                viewHolder.listView.setOnItemClickListener(onNewsClickListener);
                viewHolder.listView.setOnItemLongClickListener(onNewsLongClickListener);
                viewHolder.messageView = convertView.findViewById(R.id.message_view);
                convertView.setTag(viewHolder);
            }
            convertView.setTag(R.id.tag_category_id, category.getCategoryId());

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // The message stays hidden until setNewsCursor decides on it.
            viewHolder.messageView.setVisibility(View.GONE);

            // A holder is usable once no meta or data sync is owed. A released one is requeried
            // here and its count refreshed before use.
            boolean cursorReadyForUse = cursorHolder != null &&
                    !cursorHolder.refreshData &&
                    !cursorHolder.refreshMeta;

            if (cursorReadyForUse) {
                if (cursorHolder.released) {
                    cursorHolder.cursor.requery();
                    cursorHolder.count = cursorHolder.cursor.getCount();
                    cursorHolder.released = false;
                }

                setNewsCursor(viewHolder.listView, viewHolder.messageView, category, cursorHolder.cursor);
            } else {
                // willSync is true only for the first page built by this adapter, and only when it
                // is the current category. PrepareCursorTask narrows it further to never-updated
                // categories.
                final Category currentCategory = getCurrentCategory();
                boolean willSync = firstTime && category.getCategoryId() != null && currentCategory != null && 
                        currentCategory.getCategoryId() != null && 
                        currentCategory.getCategoryId().equals(category.getCategoryId());
                new PrepareCursorTask(convertView, category, willSync).execute();
            }
            firstTime = false;
            return convertView;
        }
        
        /**
         * Reloads each Category from the database, so update times changed by a sync are seen by
         * setNewsCursor and the refresh state.
         */
        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
            try {
                for (Category category : categories) {
                    categoryDao.refresh(category);
                }
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        
        /**
         * Per-page tag holding the news list and the empty-state message view.
         */
        class ViewHolder {
            public AdapterView listView;
            public View messageView;
        }
    }

    /**
     * Opens the detail screen for the tapped row using the ids stored in its ViewHolder. Rows
     * without a ViewHolder tag are ignored.
     */
    private final AdapterView.OnItemClickListener onNewsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            NewsAdapter2.ViewHolder holder = (NewsAdapter2.ViewHolder) view.getTag();
            if (holder != null) {
                ActivityStarter.startNewsDetailsActivityWithScrolling(NewsListActivity2.this, holder.newsId,
                        holder.categoryId, isVideoNews);
            }
        }
    };
    
    /**
     * Loads the news meta and data fresh from the database and remembers them in State for the
     * menu actions. A row with no ViewHolder, such as a loading row, throws inside the try, and
     * the long-click returns false unconsumed. For a favorite with no comments the id is
     * FAVORITE_NON_COMMENTING, which shows share and remove-from-favorites.
     */
    private AdapterView.OnItemLongClickListener onNewsLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            NewsAdapter2.ViewHolder holder = (NewsAdapter2.ViewHolder) view.getTag();
            try {
                Category category = categoryDao.getByCategoryId(holder.categoryId);
                state.currentNewsMeta = newsMetaDao.getByCategoryAndNewsId(category, holder.newsId);
                categoryDao.refresh(state.currentNewsMeta.getCategory());
                newsDataDao.refresh(state.currentNewsMeta.getNewsData());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return false;
            }
            int dialogId;
            if (state.currentNewsMeta.getNewsData().isFavorite()) {
                dialogId = state.currentNewsMeta.getNewsData().isCommentAvailable() ? DIALOG_CONTEXT_MENU_FAVORITE_COMMENTING
                        : DIALOG_CONTEXT_MENU_FAVORITE_NON_COMMENTING;
            } else {
                dialogId = state.currentNewsMeta.getNewsData().isCommentAvailable() ? DIALOG_CONTEXT_MENU_UNFAVORITE_COMMENTING
                        : DIALOG_CONTEXT_MENU_UNFAVORITE_NON_COMMENTING;
            }
            showDialog(dialogId);
            return true;
        }
    };

    /**
     * Selects the page at the tapped tab's index. If the index lookup throws, page 0 is used.
     */
    private final View.OnClickListener onCategoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	// Sends queued analytics hits before recording the new category page view.
        	tracker.dispatch();
            ViewGroup group = (ViewGroup) view.getParent();
            Category category = (Category) view.getTag();
            int childIndex = 0;
            try {
                childIndex = group.indexOfChild(view);
            } catch (Exception e) {}
            newsPager.setSelection(childIndex);
            if (!isVideoNews) {
            	tracker.trackPageView("/News/" + category.getName());
            } else {
            	tracker.trackPageView("/VideoNews/" + category.getName());
            }
        }
    };

    /**
     * Keeps the tab strip in step with the pager: it deselects other tabs, selects the matching
     * one, scrolls it toward the centre, and refreshes the button for the new category.
     */
    private class OnCategorySelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            for (int j = 0; j < sections.getChildCount(); j++) {
                final View tab = sections.getChildAt(j);
                if (j != i) {
                    if (tab.isSelected()) {
                        tab.setSelected(false);
                    }
                }
                if (j == i) {
                    tab.setSelected(true);
                    // Posted so the widths and positions are read after layout. With a pager 480
                    // wide and a tab 100 wide at left 600, centerDist is 190 and the strip scrolls
                    // to 410. A negative result is clamped to 0.
                    sectionsScroller.post(new Runnable() {
                        @Override
                        public void run() {
                            int centerDist = (newsPager.getWidth() - tab.getWidth()) / 2;
                            int scrollPos = tab.getLeft() - centerDist;
                            sectionsScroller.smoothScrollTo(scrollPos > 0 ? scrollPos : 0, 0);
                        }
                    });
                }
            }
            updateRefreshStatus();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // Do nothing.
        }
    }

    /**
     * The first fix stops the provider and sorts the current category by distance from it. The
     * sort task reuses the loading dialog that is already shown and closes it when done.
     */
    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            currentLatitude = (float) location.getLatitude();
            currentLongitude = (float) location.getLongitude();
            locationProcessor.stopProvider();
            new ApplySortingTask(getCurrentCategory()).execute(
                    ComparatorFactory.getByLocationComparator(currentLatitude, currentLongitude));
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Prepares one page's cursor. It marks the category as syncing, optionally syncs meta and the
     * first portion under the category's lock, then queries and hands the holder back to the UI
     * thread.
     */
    private final class PrepareCursorTask extends AsyncTask<Void, Void, CursorHolder> {

        private final View view;
        private final Category category;
        private final CategoryAdapter.ViewHolder viewHolder;
        private final boolean willSync;

        /**
         * A sync is done only when asked for and when the category has no update time or a zero
         * one from the server.
         */
        PrepareCursorTask(View view, Category category, boolean mightSync) {
            super();
            this.view = view;
            this.willSync = mightSync && ( 
                    category.getUpdated() == null || category.getUpdated().getTime() == 0 
                    );
            this.viewHolder = (CategoryAdapter.ViewHolder) view.getTag();
            this.category = category;
        }

        @Override
        protected void onPreExecute() {
            // A new lock object is installed while no sync is recorded for the category, or when
            // it has none yet (a page first shown while a refresh syncs it). While one is
            // recorded, the existing entry stays, so a later task waits on the monitor the running
            // task holds.
            if (!state.isCategorySyncing(category.getCategoryId())
                    || !state.categoryLocks.containsKey(category.getCategoryId())) {
                state.categoryLocks.put(category.getCategoryId(), new Object());
            }
            // The syncing mark disables endless fetching and shows the spinner. Clearing it covers
            // a page rebuilt after an interrupted sync.
            if (willSync) {
                state.categoriesSyncing.add(category.getCategoryId());
            } else {
                state.categoriesSyncing.remove(category.getCategoryId());
            }
            // A placeholder loading adapter fills the list until onPostExecute sets the real one.
            viewHolder.listView.setAdapter(new SimpleLoadingAdapter(NewsListActivity2.this));
            updateRefreshStatus();
        }

        @Override
        protected CursorHolder doInBackground(Void... voids) {

            // A task for the same category waits here until the running one finishes and has
            // stored its holder.
            synchronized (state.categoryLocks.get(category.getCategoryId())) {
                Comparator categoryComparator = ComparatorFactory.getComparatorForEntity(category);
                
                // An existing holder is reused, for example one that ApplySortingTask flagged with
                // refreshData. A new holder owes both syncs only when willSync is set.
                CursorHolder cursorHolder = state.managedCursors.get(category.getCategoryId());
                if (cursorHolder == null) {
                    cursorHolder = new CursorHolder();
                    cursorHolder.comparator = categoryComparator;
                    cursorHolder.refreshMeta = willSync;
                    cursorHolder.refreshData = willSync;
                }

                // If a sync throws, its flag stays set. The holder is not considered ready, so the
                // next getView for this page tries again.
                if (cursorHolder.refreshMeta) {
                    try {
                        syncWorker2.syncMetaInCategory(category, categoryComparator);
                        cursorHolder.refreshMeta = false;
                    } catch (SyncException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                if (cursorHolder.refreshData) {
                    try {
                        syncWorker2.syncNextPortion(category, 0, Constants.NEWS_PORTION_SIZE);
                        cursorHolder.refreshData = false;
                    } catch (SyncException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }

                // The query is limited to one portion, so the page starts over at one portion even
                // if more had been paged in.
                Uri newsUri = ContentProviderContract.News.buildByCategoryUri(category.getCategoryId(), Constants.NEWS_PORTION_SIZE);
                cursorHolder.cursor = getContentResolver().query(newsUri, NewsQuery.PROJECTION, null, null,
                        "news_order ASC");
                cursorHolder.count = cursorHolder.cursor.getCount();

                return cursorHolder;
            }
        }

        @Override
        protected void onPostExecute(CursorHolder cursorHolder) {
            // The holder is stored even if the view has since been rebound to another category.
            // Only then is the list set up.
            state.categoriesSyncing.remove(category.getCategoryId());
            state.managedCursors.put(category.getCategoryId(), cursorHolder);
            if (category.getCategoryId().equals(view.getTag(R.id.tag_category_id))) {
                setNewsCursor(viewHolder.listView, viewHolder.messageView, category, cursorHolder.cursor);
                updateRefreshStatus();
            }
            // After a first sync, the update check runs again with the new local state.
            if (willSync) {
                runCheckForUpdatesTask();
            }
        }
    }

    /**
     * Reorders one category's news by a comparator. All of its meta rows get new order values, and
     * the comparator's sort type and parameters are saved on the category in a single transaction.
     */
    private final class ApplySortingTask extends AsyncTask<Comparator<NewsMeta>, Void, Boolean> {
        private Category category;

        private ApplySortingTask(Category category) {
            this.category = category;
        }

        @Override
        protected void onPreExecute() {
            // showLoadingDialog reuses a dialog already showing, such as the one left up while
            // waiting for a GPS fix.
            state.mLoading = true;
            showLoadingDialog(true);
        }

        @Override
        protected Boolean doInBackground(Comparator<NewsMeta>... comps) {
            if (category == null) {
                return false;
            }
            final Comparator<NewsMeta> comparator = comps[0];
            final Comparator oldComparator = ComparatorFactory.getComparatorForEntity(category);
            
            // Equal to the comparator the category already uses means nothing is written, and the
            // task reports success.
            if (comparator.equals(oldComparator)) {
                return true;
            }
            
            try {
                final List<NewsMeta> metaList = newsMetaDao.getByCategory(category);
                
                if (metaList != null && metaList.size() > 0) {
                    // After sorting, the list positions 0..n-1 become the order values that the
                    // page query sorts by. An empty list writes nothing.
                    Collections.sort(metaList, comparator);

                    syncWorker2.getTransactionManager().callInTransaction(new Callable<Object>() {

                                @Override
                                public Object call() throws Exception {
                                    int order = 0;
                                    for (NewsMeta meta : metaList) {
                                        meta.setOrder(order++);
                                        newsMetaDao.update(meta);
                                    }
                                    // Comparators passed here are cast to SortedEntity to save how
                                    // the category is sorted.
                                    category.setSortType(((SortedEntity) comparator).getSortType());
                                    category.setSortParams(((SortedEntity) comparator).getSortParams());
                                    categoryDao.update(category);

                                    return null;
                                }
                            }
                            );
                }
            } catch (SQLException e) {
                Log.e(TAG, "Error while applying sort order, category=" + category + " comparator=" + comparator, e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            state.mLoading = false;
            showLoadingDialog(false);
            if (!ok) {
                UIUtils.showErrorMessage(NewsListActivity2.this, R.string.error_applying_sort);
            } else {
                // Setting refreshData makes the next getView for this page run PrepareCursorTask,
                // which resyncs the first portion and queries again in the new order.
                CursorHolder holder = state.managedCursors.get(category.getCategoryId());
                if (holder != null) {
                    holder.refreshData = true;
                }
                newsPager.relayoutPages();
            }
        }
    }

    /**
     * Asks CategoriesUpdater which categories have newer content. The pending list is cleared at
     * the start, so UPDATES_AVAILABLE is not shown during the check. A failed check leaves it
     * empty.
     */
    private class CheckForUpdatesTask extends AsyncTask<List<Category>, Void, List<String>> {

        @Override
        protected void onPreExecute() {
            state.mCheckingForUpdates = true;
            state.categoryIDsForUpdate.clear();
            updateRefreshStatus();
        }

        @Override
        protected List<String> doInBackground(List<Category>... params) {
            List<String> result = null;
            try {
                result = categoriesUpdater.getCategoryIDsToUpdate(params[0]);
            } catch (Exception e) {
                Log.e(TAG, "error while check updates task", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            if (result != null) {
                state.categoryIDsForUpdate.clear();
                state.categoryIDsForUpdate.addAll(result);
            }
            state.mCheckingForUpdates = false;
            updateRefreshStatus();
        }
    }

    /**
     * Button states in getCurrentRefreshState's order of precedence.
     */
    private enum RefreshState {
        SYNCING_CATEGORIES,
        UPDATING_NEWS,
        CATEGORY_EMPTY,
        UPDATES_AVAILABLE,
        HIDDEN
    }
    
    /**
     * A long press refreshes every visible category that is pending an update, unlike a tap, which
     * refreshes only the current one.
     */
    private class RefreshLongClickListener implements View.OnLongClickListener {
        
        @Override
        public boolean onLongClick(View v) {
            List<Category> forUpdate = getCategoriesForUpdate();
            if (forUpdate != null) {
                new RefreshCategoriesListTask(forUpdate, NewsListActivity2.this).execute();
            }
            return true;
        }
    }
    
    /**
     * Syncs a list of categories one after another behind a progress dialog. Meta is synced first,
     * and the first portion only when the meta sync reported a change. Screen rotation is locked
     * while it runs because the dialog and context belong to this instance.
     */
    private class RefreshCategoriesListTask extends AsyncTask<Void, String, Boolean> {

        private ProgressDialog progressDialog;
        private final List<Category> categories = new ArrayList<Category>();
        private Context context;
        private Set<Category> upToDate;
        private boolean finished;

        protected ProgressDialog getProgressDialog() {
            return progressDialog;
        }
        
        protected Context getContext() {
            return context;
        }
        
        public RefreshCategoriesListTask(List<Category> forUpdate, Context context) {
            categories.addAll(forUpdate);
            this.context = context;
            this.upToDate = Collections.synchronizedSet(new HashSet<Category>());
        }

        /**
         * Portrait and landscape are pinned. Any other reported orientation leaves the screen
         * unlocked.
         */
        private void lockScreenRotation() {
            switch (context.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    NewsListActivity2.this.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    NewsListActivity2.this.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        }

        private void unlockScreenRotation() {
            NewsListActivity2.this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        
        /**
         * The dialog is indeterminate until the first progress update sets a real value.
         */
        protected void initProgressDialog() {
            getProgressDialog().setIndeterminate(true);
            getProgressDialog().setCancelable(true);
            getProgressDialog().setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            getProgressDialog().setTitle(getString(R.string.news_refreshing));
            getProgressDialog().setMessage("");
            getProgressDialog().setMax(categories.size());
        }

        @Override
        protected void onPreExecute() {
            lockScreenRotation();
            // Marking every category as syncing turns their pages' buttons into spinners and
            // disables endless fetching during the run.
            for (Category category : categories) {
                state.categoriesSyncing.add(category.getCategoryId());
            }
            updateRefreshStatus();
            progressDialog = new ProgressDialog(getContext());
            getProgressDialog().setOnCancelListener(createOnCancelListener());
            initProgressDialog();
            getProgressDialog().show();
        }
        
        /**
         * cancel(false) lets the category being synced finish. The loop notices the cancel at the
         * start of the next category.
         */
        private DialogInterface.OnCancelListener createOnCancelListener() {
            return new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cancel(false);
                    state.categoriesSyncing.clear();
                }
            };
        }
        
        @Override
        protected Boolean doInBackground(Void... voids) {
            Category currentCategory = null;
            try {
                for(int i = 0; i < categories.size(); i++) {
                    // The cleanup is posted to the UI thread because it touches views and the
                    // dialog.
                    if(isCancelled()) {
                        NewsListActivity2.this.runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                afterExecute();
                            }
                        });
                        break;
                    }
                    currentCategory = categories.get(i);
                    // The published index counts the categories already finished. With three
                    // categories the bar shows 0, 1 and 2 while each one syncs.
                    publishProgress(currentCategory.getName(), Integer.toString(i));
                    Comparator categoryComparator = ComparatorFactory.getComparatorForEntity(currentCategory);
                    boolean categoryUpToDate = !syncWorker2.syncMetaInCategory(currentCategory, categoryComparator);
                    // Each attempted category is recorded, even when its meta sync found no
                    // changes, so afterExecute clears its flag and drops its cursor.
                    upToDate.add(currentCategory);
                    if(!categoryUpToDate) {
                        syncWorker2.syncNextPortion(currentCategory, 0, Constants.NEWS_PORTION_SIZE);
                    }
                }
            } catch (SyncException e) {
                // A sync error stops the loop, so later categories are skipped.
                Log.e(TAG, "Error while synchronizing category: " + currentCategory.getName(), e);
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(String... values) {
            getProgressDialog().setIndeterminate(false);
            getProgressDialog().setMax(categories.size());
            getProgressDialog().setMessage(values[0]);
            // Progress values travel as strings and are parsed back to an int.
            getProgressDialog().setProgress(Integer.parseInt(values[1]));
        }

        /**
         * Clears the syncing marks for all listed categories, and for the attempted ones clears
         * the pending flag and drops the cursor so pages query again. It then unlocks rotation.
         * finished stops a second run from onCancelled.
         */
        protected void afterExecute() {
            finished = true;
            for (Category category : categories) {
                state.categoriesSyncing.remove(category.getCategoryId());
            }
            for (Category c : upToDate) {
                state.categoryIDsForUpdate.remove(c.getCategoryId());
                CursorHolder cursorHolder = state.managedCursors.remove(c.getCategoryId());
                if (cursorHolder != null && cursorHolder.cursor != null) {
                    cursorHolder.cursor.close();
                }
            }
            newsPager.getAdapter().notifyDataSetInvalidated();
            newsPager.relayoutPages();
            getProgressDialog().dismiss();
            unlockScreenRotation();
            updateRefreshStatus();
        }
        
        /**
         * The loop posts afterExecute only when it sees the cancel before a category. A cancel that
         * comes while the last category syncs, or before the task starts, is cleaned up here.
         */
        @Override
        protected void onCancelled() {
            if (!finished) {
                afterExecute();
            }
        }

        /**
         * Cleanup runs first, then a toast reports a failed sync.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            afterExecute();
            if (!success) {
                Toast.makeText(NewsListActivity2.this, R.string.error_refresh_news_category, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * The hardware search key opens search in the current news mode, and other keys fall through
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			ActivityStarter.startSearchActivity(this, isVideoNews);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
    }
}
