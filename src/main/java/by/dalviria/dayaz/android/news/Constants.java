/*
 * Shared keys, status codes, formats and sizes used across the news screens, tasks and services.
 */
package by.dalviria.dayaz.android.news;

public class Constants {

    /* bundle / intent keys */

    public static final String NEWS_ID_BUNDLE_KEY = "newsId";

    public static final String NEWS_URL_BUNDLE_KEY = "newsUrl";

    public static final String CATEGORY_ID_BUNDLE_KEY = "categoryId";

    public static final String NEWS_ARTICLE_IMAGES_URLS_BUNDLE_KEY = "newsArticleImageUrlsList";

    public static final String NEWS_ARTICLE_VIDEO_URLS_BUNDLE_KEY = "newsArticleVideoUrlsList";

    public static final String VIDEO_NEWS_KEY = "newsNewsResource";

    public static final String NEWS_ARTICLE_IMAGES_TITLES_BUNDLE_KEY = "newsArticleImageTitlesList";

    public static final String NEWS_ARTICLE_CURRENT_IMAGE_INDEX_BUNDLE_KEY = "newsArticleCurrentImageIndex";

    public static final String NEWS_ARTICLE_COMMENTING = "newsArticleCommenting";

    /**
     * Status codes 1 to 8 are sent through result receivers; LoadNewsDataTask sends 7 on success
     * and 8 on failure.
     */
    public static final int STATUS_CATEGORIES_SYNCING_RUNNING = 1;

    public static final int STATUS_CATEGORIES_SYNCING_ERROR = 2;

    public static final int STATUS_CATEGORIES_SYNCING_FINISHED = 3;

    public static final int STATUS_REFRESH_CATEGORY_STARTED = 4;

    public static final int STATUS_REFRESH_CATEGORY_FINISHED = 5;

    public static final int STATUS_LOAD_ARTICLE_STARTED = 6;

    public static final int STATUS_LOAD_ARTICLE_FINISHED = 7;

    public static final int STATUS_LOAD_ARTICLE_ERROR = 8;

    /**
     * Date patterns: this one shows a two-digit year, NEWS_ARTICLE_DATE_FORMAT a four-digit one,
     * and the KZ variant the month name with no year.
     */
    public static final String NEWS_DATE_FORMAT = "dd.MM.yy HH:mm";

    /**
     * Time only, without any date part.
     */
    public static final String IT_5_NEWS_DATE_FORMAT = "HH:mm";

    public static final String NEWS_ARTICLE_DATE_FORMAT = "dd.MM.yyyy, HH:mm";

    public static final String NEWS_ARTICLE_DATE_FORMAT_KZ = "dd MMMM HH:mm";

    public static final String NEWS_SEARCH_RESULTS = "news_search_results";

    public static final String NEWS_RESULTS_TITLE = "news.results.title";

    public static final String CHANNEL_SETTINGS = "CHANNEL_SETTINGS";

    public static final String LAST_NOTIFICATION = "LAST_NOTIFICATION";

    public static final int COMMENTS_NEGATIVE = -1;

    /**
     * The first comments request takes 15 items and each later one 10, so three loads cover 15 +
     * 10 + 10 = 35 comments.
     */
    public static final int COMMENTS_INITIAL_PORTION_SIZE = 15;

    public static final int COMMENTS_PORTION_SIZE = 10;

    public static final int COMMENTS_COUNT_AT_NEWS_DETAILS = 3;

    public static final String NEWS_ARTICLE_ENCODING = "utf-8";

    public static final String NEWS_ARTICLE_MIME_TYPE = "text/html";

    public static final String TV_RELOAD_CHANNELS = "tv.reload.channels";

    public static final String VIEV_SETTINGS = "VIEW_SETTINGS";

    public static final String LAST_VISITED_CHANNEL = "LAST_CHANNEL";

    public static final long TIME_CLICK = 5000;

    /**
     * Starts and ends with a slash, so file names can be appended directly.
     */
    public static final String CACHE_DIR_NAME = "/Android/data/by.dalviria.dayaz.android/cache/";

    /**
     * Line limits for a comment text: 2 while collapsed, 100 once expanded.
     */
    public static final int COMMENT_COLLAPSED_LINE_COUNT = 2;

    public static final int COMMENT_EXPANDED_LINE_COUNT = 100;

    // Количество новостей, загружаемых за один запрос
    public final static int NEWS_PORTION_SIZE =  7;

    /**
     * At 7 news per request, 100 news take 14 full requests (98 news) plus a partial fifteenth.
     */
    public static final int NEWS_MAXIMUM_PER_CATEGORY = 100;

    /**
     * Video lists load 10 at a time.
     */
    public static final int VIDEOS_PORTION_SIZE = 10;
}
