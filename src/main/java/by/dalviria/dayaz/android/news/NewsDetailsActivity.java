/*
 * Shows one news item on an Android screen. On creation it either reuses a State retained from the
 * previous configuration, or starts a LoadDataTask. That task finds the item's metadata in the
 * local database (falling back to the server), makes sure its data row is stored, and fetches the
 * full article remotely. refreshWhenLoaded then fills the title, date, author, source, HTML body,
 * image viewer and latest comments. State carries the loaded meta and article, the current image
 * index and the scroll fraction across rotations; the menu, star button and image arrows all read
 * and change it.
 */
package by.dalviria.dayaz.android.news;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.imageloader.DisplayImageOptions;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.ClickListener;
import by.dalviria.dayaz.android.common.util.CustomHtml;
import by.dalviria.dayaz.android.common.util.DateUtil;
import by.dalviria.dayaz.android.common.util.ImageLoadListener;
import by.dalviria.dayaz.android.common.util.LogUtil;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.orm.DatabaseHelper;
import by.dalviria.dayaz.android.orm.dao.CategoryDao;
import by.dalviria.dayaz.android.orm.dao.NewsDataDao;
import by.dalviria.dayaz.android.orm.dao.NewsMetaDao;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsData;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;
import by.dalviria.dayaz.android.remote.RemoteFacade;
import by.dalviria.dayaz.android.remote.beans.Comment;
import by.dalviria.dayaz.android.remote.beans.Image;
import by.dalviria.dayaz.android.remote.beans.NewsArticle;
import by.dalviria.dayaz.android.remote.beans.NewsDataRemote;
import by.dalviria.dayaz.android.remote.beans.NewsMetaRemote;
import by.dalviria.dayaz.android.tv.channelselector.VideoViewActivity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Extends OrmLite's base activity so getHelper supplies the DatabaseHelper whose three DAOs are
 * fetched in onCreate and used on both the UI thread and the loader's background thread.
 */
public class NewsDetailsActivity extends OrmLiteBaseActivity<DatabaseHelper> {
    public static final String TAG = NewsDetailsActivity.class.getSimpleName();
    /**
     * Id handed to showDialog from the font-size menu item and matched in onCreateDialog.
     */
    private static final int DIALOG_FONT_SIZE = 1;
    RemoteFacade remoteFacade;
    CategoryDao categoryDao;
    NewsMetaDao newsMetaDao;
    NewsDataDao newsDataDao;
    DisplayImageOptions displayImageOptions;
    ImageLoader imageLoader;
    private LinearLayout newsArticleLayout;
    private ViewGroup thumbnailGallery;
    private ImageButton prevImageButton;
    private ImageButton nextImageButton;
    private ImageView currentImage;

    private TextView newsAuthor;
    private TextView newsSource;
    private TextView newsContent;

    private ScrollView scrollContainer;
    /**
     * Shared by every method here; replaced only in onCreate, where a retained instance is reused
     * so a rotation redraws without a second network load.
     */
    State state;
    private View loadingOverlay;
    private TextView nameCategory;
    private View homeButton;
    private MenuItem itemFavorites;

    /**
     * Both come from the intent extras; they feed the loader and the comment screens, while the
     * loaded meta's own id is used for tracking and commenting.
     */
    String newsId;
    String categoryId;
    private ProgressBar progressBar;
    
    private CompoundButton starButton;
    
    private LinearLayout comments;

	private GoogleAnalyticsTracker tracker;

    /**
     * Stays null when the screen is redrawn from retained state, which is why onDestroy checks it.
     */
    private LoadDataTask loadDataTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns whatever onRetainNonConfigurationInstance returned on the instance being
        // replaced, or null on a fresh start.
        state = (State) getLastNonConfigurationInstance();
        if (state == null) {
        	state = new State();
        }
        
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_news_details);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras; getExtras returns null otherwise and this line would
        // throw.
        newsId = extras.getString("newsId");
        categoryId = extras.getString("categoryId");
        
        // In the shown code this flag only picks the analytics page path prefix in onPostExecute.
        state.videoNews = extras.getBoolean("newsNewsResource", false);

        remoteFacade = new JsonRemoteFacade(new JSONRemoteClient(NetworkUtil.createHttpClient(this)));
        imageLoader = ImageLoader.getInstance(this);
        displayImageOptions = new DisplayImageOptions(true, false, true);

        DatabaseHelper helper = getHelper();
        // A failure here is only logged, so the DAO fields stay null; a later use inside the
        // loader then ends in its catch and shows the error dialog.
        try {
            categoryDao = helper.getCategoryDao();
            newsMetaDao = helper.getNewsMetaDao();
            newsDataDao = helper.getNewsDataDao();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        
        scrollContainer = (ScrollView) findViewById(R.id.scrollContainer);

        newsArticleLayout = (LinearLayout) findViewById(R.id.news_article_layout);
        // Kept hidden until refreshWhenLoaded has data to show.
        newsArticleLayout.setVisibility(View.INVISIBLE);

        thumbnailGallery = (ViewGroup) findViewById(R.id.thumbnail_gallery);
        prevImageButton = (ImageButton) findViewById(R.id.btn_previous);
        nextImageButton = (ImageButton) findViewById(R.id.btn_next);

        currentImage = (ImageView) findViewById(R.id.news_current_image);
        newsAuthor = (TextView) findViewById(R.id.news_author);
        newsSource = (TextView) findViewById(R.id.news_source);
        newsContent = (TextView) findViewById(R.id.news_content);
        comments = (LinearLayout) findViewById(R.id.comments);
        starButton = (CompoundButton) findViewById(R.id.news_star_button);
        // Fires both on taps and on setChecked from refreshWhenLoaded and the favorites menu; the
        // equality test below skips the write when storage already matches, so programmatic calls
        // don't update twice.
        starButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
		        // Before the data row is loaded, toggling the star changes nothing in storage.
		        if ( state.newsMeta != null && state.newsMeta.isDataLoaded() ) {
		    		NewsData newsData = state.newsMeta.getNewsData();
		        	if ( newsData.isFavorite() != checked ) {
		        		newsData.setFavorite(checked);
			            try {
			                newsDataDao.update(newsData);
			            } catch (SQLException e) {
			                Log.e(TAG, e.getMessage(), e);
			            }
		        	}
		        }
			}
		});
        nameCategory = (TextView)findViewById(R.id.CT_category);
        loadingOverlay = findViewById(R.id.loading);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        homeButton = findViewById(R.id.home_button);
        ClickListener clickListener = new ClickListener(this);
        homeButton.setOnTouchListener(clickListener.getOnTouchListener());

        // Either redraws at once from retained state or starts the background load.
        showNewsArticle();

		tracker = GoogleAnalyticsTracker.getInstance();
		// Started with the account id read from Config; dispatched and stopped in onDestroy.
		tracker.start(Config.getProperty("google.analytics.ua"), this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
		// Сохраняем текущий скрол
		if (scrollContainer.getChildCount() > 0) {
			// The scroll is kept as a fraction of the content height so it maps onto the new
			// layout: scrollY 600 of height 2400 stores 0.25, and after rotation with height 3000
			// refreshWhenLoaded scrolls to 750.
			View scrollableChild = scrollContainer.getChildAt(0);
	    	state.articleScrollOffset = (float)scrollContainer.getScrollY() / scrollableChild.getHeight();
	    	state.scrollY = scrollContainer.getScrollY();
		}
		// Сохраняем загруженную статью, если удалось
        return state;
    }

    @Override
    protected void onDestroy() {
        // A load still running is dropped: after a rotation the new instance loads again, and
        // this one's window is gone.
        if (loadDataTask != null) {
            // cancel(false) doesn't interrupt the background thread, but AsyncTask then calls
            // onCancelled instead of onPostExecute, so this instance's views aren't touched.
            loadDataTask.cancel(false);
        }
		// Sends queued hits before the tracker is stopped.
		tracker.dispatch();
		tracker.stop();
		super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        // Returning false means no menu is shown, so the menu exists only once the data row is
        // loaded.
        if ( state.newsMeta != null && state.newsMeta.isDataLoaded() ) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_news_details, menu);
            // Same condition that decides whether refreshWhenLoaded builds the comments block.
            menu.findItem(R.id.menu_comments).setVisible(state.newsMeta.getNewsData().isCommentAvailable() &&
                    state.newsArticle.commentCount >= 0);
            // Kept so onMenuOpened can retitle it each time the menu opens.
            itemFavorites = menu.findItem(R.id.menu_add_remove_favorites);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        boolean result = false;
        if ( state.newsMeta != null && state.newsMeta.isDataLoaded() ) {
            NewsData newsData = state.newsMeta.getNewsData();
            // Retitled on every opening because the star button may have changed the favorite
            // since the menu was built.
            itemFavorites.setTitle(newsData.isFavorite() ? R.string.menu_remove_favorite : R.string.menu_add_favorite);
            result = true;
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and then reused by showDialog; any other id yields
        // null.
        Dialog dialog = null;
        if ( id == DIALOG_FONT_SIZE ) {
            // Shadows the field with a fresh lookup of the same view, which the factory uses as
            // the text to resize.
            TextView newsContent = (TextView) findViewById(R.id.news_content);
            dialog = FontSizeDialogFactory.createDialog(this, newsContent);
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Each handled item returns true; unknown ids fall through with false.
        switch (item.getItemId()) {
            case R.id.menu_font_size:
                showDialog(DIALOG_FONT_SIZE);
        		result = true;
                break;

            case R.id.menu_comments:
                ActivityStarter.startNewsCommentsActivity(this, newsId, categoryId);
        		result = true;
                break;

            case R.id.menu_share:
                // Shares only the stored short URL as plain text through a chooser, with an empty
                // subject.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, state.newsMeta.getNewsData().getShortUrl());
        		startActivity(Intent.createChooser(intent, getResources().getString(R.string.title_select_client)));
        		result = true;
                break;

            case R.id.menu_add_remove_favorites:
                // Flips the favorite, persists it, then syncs the star; the star's listener sees
                // equal values and doesn't write again.
                try {
                    NewsData newsData = state.newsMeta.getNewsData();
                    newsData.setFavorite(!newsData.isFavorite());
                    newsDataDao.update(newsData);
                    starButton.setChecked(newsData.isFavorite());
                    Toast.makeText(getApplicationContext(), newsData.isFavorite() ? R.string.alert_msg_added_to_favorites : R.string.alert_msg_removed_from_favorites,
                            Toast.LENGTH_SHORT).show();
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
        		result = true;
                break;
        }

        return result;
    }

    public void onLogoClick(View v) {
        // Opens the log list when logging is available, otherwise the home screen.
        if (LogUtil.logAvailable) {
            ActivityStarter.startLogListActivity(this);
        } else {
            ActivityStarter.startHomeActivity(this);
        }
    }

    public void onPreviousImageClick(View v) {
        // The pre-decrement stores the new index in state before navigating; the arrows are hidden
        // at the ends, which keeps the index in range.
        navigateToImage(--state.currentImageIndex);
    }

    public void onNextImageClick(View v) {
        navigateToImage(++state.currentImageIndex);
    }

    /**
     * imageIndex must lie within the article's images or get throws; after loading, the arrows and
     * video icon are redrawn for the new index.
     */
    public void navigateToImage(int imageIndex) {
    	List<Image> images = state.newsArticle.images;
        Image image = images.get(imageIndex);
        // The view's tag is set to the URL being displayed before the load starts.
        currentImage.setTag(image.url);
        imageLoader.displayImage(image.url, currentImage, displayImageOptions, new ImageCallback(progressBar));

        this.refreshScrollImagesButtons();
        this.updateVideoIcon();
    }

    /**
     * A current image with a non-empty videoUrl opens the video player; otherwise the gallery
     * opens at the same index.
     */
    public void onImageClick(View v) {
    	List<Image> images = state.newsArticle.images;
    	Image img = images.get(state.currentImageIndex);
    	String videoUrl = img.videoUrl;
    	if ((videoUrl != null) && (!"".equals(videoUrl))) {
    		Intent videoView = new Intent();
    		videoView.setClass(this, VideoViewActivity.class);
    		Bundle extras = new Bundle();
    		// The test groups as (non-empty image title) or missing state or missing meta; in the
    		// last two cases img.title is sent as is, otherwise the news title is the fallback
    		// description.
    		if (img.title != null && (!"".equals(img.title)) || state == null ||
    				state.newsMeta == null) {
    			extras.putString("description", img.title);
    		} else {
    			extras.putString("description", state.newsMeta.getNewsData().getTitle());
    		}
    		extras.putString("video_url", videoUrl);
    		extras.putBoolean("videoNews", true);
    		videoView.putExtras(extras);
            startActivity(videoView);
    	} else {
    		// The gallery gets the whole image list plus the current index.
    		ActivityStarter.startNewsArticleGalleryActivity(this, images, state.currentImageIndex);
    	}
    }

    public void onMoreComments( View v ){
        ActivityStarter.startNewsCommentsActivity( this, state.newsMeta.getNewsId(), categoryId );
    }

    public void onLeaveComment( View v ){
        ActivityStarter.startNewsCommentingActivity( this, state.newsMeta.getNewsId(), categoryId, true );
    }

    private void showNewsArticle() {
        // onPostExecute sets the meta and the article together on success, so both are non-null
        // only after a full load, fresh or retained.
        if (state.newsMeta != null && state.newsArticle != null) {
        	refreshWhenLoaded();
        } else {
            loadDataTask = new LoadDataTask();
            loadDataTask.execute(newsId, categoryId);
        }
    }

    /**
     * Requires state.newsMeta and state.newsArticle to be non-null; it is called from
     * showNewsArticle and onPostExecute.
     */
    private void refreshWhenLoaded() {
        NewsMeta meta = state.newsMeta;
    	NewsArticle article = state.newsArticle;
        newsArticleLayout.setVisibility(View.VISIBLE);

        Category category = meta.getCategory();
        if (category != null) {
            // The label resource is chosen by the Config checks, and the category name is
            // formatted into it.
            setTitle(getString(Config.isTUTBY() ? R.string.activity_label :
            	Config.isNURKZ()? R.string.activity_label_kz : R.string.activity_label_az, category.getName()));
        }
        // Overrides the visible star set in onPostExecute whenever the meta has no category.
        starButton.setVisibility(category != null ? View.VISIBLE : View.INVISIBLE);

        // Общее
        ((TextView) findViewById(R.id.news_title)).setText(meta.getNewsData().getTitle());
        ((TextView) findViewById(R.id.news_pub_date)).setText(DateUtil.getFormattedDate(meta.getPubDate(), "dd.MM.yyyy, HH:mm"));
        starButton.setChecked(meta.getNewsData().isFavorite());

        // Текст, картинки
        if ( article.author != null && !article.author.equals("") ){
            newsAuthor.setVisibility(View.VISIBLE);
            newsAuthor.setText(getString(R.string.label_news_author, article.author));
        }

        if ( article.source != null && !article.source.equals("") ){
            newsSource.setVisibility(View.VISIBLE);
            newsSource.setText(getString(R.string.label_news_source, article.source));
        }
        
        // Turns plain web addresses in the source line into links.
        Linkify.addLinks(newsSource,Linkify.WEB_URLS);

        if (meta.getCategory() != null) {
        	nameCategory.setText(meta.getCategory().getName());
        }

        List<Image> images = article.images;
        // задаем первую картинку
        if ( images != null && !images.isEmpty() ) {
            thumbnailGallery.setVisibility(View.VISIBLE);
            String initialImageUrl = images.get(0).url;
            currentImage.setTag(initialImageUrl);
            imageLoader.displayImage(initialImageUrl, currentImage, displayImageOptions, new ImageCallback(progressBar));
            this.refreshScrollImagesButtons();
            this.updateVideoIcon();
        }

        // The whole text is converted once and kept, so its anchor spans can be copied back after
        // Linkify.
        Spanned html = CustomHtml.fromHtml( article.htmlText );
        newsContent.setText( html );
        Linkify.addLinks(newsContent,Linkify.WEB_URLS);
        // Without a movement method the link spans in the text wouldn't respond to taps.
        newsContent.setMovementMethod( LinkMovementMethod.getInstance());
        // Linkify drops the links of the HTML's anchors, so they are put back on their text.
        for (URLSpan link : html.getSpans(0, html.length(), URLSpan.class)) {
            ((Spannable) newsContent.getText()).setSpan(link, html.getSpanStart(link), html.getSpanEnd(link), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        // Комменты
        if ( meta.getNewsData().isCommentAvailable() && article.commentCount >= 0 ) {
        	// The count label is set only when a comment list came back, and rows are added only
        	// for a positive count.
        	if (article.lastComments != null) {      	
        	    ((TextView) findViewById(R.id.label_comments)).setText(getString(R.string.label_comments, Integer.valueOf(article.commentCount)));
                if (article.commentCount > 0) {
		            for (Comment c : article.lastComments) {
		                comments.addView(createCommentView(c));
		            }
                }
        	}
    	    // The all-comments button appears only when there are more than three comments.
    	    findViewById(R.id.button_all_comments).setVisibility(article.commentCount > 3 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.button_add_comment).setVisibility(View.VISIBLE);
        }
        
        
        // On a fresh load the index is 0; after a rotation this brings back the image the user had
        // reached.
        if ((state.newsArticle.images != null) && (state.newsArticle.images.size() > 0)) {
        	this.navigateToImage(state.currentImageIndex);
        }

        // Posted so the scroll runs after layout, when the child's height is known; on a fresh
        // load the offset is 0 and the view stays at the top.
        if (scrollContainer.getChildCount() > 0) {
        	View scrollableChild = scrollContainer.getChildAt(0);
        	scrollContainer.post(new Runnable() {
        		@Override
				public void run() {
        			scrollContainer.scrollTo(0, (int)(state.articleScrollOffset * scrollableChild.getHeight()));
        		}
        	});
		}
    }
    
    /**
     * Each row keeps an ExpandableComment as its tag; a click toggles it between a two-line and a
     * 100-line cap and swaps the arrow icon to match.
     */
    private View createCommentView(Comment comment) {
        ExpandableComment expComment = new ExpandableComment(comment);
        View commentView = getLayoutInflater().inflate(R.layout.list_item_comment, null);
        TextView author = (TextView) commentView.findViewById(R.id.author);
        TextView date = (TextView) commentView.findViewById(R.id.date);
        ExpTextView text = (ExpTextView) commentView.findViewById(R.id.text);
        author.setText( comment.author );
        // Shows the comment's age relative to now, as computed by DateUtil.
        date.setText( DateUtil.getTimeAgo( comment.date, new Date() ));
        text.setText( comment.spannedText );
        text.setArrowView(commentView.findViewById(R.id.hint));
        commentView.setTag(expComment);
        commentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExpandableComment exComment = (ExpandableComment) v.getTag();
				exComment.changeState();
				boolean isExpanded = exComment.isExpanded();
				// 100 lines is the expanded cap; collapsed rows show two.
				int lineMax = isExpanded ? 100 : 2;
				int hintImageResId = isExpanded ? R.drawable.collapse_comment:R.drawable.expand_comment;
				((ImageView)v.findViewById(R.id.hint)).setImageResource(hintImageResId);
				((TextView)v.findViewById(R.id.text)).setMaxLines(lineMax);
			}
		});
        return commentView;
    }    
    
    private void refreshScrollImagesButtons() {
        // With three images at index 2 the previous arrow shows and the next one is gone; images
        // must be non-null here.
        prevImageButton.setVisibility(state.currentImageIndex > 0 ? View.VISIBLE : View.GONE);
        nextImageButton.setVisibility(state.currentImageIndex < state.newsArticle.images.size() - 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * The dialog can't be dismissed by back or outside taps, and its OK button finishes the
     * activity, so a failed load always leaves the screen.
     */
    private void showErrorMessage(int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tv_error_title)
            .setMessage(resId)
            .setCancelable(false)
            .setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Shows the progress bar while an image loads and hides it when the load completes.
     */
    private class ImageCallback extends ImageLoadListener {
        private View progressBar;
        
        public ImageCallback(View progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onLoadComplete() {
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadStarted() {
        	progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads in the background and publishes to state only on success, on the UI thread.
     */
    class LoadDataTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Length the tracked title is cut to: "Weather forecast" becomes "Weather fo...".
         */
        public static final int len_str = 10;
		/**
		 * Written on the background thread and read in onPostExecute after doInBackground returns.
		 */
		private NewsMeta newsMetaResult;
        private NewsArticle articleResult;

        @Override
        protected void onPreExecute() {
            // Covers the hidden article until onPostExecute removes the overlay.
            loadingOverlay.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... args) {

            // Arguments arrive in the order showNewsArticle passes them.
            String newsId = args[0];
            String categoryId = args[1];

            try {
                Category category;
                // load the newsMeta either from the dataBase or from the server
                if (categoryId != null && !categoryId.equals("")) {
                    category = categoryDao.getByCategoryId(categoryId);
                    if (category != null) {
                        newsMetaResult = newsMetaDao.getByCategoryAndNewsId(category, newsId);
                    } else {
                        // try to find newsMeta by newsId only, regardless of category
                        List<NewsMeta> list = newsMetaDao.getByNewsId(newsId);
                        newsMetaResult = (list != null && list.size() > 0)? list.get(0) : null;
                    }
                } else {
                    List<NewsMeta> list = newsMetaDao.getByNewsId(newsId);
                    newsMetaResult = (list != null && list.size() > 0)? list.get(0) : null;
                }

                // Only a meta missing locally is fetched remotely and inserted, so later opens
                // find it in the database.
                if (newsMetaResult == null) {
                    NewsMetaRemote newsMetaRemote = remoteFacade.getMeta(newsId);
                    if (newsMetaRemote == null) {
                        Log.e(TAG, "Unable to load remote newsMeta with newsId=" +  newsId);
                        return false;
                    }
                    newsMetaResult = newsMetaDao.insertFromRemote(null, newsMetaRemote);
                }

                if (newsMetaResult.getCategory() != null) {
                    // refresh reads the category's columns from the database, so its name is
                    // available to refreshWhenLoaded.
                    categoryDao.refresh(newsMetaResult.getCategory());
                }

                // A missing data row is fetched, stored, linked to the meta and the meta row
                // updated; a stored one is refreshed from the database.
                if (!newsMetaResult.isDataLoaded()) {
                    List<NewsDataRemote> newsDataRemote = remoteFacade.getData( Collections.<String>singletonList(newsMetaResult.getNewsId()) );
                    if (newsDataRemote == null || newsDataRemote.size() == 0) {
                        Log.e(TAG, "Unable to load remote newsData with newsId=" + newsMetaResult.getNewsId());
                        return false;
                    }
                    NewsDataRemote dataRemote = newsDataRemote.get(0); 
                    NewsData newsData = newsDataDao.insertFromRemote(dataRemote);
                    newsMetaResult.setNewsData(newsData);
                    newsMetaDao.update(newsMetaResult);
                } else {
                    newsDataDao.refresh(newsMetaResult.getNewsData());
                }

                // load remote NewsArticle
                articleResult = remoteFacade.getNewsArticle(newsId);

                if (articleResult == null) {
                    Log.e(TAG, "Unable to retrieve article from server, newsId=" + newsId);
                    return false;
                }

                // convert comment HTML into spanned text
                if ( articleResult.lastComments != null ) {
                    // Parsing comment HTML here keeps that work off the UI thread, which only sets
                    // the resulting text.
                    for ( Comment comment : articleResult.lastComments ) {
                        comment.spannedText = Html.fromHtml( comment.text );
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        	// A finishing activity gets no dialog and no view updates.
        	if (NewsDetailsActivity.this.isFinishing()) {
        		return;
        	}
            // Made visible here; refreshWhenLoaded hides it again when there is no category.
            starButton.setVisibility(View.VISIBLE);
            loadingOverlay.setVisibility(View.INVISIBLE);
            if (!success ) {
            	showErrorMessage(R.string.error_load_news_article);
            } else {
            	NewsDetailsActivity.this.state.newsMeta = newsMetaResult;

            	String title = newsMetaResult.getNewsData().getTitle();
				// Titles longer than len_str keep their first ten characters plus an ellipsis.
				if(title.length() > len_str){
					title = newsMetaResult.getNewsData().getTitle().substring(0,len_str)+"...";
				}
					
            	if (!state.videoNews) {
            	// The path has the form /News/[id] followed by the shortened title, with
            	// /VideoNews/ for video news.
            	tracker.trackPageView("/News/["+newsMetaResult.getNewsId()+"]"+title);
            	}else{
            		tracker.trackPageView("/VideoNews/["+newsMetaResult.getNewsId()+"]"+title);
            	}
                // The article is stored after the meta so refreshWhenLoaded sees both set.
                NewsDetailsActivity.this.state.newsArticle = articleResult;
                refreshWhenLoaded();
            }
        }

        /**
         * Called only after a cancel from onDestroy, when there is no screen left to update.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Retained across configuration changes as the value of onRetainNonConfigurationInstance;
     * currentImageIndex and articleScrollOffset start at 0.
     */
    private static class State {
        NewsMeta newsMeta;
        NewsArticle newsArticle;
        int currentImageIndex;
        float articleScrollOffset;
        int scrollY;
        boolean videoNews;
    }
    
    /**
     * state.currentImageIndex must be a valid index into the article's images.
     */
    private void updateVideoIcon() {
    	Image img = state.newsArticle.images.get(state.currentImageIndex);
    	String videoUrl = img.videoUrl;
    	if ((videoUrl != null) && (!"".equals(videoUrl))) {
    		findViewById(R.id.news_video_image).setVisibility(View.VISIBLE);
    	} else {
    		findViewById(R.id.news_video_image).setVisibility(View.INVISIBLE);
    	}
    }

}
