/*
 * Shows one news article at a time and lets the user fling left or right through a list of article
 * ids. The list comes from search results passed in the intent, from the stored news of a
 * category, or from the single requested id. onCreate builds that list and fills an
 * ArticleViewFlipper with three NewsArticleView pages, which report load progress through the
 * DetachableResultReceiver held in State. onReceiveResult copies the loaded article into State,
 * syncs the star button, records a page view and starts the neighbour pages. State survives
 * configuration changes through onRetainNonConfigurationInstance, carrying the receiver, the
 * current id and the scroll position.
 */
package by.dalviria.dayaz.android.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.DetachableResultReceiver;
import by.dalviria.dayaz.android.common.util.LogUtil;
import by.dalviria.dayaz.android.common.util.UIUtils;
import by.dalviria.dayaz.android.news.customview.AnimationHelper;
import by.dalviria.dayaz.android.orm.DatabaseHelper;
import by.dalviria.dayaz.android.orm.dao.CategoryDao;
import by.dalviria.dayaz.android.orm.dao.NewsDataDao;
import by.dalviria.dayaz.android.orm.dao.NewsMetaDao;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsData;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.beans.NewsArticle;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NewsDetailsWithScrollingActivity extends OrmLiteBaseActivity<DatabaseHelper> implements DetachableResultReceiver.Receiver {
	public static final String TAG = NewsDetailsWithScrollingActivity.class.getSimpleName();
	
	/**
	 * Id passed to showDialog from the font size menu item and matched in onCreateDialog.
	 */
	private static final int DIALOG_FONT_SIZE = 1;
	
	CategoryDao categoryDao;
	NewsMetaDao newsMetaDao;
	NewsDataDao newsDataDao;
	
	private String categoryId;
	private Category category;
	
	private String currentNewsId;
	private NewsArticleView currentNewsDetailsView;
	private ArticleViewFlipper newsArticleFlipper;
	/**
	 * Position of the shown article in newsMetaIds, kept inside 0..size-1 by the wraparound
	 * helpers getNextNewsIndex and getPreviousNewsIndex.
	 */
	private int currentNewsIndex;
	/**
	 * Article ids in browsing order. After onCreate the list holds at least the current id, so the
	 * modulo in getNextNewsIndex never divides by zero.
	 */
	private List<String> newsMetaIds;
	private TextView categoryLabel;
	private TextView newsIndexLabel;
	private CompoundButton starButton;
	private GestureDetector gestureDetector;
	
	private MenuItem itemFavorites;
	
	int countNews;
	int selectedNews;
	State state;
	
	private GoogleAnalyticsTracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news_details_with_scrolling);
		Bundle extras = getIntent().getExtras();
	
		categoryLabel = (TextView) findViewById(R.id.category);
		newsIndexLabel = (TextView) findViewById(R.id.news_index_label);
		gestureDetector = new GestureDetector(new NewsLeafOnGestureListener());
		
		
		// Non-null only when the activity is recreated after a configuration change. In that case
		// the id saved before the change wins over the intent's newsId, and the receiver inside
		// State is reused.
		state = (State) getLastNonConfigurationInstance();
		
		if (state == null) {
			state = new State();
			currentNewsId = extras.getString("newsId");
			state.newsId = currentNewsId;
		} else {
			currentNewsId =  state.newsId;
		}
		
		// Makes this instance the target of article load reports. onRetainNonConfigurationInstance
		// and onDestroy clear it so that an outgoing instance stops getting them.
		state.mReceiver.setReceiver(this);
		
		categoryId = extras.getString("categoryId");
		
		// Only chooses the path prefix of the analytics page view sent when the article finishes
		// loading.
		state.videoNews = extras.getBoolean("newsNewsResource", false);
		
		DatabaseHelper dbH = getHelper();
		try {
			categoryDao = dbH.getCategoryDao();
			newsMetaDao = dbH.getNewsMetaDao();
			newsDataDao = dbH.getNewsDataDao();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		// Default list, used as is when the intent has neither search results nor a known
		// category.
		newsMetaIds = new ArrayList<String>();
		try {
			category = categoryDao.getByCategoryId(categoryId);
			if (category != null) {
				categoryLabel.setText(category.getName());
			}
		} catch (SQLException e) {
		}
		
		String[] searchResult = extras.getStringArray("news_search_results");
		
		if (searchResult != null) {
			
			for (int i = 0; i < searchResult.length; i++) {
				String newsId = searchResult[i];
				newsMetaIds.add(newsId);
				if (newsId.equals(currentNewsId)) {
					currentNewsIndex = i;
				}
			}
			// The title from the intent replaces the category name only when the search gave more
			// than one result.
			if (newsMetaIds.size() > 1) {
				String title = extras.getString("news.results.title");
				categoryLabel.setText(title);
			}
			
		} else if (category != null) {
			try {
				// Replaces the default list with the ids stored for the category.
				newsMetaIds = newsMetaDao.getNewsIdsByCategory(category);
				if (newsMetaIds.size() < 1) {
					// no news stored for the category, show the current one alone
					newsMetaIds.add(currentNewsId);
				}
			} catch (SQLException e) {
			}
		} else {
			newsMetaIds.add(currentNewsId);
		}
		
		newsArticleFlipper = (ArticleViewFlipper) findViewById(R.id.news_article_flipper);
		
		starButton = (CompoundButton) findViewById(R.id.btn_star);
		starButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Toggles are ignored until the article data has loaded. updateState calls
				// setChecked, which fires this listener, and the comparison with isFavorite avoids
				// a database write when the stored value already matches.
				if (state.newsMeta != null && state.newsMeta.isDataLoaded()) {
					NewsData newsData = state.newsMeta.getNewsData();
					if (newsData.isFavorite() != isChecked) {
						newsData.setFavorite(isChecked);
						try {
							newsDataDao.update(newsData);
						} catch (SQLException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}
			}
		});
		
		// Overrides the index set in the search loop. indexOf gives the first position of the id
		// in the list. An id that the list lacks, such as news that a sync has since dropped from
		// the category, is put first.
		currentNewsIndex = newsMetaIds.indexOf(currentNewsId);
		if (currentNewsIndex < 0) {
			newsMetaIds.add(0, currentNewsId);
			currentNewsIndex = 0;
		}
		
		showNewsIndexLabel();
		
		showNewsArticle();
		
		// The tracker is started with the configured account id here, then flushed and stopped in
		// onDestroy.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(Config.getProperty("google.analytics.ua"), this);
	}

	/**
	 * The flipper holds a ring of three views: child 0 is the current article, child 1 the next
	 * and child 2 the previous. showNext and showPrevious then land on the right neighbour. Only
	 * the first view starts loading here. The other two start in runOtherTasks once
	 * STATUS_LOAD_ARTICLE_FINISHED arrives.
	 */
	private void showNewsArticle() {
		// first view
		currentNewsDetailsView = (NewsArticleView) createNewsArticleView(currentNewsIndex);
		// Restores the scroll fraction saved before a configuration change. On a first start it is
		// 0, the float default.
		currentNewsDetailsView.getState().articleScrollOffset = state.articleScrollOffset;
		newsArticleFlipper.addView(currentNewsDetailsView);
		currentNewsDetailsView.showArticle();
		
		// second view
		View news2 = createNewsArticleView(getNextNewsIndex());
		newsArticleFlipper.addView(news2);
		
		// third view
		View news3 = createNewsArticleView(getPreviousNewsIndex());
		newsArticleFlipper.addView(news3);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		
		// Scroll is saved as a fraction of the content height so that it still fits after the
		// layout changes size: scrollY 600 on content 2400 high gives 0.25. The id is taken from
		// the current index so that a recreated activity opens the article reached by flinging.
		if (currentNewsDetailsView.getChildCount() > 0) {
			View view = currentNewsDetailsView.getChildAt(0);
			int currentScroll = currentNewsDetailsView.getScrollY();
			int height = view.getHeight();
			float offset = (float)currentScroll / height;
			state.articleScrollOffset = offset; 
			currentNewsId = newsMetaIds.get(currentNewsIndex);
			state.newsId = currentNewsId;
		}
		
		state.mReceiver.clearReceiver();
		
		return state;
	}
	
	@Override
	protected void onDestroy() {
		state.mReceiver.clearReceiver();
		// Sends queued page views before the tracker stops.
		tracker.dispatch();
		tracker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = false;
		
		// No menu until the current article's data is loaded, and returning false keeps it hidden.
		if (state.newsMeta == null || state.newsMeta.getNewsData() == null) {
		} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_news_details, menu);
			// The comments item starts hidden. onMenuOpened shows it when the article allows
			// comments and its comment count is not negative.
			menu.findItem(R.id.menu_comments).setVisible(false);
			itemFavorites = menu.findItem(R.id.menu_add_remove_favorites);
			ret = true;
		}
		
		return ret;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		boolean ret = false;
		// itemFavorites was captured in onCreateOptionsMenu, and its title is refreshed here each
		// time the menu opens.
		if (state.newsMeta == null || !state.newsMeta.isDataLoaded()) {
		} else {
			if (menu == null) {
			} else {
				NewsData newsData = state.newsMeta.getNewsData();
				if (newsData == null) {
					itemFavorites.setTitle(R.string.menu_add_favorite);
				} else {
					itemFavorites.setTitle(newsData.isFavorite() ?
							R.string.menu_remove_favorite :
							R.string.menu_add_favorite);
					menu.findItem(R.id.menu_comments)
						.setVisible(state.newsMeta.getNewsData().isCommentAvailable() && state.newsArticle.commentCount >= 0);
				}
				ret = true;
			}
		}
		return ret;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_FONT_SIZE:
				return FontSizeDialogFactory.createDialog(this, newsArticleFlipper);
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean ret = false;
		
		switch (item.getItemId()) {
			case R.id.menu_font_size:
				NewsDetailsWithScrollingActivity.this.showDialog(DIALOG_FONT_SIZE);
				ret = true;
				break;
			case R.id.menu_comments: {
				// Passes a null category id when the article has no category.
				ActivityStarter.startNewsCommentsActivity(this, state.newsMeta.getNewsId(),
					state.newsMeta.getCategory() != null ? state.newsMeta.getCategory().getCategoryId() : null);
				ret = true;
			}
				break;
			case R.id.menu_share: {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				sendIntent.putExtra(Intent.EXTRA_TEXT, state.newsMeta.getNewsData().getShortUrl());
				startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.title_select_client)));
				ret = true;
			}
				break;
			case R.id.menu_add_remove_favorites: {
				try {
					NewsData newsData = state.newsMeta.getNewsData();
					// Flips the favorite flag, saves it and syncs the star. The star's listener
					// then finds the value already matching and writes nothing more.
					newsData.setFavorite(!newsData.isFavorite());
					newsDataDao.update(newsData);
					starButton.setChecked(newsData.isFavorite());
					Context context = getApplicationContext();
					int textId = newsData.isFavorite() ? R.string.alert_msg_added_to_favorites :
						R.string.alert_msg_removed_from_favorites;
					Toast.makeText(context, textId, Toast.LENGTH_SHORT).show();
				} catch (SQLException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				ret = true;
			}
				break;
		}
		return ret;
	}
	
	/**
	 * Opens the log list when LogUtil.logAvailable is set, otherwise the home screen.
	 */
	public void onLogoClick(View v) {
		if (LogUtil.logAvailable) {
			ActivityStarter.startLogListActivity(this);
		} else {
			ActivityStarter.startHomeActivity(this);
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
			case Constants.STATUS_LOAD_ARTICLE_STARTED:
				starButton.setVisibility(View.VISIBLE);
				
				break;
			case Constants.STATUS_LOAD_ARTICLE_FINISHED: {
				Log.i(TAG, "task load finished");
				
				// Runs even when the activity is finishing, so State always reflects the current
				// view.
				updateState();
				
				if (!isFinishing()) {
					starButton.setVisibility(View.VISIBLE);
					
					String title = resultData.getString("articleTitle");
					long articleId = resultData.getLong("articleID");
					if (!state.videoNews) {
						// Page path with the id in brackets, for example "/News/[42]" followed by
						// the title.
						tracker.trackPageView("/News/[" + articleId + "]" + title);
					} else {
						tracker.trackPageView("/VideoNews/[" + articleId + "]" + title);
					}
					
					// Once the current page has loaded, the neighbour pages start loading.
					// runOtherTasks skips pages whose state is marked loaded.
					runOtherTasks();
					
				}
				
				break;
			}
			case Constants.STATUS_LOAD_ARTICLE_ERROR: {
				
				if (!isFinishing()) {
					starButton.setVisibility(View.VISIBLE);
				}
				
				// The dialog's button closes this activity, since no article can be shown.
				UIUtils.showErrorMessageDialog(this, R.string.error_load_news_article,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								NewsDetailsWithScrollingActivity.this.finish();
							}
					
				});
				
				break;
			}
		}
	}
	
	/**
	 * Copies the current view's loaded meta and article into State for the menu and share actions.
	 * The star is unchecked until data is loaded.
	 */
	private void updateState() {
		state.newsMeta = currentNewsDetailsView.getState().newsMeta;
		state.newsArticle = currentNewsDetailsView.getState().newsArticle;
		if (state.newsMeta == null || !state.newsMeta.isDataLoaded()) {
			starButton.setChecked(false);
		} else {
			starButton.setChecked(state.newsMeta.getNewsData().isFavorite());
		}
	}

	/**
	 * Each page shares the activity's receiver, gesture detector and the same id list instance, so
	 * it can resolve its index to an id. It is inflated without a parent, and the caller adds it
	 * to the flipper.
	 */
	public View createNewsArticleView(int newsIndex) {
		NewsArticleView newsArticleView =
			(NewsArticleView) LayoutInflater.from(this).inflate(R.layout.component_news_details, null);
		newsArticleView.initialize();
		
		newsArticleView.setReceiver(state.mReceiver);
		
		newsArticleView.setGestureDetector(gestureDetector);
		newsArticleView.setCategory(category);
		newsArticleView.setNewsMetaIds(newsMetaIds);
		newsArticleView.setNewsIndex(newsIndex);
		return newsArticleView;
	}
	
	private class NewsLeafOnGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * A fling counts as a page turn only when the horizontal travel exceeds three times the
		 * vertical travel.
		 */
		private int MIN_MOVING_KOEF = 3;
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float x1 = e1.getX();
			float y1 = e1.getY();
			float x2 = e2.getX();
			float y2 = e2.getY();

			float xDiff = x2 - x1;
			float yDiff = y2 - y1;

			float xAbsDiff = Math.abs(xDiff);
			float yAbsDiff = Math.abs(yDiff);

			boolean ret = false;
			// With 150 px horizontal and 40 px vertical travel, 150 > 120 and the page turns. With
			// 60 px vertical, 150 < 180 and the fling is left to the view. A finger moving right
			// shows the previous article.
			if (xAbsDiff > yAbsDiff * MIN_MOVING_KOEF) {
				currentNewsDetailsView.setClickable(false);
				if (xDiff > 0) {
					leafLeft();
				} else {
					leafRight();
				}
				ret = true;
			}
			
			return ret;
		}
	}

	/**
	 * Attached to the outgoing animation, so the pages are rearranged only after the transition
	 * ends.
	 */
	private class ArticleAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			updateArticleViews();
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
	
	/**
	 * Wraps around: with 5 ids, index 4 goes to 0.
	 */
	private int getNextNewsIndex() {
		return (currentNewsIndex + 1) % newsMetaIds.size(); 
	}
	/**
	 * Index 0 with 5 ids goes to 4. The guard keeps the result at 0 when the list is empty.
	 */
	private int getPreviousNewsIndex() {
		int i = currentNewsIndex == 0 ? newsMetaIds.size() - 1 : currentNewsIndex - 1;
		if (i < 0) {
			i = 0;
		}
		return i;
	}
	
	/**
	 * Does nothing for a single article. The index moves before showNext so that the label and
	 * updateArticleViews see the new position. movedToNext tells updateArticleViews which side to
	 * refill.
	 */
	private void leafRight() {
		if (newsMetaIds.size() > 1) {
			currentNewsIndex = getNextNewsIndex();
			Animation animationIn = AnimationHelper.inFromRightAnimation();
			Animation animationOut = AnimationHelper.outToLeftAnimation();
			animationOut.setAnimationListener(new ArticleAnimationListener());
			newsArticleFlipper.setInAnimation(animationIn);
			newsArticleFlipper.setOutAnimation(animationOut);
			Log.i(TAG, "task go to next news");
			newsArticleFlipper.showNext();
			state.movedToNext = true;
			showNewsIndexLabel();
		}
	}
	private void leafLeft() {
		if (newsMetaIds.size() > 1) {
			currentNewsIndex = getPreviousNewsIndex();
			Animation animationIn = AnimationHelper.inFromLeftAnimation();
			Animation animationOut = AnimationHelper.outToRightAnimation();
			animationOut.setAnimationListener(new ArticleAnimationListener());
			newsArticleFlipper.setInAnimation(animationIn);
			newsArticleFlipper.setOutAnimation(animationOut);
			Log.i(TAG, "task go to prev news");
			newsArticleFlipper.showPrevious();
			state.movedToNext = false;
			showNewsIndexLabel();
		}
	}
	
	/**
	 * The ring starts with child 0 = article i, child 1 = i+1 and child 2 = i-1. After showNext,
	 * child 1 is shown, child 0 already holds the new previous article, and child 2 still holds
	 * i-1, so it is reloaded with i+2. Flinging back works the same way in reverse.
	 */
	private void updateArticleViews() {
		currentNewsDetailsView = (NewsArticleView) newsArticleFlipper.getCurrentView();
		
		updateState();
		
		NewsArticleView nextView = (NewsArticleView) newsArticleFlipper.getChildAt(getNextViewIndex());
		NewsArticleView previousView = (NewsArticleView) newsArticleFlipper.getChildAt(getPreviousViewIndex());
		
		if (state.movedToNext) {
			// Stops any load still running for the page's old article before the page is reused.
			nextView.stopLoading();
			nextView.setNewsIndex(getNextNewsIndex());
			nextView.showArticle();
			previousView.setClickable(true);
		} else {
			previousView.stopLoading();
			previousView.setNewsIndex(getPreviousNewsIndex());
			previousView.showArticle();
			nextView.setClickable(true);
		}
	}
	
	private void runOtherTasks() {
		// Goes through all three pages and starts the two that are neither current nor marked
		// loaded.
		for (int i = 0; i < newsArticleFlipper.getChildCount(); ++i) {
			NewsArticleView view = (NewsArticleView) newsArticleFlipper.getChildAt(i);
			// start non started views
			if (!view.equals(currentNewsDetailsView) && !view.getState().loaded) {
				Log.i(TAG, "start task in view " + i);
				view.showArticle();
			}
		}
	}
	
	/**
	 * Child positions wrap like the article indices: with child 2 of 3 displayed, the next child
	 * is 0.
	 */
	private int getNextViewIndex() {
		return (newsArticleFlipper.getDisplayedChild() + 1) % newsArticleFlipper.getChildCount();
	}
	
	private int getPreviousViewIndex() {
		return newsArticleFlipper.getDisplayedChild() == 0 ? newsArticleFlipper.getChildCount() - 1 : newsArticleFlipper.getDisplayedChild() - 1;
	}
	
	/**
	 * Kept across configuration changes. Its receiver is created once with a Handler on the thread
	 * that builds the State.
	 */
	private static class State {
		public final DetachableResultReceiver mReceiver;
		
		public NewsArticle newsArticle;
		public NewsMeta newsMeta;
		public float articleScrollOffset;
		public String newsId;
		boolean movedToNext; 
		boolean videoNews;
		
		State() {
			mReceiver = new DetachableResultReceiver(new Handler());
		}
	}
	
	/**
	 * The label is empty for a single article. Otherwise it shows a 1-based position, so index 2
	 * of 7 ids is passed as 3 and 7.
	 */
	private void showNewsIndexLabel() {
		Resources res = getResources();
		if (newsMetaIds.size() < 2) {
			newsIndexLabel.setText("");
		} else {
			newsIndexLabel.setText(String.format(res.getString(R.string.news_index_label), currentNewsIndex + 1, newsMetaIds.size()));
		}
	}
}
