/*
 * Shows one news article inside a gesture-aware scroll view. It loads the article for a position
 * in a list of news IDs and fills in the title, date, author, source, image gallery, HTML body and
 * latest comments. initialize must run once the child views exist, and the news ID list, category
 * and receiver must be set before showArticle or startLoadArticleTask. LoadNewsDataTask drives
 * loading through LoadCallback: beforeLoad clears and hides the views, and afterLoad stores the
 * result in the shared ArticleViewState before refreshWhenLoaded fills the layout. The same state
 * object holds the position, the current image, the scroll offset and the click flag, and getState
 * exposes it.
 */
package by.dalviria.dayaz.android.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.imageloader.DisplayImageOptions;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.CustomHtml;
import by.dalviria.dayaz.android.common.util.DateUtil;
import by.dalviria.dayaz.android.common.util.DetachableResultReceiver;
import by.dalviria.dayaz.android.common.util.FontSizeUtils;
import by.dalviria.dayaz.android.common.util.ImageLoadListener;
import by.dalviria.dayaz.android.news.customview.GesturableScrollView;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.beans.Comment;
import by.dalviria.dayaz.android.remote.beans.Image;
import by.dalviria.dayaz.android.remote.beans.NewsArticle;
import by.dalviria.dayaz.android.tv.channelselector.VideoViewActivity;

import java.util.Date;
import java.util.List;

public class NewsArticleView extends GesturableScrollView {

    public static final String TAG = NewsArticleView.class.getSimpleName();
    /**
     * Mutable state shared by the load callback, image navigation and click listeners.
     * articleScrollOffset is a fraction of the scrollable child's height, not pixels:
     * refreshWhenLoaded scrolls to offset times height, so 0.5 with a 2000 px child gives 1000.
     */
    public static class ArticleViewState {
        public float articleScrollOffset;
        boolean loaded;
        NewsMeta newsMeta;
        NewsArticle newsArticle;
        int newsIndex;
        int currentImageIndex;
        boolean videoNews;
        String title;
        String categoryName;
        public String newsId;
        /**
         * Starts true so image taps work until setClickable(false) is called.
         */
        boolean clickable = true;
    }

    /**
     * Both are created in initialize and reused for every image displayed by this view.
     */
    DisplayImageOptions displayImageOptions;
    ImageLoader imageLoader;
    private ArticleViewState state;
    private ImageView currentImage;
    private ImageButton prevImageButton, nextImageButton;
    private ProgressBar imageLoadingBar;
    private TextView newsAuthor, newsSource, newsContent;
    private ViewGroup thumbnailGallery;
    private LinearLayout comments;
    /**
     * Only the newest load task is kept here; any earlier one is cancelled before it is replaced.
     */
    private LoadNewsDataTask currentTask;
    private Category category;
    private LinearLayout newsLoadingBar;
    private LinearLayout newsArticleLayout;
    /**
     * Indexed by the position given to startLoadArticleTask, so that position must be within this
     * list.
     */
    private List<String> newsMetaIds;
    private DetachableResultReceiver receiver;
    private Button allCommentsBtn, addCommentBtn;
    private ScrollView scrollContainer;

    public NewsArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NewsArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsArticleView(Context context) {
        super(context);
    }

    /**
     * Must be called after the child views are inflated, because every findViewById here would
     * otherwise return null. Each call replaces the state with a fresh object, which resets the
     * news index, image index and scroll offset. Clearing the drawable keeps an earlier picture
     * from showing before the next image loads.
     */
    public void initialize() {
        state = new ArticleViewState();
        imageLoader = ImageLoader.getInstance(getContext());
        displayImageOptions = new DisplayImageOptions(true, false, true);
        currentImage = (ImageView) findViewById(R.id.current_image);
        currentImage.setImageDrawable(null);
        currentImage.setOnClickListener(new OnImageClickListener());
        prevImageButton = (ImageButton) findViewById(R.id.btn_previous);
        nextImageButton = (ImageButton) findViewById(R.id.btn_next);
        prevImageButton.setOnClickListener(new OnPreviousImageClickListener());
        nextImageButton.setOnClickListener(new OnNextImageClickListener());
        imageLoadingBar = (ProgressBar) findViewById(R.id.image_loading_bar);
        newsLoadingBar = (LinearLayout) findViewById(R.id.news_loading_bar);
        newsArticleLayout = (LinearLayout) findViewById(R.id.news_article_layout);
        newsAuthor = (TextView) findViewById(R.id.news_author);
        newsSource = (TextView) findViewById(R.id.news_source);
        thumbnailGallery =  (ViewGroup) findViewById(R.id.thumbnail_gallery);
        newsContent = (TextView) findViewById(R.id.news_content);
        comments = (LinearLayout) findViewById(R.id.comments);
        scrollContainer = (ScrollView)findViewById(R.id.scrollContainer);
        allCommentsBtn = (Button) findViewById(R.id.button_all_comments);
        addCommentBtn = (Button)findViewById(R.id.button_add_comment);
        allCommentsBtn.setOnClickListener(new OnMoreCommentsClickListener());
        addCommentBtn.setOnClickListener(new OnLeaveCommentClickListener());
    }

    public ArticleViewState getState() {
        return state;
    }

    public void setReceiver(DetachableResultReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Loads the position stored in state.newsIndex, so call setNewsIndex first to choose the
     * article.
     */
    public void showArticle() {
        startLoadArticleTask(this, state.newsIndex);
    }

    public void stopLoading() {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
    }

    /**
     * Any running task is cancelled first, so only one load per view is tracked at a time. The
     * task gets the category ID, or null when no category is set, followed by the news ID at
     * position.
     */
    public void startLoadArticleTask(View targetArticleView, int position) {
        if (currentTask != null) {
            currentTask.cancel(true);
        }

        currentTask = new LoadNewsDataTask(targetArticleView, receiver, new LoadCallback());

        currentTask.execute(category != null ? category.getCategoryId() : null,
                newsMetaIds.get(position));
    }

    private class LoadCallback implements LoadNewsCallback {
        @Override
        public void beforeLoad() {
            // Marks the state as not ready so readers of getState know the article fields are
            // stale.
            state.loaded = false;

            // clean text
            NewsArticleView.this.newsAuthor.setText("");
            NewsArticleView.this.newsSource.setText("");
            findViewById(R.id.news_author_kz).setVisibility(View.GONE);
            findViewById(R.id.news_source_kz).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.comments_label)).setText("");
            NewsArticleView.this.allCommentsBtn.setVisibility(View.GONE);
            NewsArticleView.this.addCommentBtn.setVisibility(View.GONE);
            NewsArticleView.this.thumbnailGallery.setVisibility(View.GONE);
            NewsArticleView.this.newsContent.setText("");
            NewsArticleView.this.comments.removeAllViews();

            // hide all news article
            NewsArticleView.this.newsArticleLayout.setVisibility(View.INVISIBLE);
            NewsArticleView.this.newsLoadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void afterLoad(NewsMeta newsMetaResult, NewsArticle newsArticleResult) {
            // Results go into the state before refreshWhenLoaded, which reads them from there
            // rather than from the arguments.
            state.newsMeta = newsMetaResult;
            state.newsArticle = newsArticleResult;
            state.loaded = true;
            refreshWhenLoaded();
        }
    }

    /**
     * Previous shows only above index 0, and next only below the last index. With 3 images, index
     * 0 shows only next, index 1 shows both, and index 2 shows only previous.
     */
    private void refreshScrollImagesButtons() {
        prevImageButton.setVisibility(state.currentImageIndex > 0 ? View.VISIBLE : View.GONE);
        nextImageButton.setVisibility(state.currentImageIndex < state.newsArticle.images
                .size() - 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * The caller keeps state.currentImageIndex in step and passes a valid index; this method does
     * not change the index itself. The image view is tagged with the URL before display, then the
     * arrows and the video icon are refreshed for the new position.
     */
    public void navigateToImage(int imageIndex) {
        List<Image> images = state.newsArticle.images;
        Image image = images.get(imageIndex);

        // Display image
        currentImage.setTag(image.url);
        imageLoader.displayImage(image.url, currentImage, displayImageOptions,
                new ImageCallback(imageLoadingBar));
         refreshScrollImagesButtons();
         updateVideoIcon();
    }

    /**
     * If the current image has a non-empty video URL, the video activity opens with the image
     * title as description, falling back to the article title when the image title is empty.
     * Otherwise the gallery opens at the current index with the full image list.
     */
    public void onImageClick(View view) {
        List<Image> images = state.newsArticle.images;
        Image img = images.get(state.currentImageIndex);
        String videoUrl = img.videoUrl;

        if (videoUrl != null && !"".equals(videoUrl)) {
            // open video view
            Intent videoView = new Intent();
            videoView.setClass(getContext(), VideoViewActivity.class);
            Bundle extras = new Bundle();
            if ((img.title == null || "".equals(img.title)) && state != null && state
                    .newsMeta != null) {
                extras.putString("description", state.newsMeta.getNewsData().getTitle());
            } else {
                extras.putString("description", img.title);
            }
            extras.putString("video_url", videoUrl);
            extras.putBoolean("videoNews", true);
            videoView.putExtras(extras);
            getContext().startActivity(videoView);
        } else {
            ActivityStarter.startNewsArticleGalleryActivity(getContext(), images, state.currentImageIndex);
        }
    }

    private class OnNextImageClickListener implements OnClickListener {
        public void onClick(View v) {
            // The pre-increment updates the state before navigation. The next button is shown only
            // when a later image exists, which keeps the index in range.
            navigateToImage(++state.currentImageIndex);
        }
    }

    private class OnPreviousImageClickListener implements OnClickListener {
        public void onClick(View v) {
            // The index is decremented before navigating, and the previous button is hidden at
            // index 0.
            navigateToImage(--state.currentImageIndex);
        }
    }

    private class OnImageClickListener implements OnClickListener {
        public void onClick(View v) {
            // Taps are ignored while the state's clickable flag is false.
            if (state.clickable) {
                onImageClick(v);
            }
        }
    }

    private class OnMoreCommentsClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Relies on state.newsMeta set by afterLoad; the button is shown only by
            // refreshWhenLoaded, after a load has finished.
            ActivityStarter.startNewsCommentsActivity(v.getContext(), state.newsMeta.getNewsId(),
                    category == null?null:category.getCategoryId());
        }
    }

    private class OnLeaveCommentClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The trailing true is passed unchanged to the commenting activity starter, along with
            // the news ID and the optional category ID.
            ActivityStarter.startNewsCommentingActivity(v.getContext(), state.newsMeta.getNewsId(),
                    category==null?null:category.getCategoryId(),
                    true);
        }
    }

    /**
     * Shows the given progress view while an image loads and hides it once the load completes.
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
     * Shows the video overlay icon only when the current image carries a non-empty video URL;
     * otherwise the icon is made invisible.
     */
    private void updateVideoIcon() {
        Image img = state.newsArticle.images.get(state.currentImageIndex);
        String videoUrl = img.videoUrl;

        if (videoUrl != null && !"".equals(videoUrl)) {
            findViewById(R.id.video_image).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.video_image).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Drops the loaded data and resets the scroll offset to 0, so the next showArticle starts at
     * the top of the new article.
     */
    public void setNewsIndex(int newsIndex) {
        this.state.newsIndex = newsIndex;
        state.articleScrollOffset = 0;
        state.loaded = false;
        state.newsMeta = null;
        state.newsArticle = null;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setNewsMetaIds(List<String> newsMetaIds) {
        this.newsMetaIds = newsMetaIds;
    }

    /**
     * Only records the flag in the state, which the image click listener checks. super is not
     * called, so the View's own clickable setting stays unchanged.
     */
    @Override
    public void setClickable(boolean clickable) {
        state.clickable = clickable;
    }

    /**
     * Builds one comment row with font styles from FontSizeUtils and a date relative to now. The
     * ExpandableComment is stored as the row's tag, so the click listener can read the expand
     * state from the tapped view itself.
     */
    private View createCommentView(Comment comment) {
        ExpandableComment expComment = new ExpandableComment(comment);
        View commentView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_comment,
                null);
        TextView author = (TextView) commentView.findViewById(R.id.author);
        TextView date = (TextView) commentView.findViewById(R.id.date);
        ExpTextView text = (ExpTextView) commentView.findViewById(R.id.text);
        int styleID = 0;

        styleID = FontSizeUtils.getCurrentNewsCommentAuthorStyle(getContext());
        author.setTextAppearance(getContext(), styleID);

        styleID = FontSizeUtils.getCurrentNewsCommentDateStyle(getContext());
        date.setTextAppearance(getContext(), styleID);

        styleID = FontSizeUtils.getCurrentNewsCommentTextStyle(getContext());
        text.setTextAppearance(getContext(), styleID);

        author.setText(comment.author);
        date.setText(DateUtil.getTimeAgo(comment.date, new Date()));
        text.setText(comment.spannedText);
        text.setArrowView(commentView.findViewById(R.id.hint));
        commentView.setTag(expComment);
        commentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ExpandableComment exComment = (ExpandableComment) view.getTag();
                exComment.changeState();
                // Expanded shows up to 100 lines and collapsed shows 2, with the hint icon swapped
                // to match.
                int commentTextMaxLineCount;
                if (exComment.isExpanded()) {
                    commentTextMaxLineCount = 100;
                } else {
                    commentTextMaxLineCount = 2;
                }
                int iconResId = exComment.isExpanded() ? R.drawable.collapse_comment :
                        R.drawable.expand_comment;
                ((ImageView) view.findViewById(R.id.hint)).setImageResource(iconResId);
                ((TextView) view.findViewById(R.id.text)).setMaxLines(commentTextMaxLineCount);
            }
        });
        return commentView;
    }

    /**
     * Requires state.newsMeta and state.newsArticle to be set, as afterLoad does. It resets the
     * image index to 0, reveals the layout and fills each section in turn.
     */
    private void refreshWhenLoaded() {
        NewsMeta newsMeta = state.newsMeta;
        NewsArticle article = state.newsArticle;
        state.currentImageIndex = 0;
        // hide loading children
        newsLoadingBar.setVisibility(View.INVISIBLE);
        newsArticleLayout.setVisibility(View.VISIBLE);
        Category category = newsMeta.getCategory();

        if (category != null) {
            int titleResId;
            // The title format is chosen by app flavour (TUTBY, NURKZ or the default) and filled
            // with the category name. The state title stays unchanged when the article has no
            // category.
            if (Config.isTUTBY()) {
                titleResId = R.string.activity_label;
            } else if (Config.isNURKZ()) {
                titleResId = R.string.activity_label_kz;
            } else {
                titleResId = R.string.activity_label_az;
            }
            state.title = getContext().getString(titleResId, category.getName());
        }

        // Setup news article views
        TextView articleTitle = (TextView) findViewById(R.id.news_title);
        int styleID = FontSizeUtils.getCurrentNewsTitleStyle(getContext());
        articleTitle.setTextAppearance(getContext(), styleID);
        articleTitle.setText(newsMeta.getNewsData().getTitle());

        TextView pubDateView, newsAuthorView, newsSourceView;
        // TUTBY uses the main date, author and source views; other flavours use the _kz views,
        // which beforeLoad hid.
        if (Config.isTUTBY()) {
            pubDateView = (TextView) findViewById(R.id.news_pub_date);
            newsAuthorView = newsAuthor;
            newsSourceView = newsSource;
        } else {
            pubDateView = (TextView) findViewById(R.id.news_pub_date_kz);
            newsAuthorView = (TextView) findViewById(R.id.news_author_kz);
            newsSourceView = (TextView) findViewById(R.id.news_source_kz);
        }

        pubDateView.setVisibility(View.VISIBLE);
        if (Config.isTUTBY()) {
            pubDateView.setText(DateUtil.getFormattedDate(newsMeta.getPubDate(), "dd.MM.yyyy, HH:mm"));
        } else {
            pubDateView.setText(DateUtil.getFormattedDate(newsMeta.getPubDate(),
                    DateUtil.getLocalizedDate(getContext(), newsMeta.getPubDate(), R.string
                            .label_news_date_kz)));
        }

        // With no author, the view keeps the empty text set in beforeLoad, and the _kz view stays
        // hidden.
        if (article.author != null && !article.author.equals("")) {
            newsAuthorView.setVisibility(View.VISIBLE);
            newsAuthorView.setText(getContext().getString(R.string.label_news_author, article.author));
        }

        if (article.source != null && !article.source.equals("")) {
            newsSourceView.setVisibility(View.VISIBLE);
            if (article.source.startsWith("http://")) {
                newsSourceView.setText(getContext().getString(
                        Config.isTUTBY() ? R.string.label_news_source : R.string
                                .label_news_source_kz,
                        article.source.replace("http://", "")));
                Linkify.addLinks(newsSourceView, Linkify.WEB_URLS);
            } else {
                newsSourceView.setText(getContext().getString(
                        Config.isTUTBY() ? R.string.label_news_source : R.string
                                .label_news_source_kz,
                        article.source));
            }
        }

        if (newsMeta.getCategory() != null) {
            state.categoryName = newsMeta.getCategory().getName();
        }

        List<Image> images = article.images;

        // With images, the gallery is shown and the first image starts loading. navigateToImage
        // below loads index 0 again and sets the arrows and icon.
        if (images != null && !images.isEmpty()) {
            thumbnailGallery.setVisibility(View.VISIBLE);
            String initialImageUrl = images.get(0).url;
            currentImage.setTag(initialImageUrl);
            imageLoader.displayImage(initialImageUrl, currentImage, displayImageOptions,
                    new ImageCallback(imageLoadingBar));
            refreshScrollImagesButtons();
            updateVideoIcon();
        }

        // Load news content
        styleID = FontSizeUtils.getCurrentNewsDetailsContentStyle(getContext());
        newsContent.setTextAppearance(getContext(), styleID);
        // CustomHtml turns the HTML into spans, Linkify then marks bare web URLs, and
        // LinkMovementMethod makes the links tappable.
        Spanned html = CustomHtml.fromHtml(article.htmlText);
        newsContent.setText(html);
        Linkify.addLinks(newsContent, Linkify.WEB_URLS);
        newsContent.setMovementMethod(LinkMovementMethod.getInstance());
        // Linkify drops the links of the HTML's anchors, so they are put back on their text.
        for (URLSpan link : html.getSpans(0, html.length(), URLSpan.class)) {
            ((Spannable) newsContent.getText()).setSpan(link, html.getSpanStart(link),
                    html.getSpanEnd(link), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Add comments
        if (newsMeta.getNewsData().isCommentAvailable() && article.commentCount >= 0) {
            // Reached only when comments are enabled and commentCount is zero or more. The label
            // shows the count even when it is zero, and rows are added from lastComments only when
            // the count is positive.
            if (null != article.lastComments) {
                TextView commentsLabel = (TextView) findViewById(R.id.comments_label);
                styleID = FontSizeUtils.getCurrentNewsCommentAuthorStyle(getContext());
                commentsLabel.setTextAppearance(getContext(), styleID);
                commentsLabel.setText(getContext().getString(R.string.label_comments,
                        article.commentCount));
                if (article .commentCount > 0) {
                    for (Comment comment : article.lastComments) {
                        comments.addView(createCommentView(comment));
                    }
                }
            }
            // The all-comments button appears only for more than 3 comments: a count of 3 leaves
            // it invisible, and 4 shows it.
            allCommentsBtn.setVisibility(article.commentCount > 3 ? View.VISIBLE : View.INVISIBLE);
            addCommentBtn.setVisibility(View.VISIBLE);
        }

        // currentImageIndex was reset to 0 above, so this re-displays the first image through the
        // normal navigation path.
        if (state.newsArticle.images != null && state.newsArticle.images.size() > 0) {
            navigateToImage(state.currentImageIndex);
        }
        // Posting defers the scroll until after layout, when the child's height is known. The
        // stored fraction is then turned into pixels, so 0.25 of an 800 px child scrolls to 200.
        if (scrollContainer.getChildCount() > 0) {
            final View scrollableChild = scrollContainer.getChildAt(0);
            scrollContainer.post(new Runnable() {
                @Override
                public void run() {
                    scrollContainer.scrollTo(0, (int)(state.articleScrollOffset * scrollableChild.getHeight()));
                }
            });
        }
    }
}
