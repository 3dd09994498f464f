/*
 * Builds explicit intents that open the app's screens from any Context. Each screen's arguments go
 * into a Bundle under fixed string keys that the target activity reads back. Most methods go
 * through startIntent, which sets the class, attaches the extras and starts the activity with no
 * flags. Several methods build their intents inline, and some of those set task flags. The boolean
 * under "newsNewsResource" carries the caller's isVideoNews value to the list, details and search
 * screens. Gallery arguments are sent as three parallel lists taken from the same images in the
 * same order.
 */
package by.dalviria.dayaz.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import by.dalviria.dayaz.android.AboutActivity;
import by.dalviria.dayaz.android.HomeActivity;
import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.news.NewsArticleGalleryActivity;
import by.dalviria.dayaz.android.news.NewsCommentingActivity;
import by.dalviria.dayaz.android.news.NewsCommentsActivity;
import by.dalviria.dayaz.android.news.NewsDetailsActivity;
import by.dalviria.dayaz.android.news.NewsDetailsWithScrollingActivity;
import by.dalviria.dayaz.android.news.NewsListActivity2;
import by.dalviria.dayaz.android.news.menu.SearchNewsActivity;
import by.dalviria.dayaz.android.remote.beans.Image;
import by.dalviria.dayaz.android.tv.channelselector.VideoChannelsActivity;

import java.util.ArrayList;
import java.util.List;

public final class ActivityStarter {

    /**
     * starts the news list, or the home activity for the TUT.BY build
     */
    public static void startHomeActivity(Context context) {

        // In one build configuration the news list opens with the video flag set to false. In the
        // other, HomeActivity opens with no extras.
        Intent intent;
        if(!Config.isTUTBY()) {
            intent = new Intent(context, NewsListActivity2.class);
            Bundle extras = new Bundle();
            extras.putBoolean("newsNewsResource", false);
            intent.putExtras(extras);
        }
        else
            intent = new Intent(context, HomeActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the task, the
        // activities above it are finished. Going home therefore does not stack a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * starts the about activity
     */
    public static void startAboutActivity(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    /**
     * start  news list
     *
     * @see NewsListActivity2
     */
    public static void startNewsListActivity(Context context, boolean isVideoNews) {
        // The list screen gets the caller's flag under the same key that the home path sets to
        // false.
        Bundle extras = new Bundle();
        extras.putBoolean("newsNewsResource", isVideoNews);
        startIntent(context, NewsListActivity2.class, extras);
    }

    /**
     * start TV activity selector
     */
    public static void startTVManagerActivity(final Context context, final boolean reloadChannels) {
        // The intent is built inline rather than through startIntent, but the result is the same:
        // explicit class, one extra and no flags.
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putBoolean("tv.reload.channels", reloadChannels);
        intent.putExtras(extras);
        intent.setClass(context, VideoChannelsActivity.class);
        context.startActivity(intent);
    }

    /**
     * starts activity with details of the news
     */
    public static void startNewsDetailsActivity(Context context, String newsServerId, String newsCategoryServerId, boolean isVideoNews) {
        // This method uses the same three keys as both scrolling variants, so the two details
        // screens receive one argument layout.
        Bundle bundle = new Bundle();
        bundle.putString("newsId", newsServerId);
        bundle.putString("categoryId", newsCategoryServerId);
        bundle.putBoolean("newsNewsResource", isVideoNews);
        startIntent(context, NewsDetailsActivity.class, bundle);
    }

    public static void startNewsDetailsActivityWithScrolling(Context context, String newsServerId, String newsCategoryServerId, boolean isVideoNews) {
        Bundle bundle = new Bundle();
        bundle.putString("newsId", newsServerId);
        bundle.putString("categoryId", newsCategoryServerId);
        bundle.putBoolean("newsNewsResource", isVideoNews);
        startIntent(context, NewsDetailsWithScrollingActivity.class, bundle);
    }

    /**
     * Two extras are added on top of the three shared keys. Bundle stores null arrays and null
     * titles as null values.
     */
    public static void startNewsDetailsActivityWithScrolling(Context context, String newsServerId,
                                                             String newsCategoryServerId, boolean isVideoNews,
                                                             String[] newsSearchResults, String newsResultsTitle) {
        Bundle bundle = new Bundle();
        bundle.putString("newsId", newsServerId);
        bundle.putString("categoryId", newsCategoryServerId);
        bundle.putBoolean("newsNewsResource", isVideoNews);
        bundle.putStringArray("news_search_results", newsSearchResults);
        bundle.putString("news.results.title", newsResultsTitle);
        startIntent(context, NewsDetailsWithScrollingActivity.class, bundle);
    }

    /**
     * start actvity with list of comments to news with id
     */
    public static void startNewsCommentsActivity(Context context, String newsId, String newsCategoryId) {
        Bundle bundle = new Bundle();
        bundle.putString("newsId", newsId);
        bundle.putString("categoryId", newsCategoryId);
        Intent intent = new Intent();
        intent.setClass(context, NewsCommentsActivity.class);
        intent.putExtras(bundle);
        // A comments screen already in the task is brought forward rather than stacked, and the
        // task is marked to stay out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * start actvity with commenting of news with id
     */
    public static void startNewsCommentingActivity(Context context, String newsId, String newsCategoryId) {
        // Delegates with false, so the commenting screen is told not to open all comments.
        startNewsCommentingActivity(context, newsId, newsCategoryId, false);
    }

    /**
     * start activity with commenting of news with id; the flag is passed on to the activity
     * to tell whether all comments should be opened
     */
    public static void startNewsCommentingActivity(Context context, String newsId, String newsCategoryId, boolean isCommentsToShow) {
        Bundle bundle = new Bundle();
        bundle.putString("newsId", newsId);
        bundle.putString("categoryId", newsCategoryId);
        bundle.putBoolean("newsArticleCommenting", isCommentsToShow);

        Intent intent = new Intent();
        intent.setClass(context, NewsCommentingActivity.class);
        // Only FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS is set; unlike the comments screen, there is no
        // CLEAR_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * start gallery activity for the given images, opened at the given index
     */
    public static void startNewsArticleGalleryActivity(Context context,
                                                       List<Image> imagesList,
                                                       int newsArticleCurrentImageIndex) {

        // All three lists are built from the same images in order, so index i in each list refers
        // to one image, and the current index selects across all three. A null url, video url or
        // title is added as a null entry, so the three lengths always match.
        Bundle bundle = new Bundle();
        bundle.putInt("newsArticleCurrentImageIndex", newsArticleCurrentImageIndex);
        bundle.putStringArrayList("newsArticleImageUrlsList", extractImageUrls(imagesList));
        bundle.putStringArrayList("newsArticleVideoUrlsList", extractVideoUrls(imagesList));
        bundle.putStringArrayList("newsArticleImageTitlesList", extractImageTitles(imagesList));
        startIntent(context, NewsArticleGalleryActivity.class, bundle);
    }


    /**
     * ClickListener calls this on a short press while LogUtil.logAvailable is true.
     */
    public static void startLogListActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LogListActivity.class);
        context.startActivity(intent);
    }


    /**
     * This is the shared path for plain launches: explicit class, the given extras and no flags.
     */
    private static void startIntent(Context context, Class<?> activityClass, Bundle extras) {
        Intent intent = new Intent();
        intent.setClass(context, activityClass);
        intent.putExtras(extras);
        context.startActivity(intent);
    }


    private static ArrayList<String> extractImageUrls(final List<Image> images) {
        ArrayList<String> imageUrls = new ArrayList<String>();
        // An image without a url adds null here, which keeps this list aligned with the video and
        // title lists.
        for (Image image : images) {
            imageUrls.add(image.url);
        }
        return imageUrls;
    }

    private static ArrayList<String> extractVideoUrls(final List<Image> images) {
        ArrayList<String> videoUrls = new ArrayList<String>();
        for (Image image : images) {
            videoUrls.add(image.videoUrl);
        }
        return videoUrls;
    }

    private static ArrayList<String> extractImageTitles(final List<Image> images) {
        ArrayList<String> imageTitles = new ArrayList<String>();
        for (Image image : images) {
            imageTitles.add(image.title);
        }
        return imageTitles;
    }

    /**
     * The constructor is private, so the class is only used through its static methods.
     */
    private ActivityStarter() {
    }

    /**
     * starts search activity
     */
    public static void startSearchActivity(Context context, boolean isVideoNews) {
        // The search screen gets the video flag under the same key as the list and details
        // screens.
        Bundle extras = new Bundle();
        extras.putBoolean("newsNewsResource", isVideoNews);
        startIntent(context, SearchNewsActivity.class, extras);
    }
}
