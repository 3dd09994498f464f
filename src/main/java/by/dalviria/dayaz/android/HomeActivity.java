/*
 * Runs the home screen: it picks a layout by Config.isTUTBY(), sets up the remote facade, image
 * loader, DAOs, an analytics tracker and a banner ad, and then shows one breaking-news item each
 * time it resumes. The item is kept in a State object that is retained across configuration
 * changes, so it is fetched once and later redrawn from memory. A background task fetches the item
 * remotely, finds or creates its local NewsMeta record, and loads the full news data if needed.
 * Back on the UI thread the task either stores and shows the item or opens a retry dialog. The
 * buttons open the news list, video news list, TV screen, item details or the about screen.
 */
package by.dalviria.dayaz.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.domain.LocationAware;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.json.StaticApplicationContext;
import by.dalviria.dayaz.android.common.sort.RegionCoordinatesMapping;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.common.util.NotificationService;
import by.dalviria.dayaz.android.orm.DatabaseHelper;
import by.dalviria.dayaz.android.orm.dao.CategoryDao;
import by.dalviria.dayaz.android.orm.dao.NewsDataDao;
import by.dalviria.dayaz.android.orm.dao.NewsMetaDao;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsData;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;
import by.dalviria.dayaz.android.remote.RemoteFacade;
import by.dalviria.dayaz.android.remote.beans.BreakingNews;
import by.dalviria.dayaz.android.remote.beans.NewsDataRemote;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class HomeActivity extends OrmLiteBaseActivity<DatabaseHelper> implements AdListener {
	
	public static final String TAG = HomeActivity.class.getSimpleName();
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private AdView adView;
	private LinearLayout adLayout;
	/**
	 * Set after the first ad arrives, so the banner's reveal animation plays only once per
	 * activity instance.
	 */
	private boolean haveAds = false;
	
	
	
	private static final int ERROR_DIALOG = 1;
	
	private GoogleAnalyticsTracker tracker;
	
	/**
	 * True between onPause and onResume; the task's onPostExecute reads it so that no error dialog
	 * is opened while the screen is not in the foreground.
	 */
	private boolean paused = false;

	private RemoteFacade remoteFacade;
	
	private CategoryDao categoryDao;
	private NewsMetaDao newsMetaDao;
	private NewsDataDao newsDataDao;
	
	/**
	 * Survives configuration changes through onRetainNonConfigurationInstance. Its breakingNews
	 * stays null until a load succeeds, and a successful load with no item also leaves it null, so
	 * the next resume fetches again.
	 */
	private State state;
	
	private TextView newsTitle;
	private TextView newsDescription;
	private ImageView newsImage;
	
	private View breakingNews;
	private View breakingNewsBox;
	
	private ProgressBar newsProgressBar;
	
	private ImageLoader imageLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, because the platform
		// rejects window feature requests once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(Config.isTUTBY()){
			setContentView(R.layout.activity_home);
		}
		else {
			setContentView(R.layout.activity_home_kz);
		}
		
	    // After a rotation this returns the State handed out by the previous instance; on a fresh
	    // start it is null and a new empty State is made.
	    state = (State) getLastNonConfigurationInstance();
		
		if(state == null) {
			state = new State();
		}

		StaticApplicationContext.getInstance().setContext(this);
		startService(new Intent(this, NotificationService.class));
		
		remoteFacade = new JsonRemoteFacade(new JSONRemoteClient(NetworkUtil
				.createHttpClient(this)));
		
		imageLoader = ImageLoader.getInstance(this);
		
		DatabaseHelper helper = getHelper();
		// If any DAO lookup fails, the error is only logged and the remaining DAOs stay null; the
		// background task's catch-all then reports the failure through the error dialog.
		try {
			categoryDao = helper.getCategoryDao();
			newsMetaDao = helper.getNewsMetaDao();
			newsDataDao = helper.getNewsDataDao();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		breakingNews = findViewById(R.id.breaking_news);
		breakingNewsBox = findViewById(R.id.breaking_news_box);
		newsTitle = (TextView)findViewById(R.id.news_title);
		newsImage = (ImageView)findViewById(R.id.news_image);
		newsDescription = (TextView)findViewById(R.id.news_subtitle);
		
		newsProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start( Config.getProperty("google.analytics.ua"), this);
			tracker.trackPageView("/Main");
		    // Create the adView
		    adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
		    adLayout = (LinearLayout)findViewById(R.id.admob_ads_box);
		    // Add the adView to the layout
		    adLayout.addView(adView);
		    // Initiate a generic request to load it with an ad
		    adView.loadAd(new AdRequest());
		    // onReceiveAd reveals the banner with an animation when the first ad arrives.
		    adView.setAdListener(this);
		
	}
	
	/**
	 * Starts a network load only when no item is cached in state; otherwise it redraws the cached
	 * item. This runs on every resume and from the retry button.
	 */
	private void handleBreakingNews() {
		
		if(state.breakingNews == null) {
			new LoadBreakingNewsTask().execute();
		}
		else {
			displayBreakingNews();
		}
		
	}
	
	@Override
	protected void onPause() {
		paused = true;
		// Sends the page views the tracker has queued before the screen leaves the foreground.
		tracker.dispatch();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		adView.destroy();
		tracker.stop();
		super.onDestroy();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return state;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		handleBreakingNews();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only the About item is handled; returning false for other ids lets default menu handling
		// take them.
		switch (item.getItemId()) {
		case R.id.About:
			ActivityStarter.startAboutActivity(this);
			return true;
	
		default:
			return false;
		}
	}
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	/**
	 * Expects state.breakingNews to be non-null; both callers check this before calling.
	 */
	private void displayBreakingNews() {
		BreakingNews breakingNews = state.breakingNews;
		
		String imageUrl = breakingNews.frontImageUrl;
		// The image row is shown only for a non-empty URL, and the URL is stored as the view's
		// tag. For a null or empty URL the tag is cleared and the view takes no layout space.
		if(imageUrl !=null && imageUrl.length() > 0) {
			newsImage.setVisibility(View.VISIBLE);
			newsImage.setTag(imageUrl);
			imageLoader.displayImage(imageUrl, newsImage);
		}
		else {
			newsImage.setTag(null);
			newsImage.setVisibility(View.GONE);
		}
		
		newsTitle.setText(breakingNews.title.trim());
		newsDescription.setText(breakingNews.summary);
	}
	
public void onNewsClick(View view) {
	ActivityStarter.startNewsListActivity(this, false);
}

public void onVideoNewsClick(View view) {
	ActivityStarter.startNewsListActivity(this, true);
}
	
public void onTVClick(View view) {
	ActivityStarter.startTVManagerActivity(this, true);
}

public void onBreakingNewsClick(View view) {
	BreakingNews newsItem = state.breakingNews;
	if(newsItem != null) {
		// The detail screen gets a one-element id array holding just this news id, together with
		// the item's category id.
		ActivityStarter.startNewsDetailsActivityWithScrolling(this, newsItem.newsId, newsItem.categoryId, false, new String[] { newsItem.newsId }, "");		
	}
}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		// The retry button calls handleBreakingNews again, which starts a new task because a
		// failed load leaves state.breakingNews null. The dialog is not cancelable, so only its
		// two buttons close it, and Cancel does nothing more.
		switch(id) {
			case ERROR_DIALOG:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.tv_error_title)
				       .setMessage(R.string.tv_error_load_chanels)
				       .setCancelable(false)
				       .setPositiveButton("Повторить попытку", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   handleBreakingNews();
				           }
				       })
				       .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                
				           }
				       });
				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	/**
	 * Shows the progress bar, fetches and stores the item off the UI thread, then hides the bar
	 * and shows the result or the error dialog. The fetched bean is kept in result, and
	 * onPostExecute copies it into state only when the load succeeded.
	 */
	private class LoadBreakingNewsTask extends AsyncTask<Void, Void, Boolean> {
		
		private BreakingNews result;
		
		@Override
		protected void onPreExecute() {
			newsProgressBar.setVisibility(View.VISIBLE);
		}
		
		protected Boolean doInBackground(Void... params) {
			try {
				// A null result skips all database work and still counts as success, so
				// onPostExecute shows nothing and shows no error.
				result = remoteFacade.getBreakingNews();
				if(result!=null){
						
					
					Category category = null;
					
					// The category is looked up only for a non-empty category id; otherwise it
					// stays null and the fallback below is tried.
					if(result.categoryId != null && result.categoryId.length() > 0) {
						category = categoryDao.getByCategoryId(result.categoryId);
					}
					
					NewsMeta newsMeta = null;
					
					// With no category, the first stored NewsMeta with this news id gives the
					// category, which is refreshed from the database so its fields are filled. If
					// no NewsMeta exists, the category stays null.
					if(category == null) {
						List<NewsMeta> newsMetas = newsMetaDao.getByNewsId(result.newsId);
						if(newsMetas != null && newsMetas.size() > 0) {
							newsMeta = newsMetas.get(0);
							category = newsMeta.getCategory();
							categoryDao.refresh(category);
						}
					} else {
						newsMeta = newsMetaDao.getByCategoryAndNewsId(category, result.newsId);
					}
					
					// A new record is created with the category, which may be null, the news id,
					// the publication date, and coordinates when the region maps to any. applySort
					// runs only when a category is known.
					if(newsMeta == null) {
						newsMeta = new NewsMeta();
						newsMeta.setCategory(category);
						newsMeta.setNewsId(result.newsId);
						
						LocationAware coordinates = RegionCoordinatesMapping.getInstance().getCoordinatesByRegion(result.region);
						
						if(coordinates != null) {
							newsMeta.setLatitude(coordinates.getLatitude());
							newsMeta.setLongitude(coordinates.getLongitude());
						}
						
						newsMeta.setPubDate(result.pubDate);
						
						newsMetaDao.create(newsMeta);
						if(category != null) {
							newsMetaDao.applySort(category);
						}
						
					}
					
					
					
					// Full data is fetched only when not yet loaded. The request asks for a one-id
					// list and uses the first returned element; an empty or null reply leaves the
					// record without data.
					if(!newsMeta.isDataLoaded()) {
						List<NewsDataRemote> newsDataRemotes = remoteFacade.getData(Collections.singletonList(result.newsId));
						if(newsDataRemotes != null && newsDataRemotes.size() > 0) {
							NewsDataRemote newsDataRemote = newsDataRemotes.get(0);
							NewsData newsData = newsDataDao.insertFromRemote(newsDataRemote);
							newsMeta.setNewsData(newsData);
							newsMetaDao.update(newsMeta);					
						}
						
					}
			}
				
				
				
				return true;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			
			return false;
			
			
		}
		
		@Override
		protected void onPostExecute(Boolean loadedSuccessfully) {
			// The progress bar is hidden whether the load succeeded or not.
			newsProgressBar.setVisibility(View.GONE);
			
			if(loadedSuccessfully) {
				state.breakingNews = result;
				// the server may report no breaking news at all
				if(result != null) {
					displayBreakingNews();
				}
			} else {
				// No dialog is shown while finishing or paused; since state.breakingNews is still
				// null, the next onResume retries the load.
				if(!isFinishing() && !paused) {
					showDialog(ERROR_DIALOG);
				}
			}
		}
		
	}

@Override
public void onDismissScreen(Ad arg0) {
	
}

@Override
public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
	
}

@Override
public void onLeaveApplication(Ad arg0) {
	
}

@Override
public void onPresentScreen(Ad arg0) {
	
}

@Override
public void onReceiveAd(Ad arg0) {
	// Only the first received ad starts the reveal animation; later ads refresh the already
	// visible banner.
	if(false == this.haveAds){
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.open_breaking_news);
        adView.setAnimation(animation);
        adView.setVisibility(View.VISIBLE);
        animation.start();
        this.haveAds = true;
	}
	
}

	/**
	 * Holds the only data retained across configuration changes: the last loaded breaking-news
	 * item.
	 */
	private static class State {
		private BreakingNews breakingNews;
	}
	
	
}
