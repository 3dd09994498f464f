/*
 * Collects the names that the ORM entities, the DAO queries and the content URIs share: the
 * provider authority, the path segments, the column names grouped by table, and the News type that
 * mixes those column sets in and builds category URIs. The DAOs in this package import these
 * column constants for their where and order clauses, so each string here has to match the column
 * name the entity maps. buildByCategoryUri and getCategoryId must agree on the position of the
 * category segment.
 */
package by.dalviria.dayaz.android.orm;

import android.net.Uri;
import android.provider.BaseColumns;

import by.dalviria.dayaz.android.common.Config;

public class ContentProviderContract {

    /**
     * The private constructor leaves the class as a holder of constants and nested types only.
     */
    private ContentProviderContract() {
    }

    public static final String CONTENT_AUTHORITY = "by.dalviria.dayaz.android";

    /**
     * Every content URI below is built from this root by appending path segments.
     */
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_FAVORITES = "favorites";
    public static final String PATH_NEWS = "news";
    public static final String PATH_CATEGORIES = "categories";

    public interface CategoryColumns {
        String CATEGORY_ID = "category_id";
        String CATEGORY_NAME = "category_name";
        String CATEGORY_ORDER = "category_order";
        String CATEGORY_VIDEO = "category_video";
        String CATEGORY_HIDDEN = "category_hidden";
        String CATEGORY_UPDATED = "category_updated";
        String CATEGORY_UPDATED_LOCAL = "category_updated_local";
        String DISPLAY_TYPE = "display_type";
        String SORT_TYPE = "sort_type";
        String SORT_PARAMS = "sort_params";
    }

    public interface NewsDataColumns {
        String NEWS_TITLE = "news_title";
        String NEWS_SUMMARY = "news_summary";
        String NEWS_COMMENT_AVAILABLE = "comment_available";
        String NEWS_SHORT_URL = "news_short_url";
        String NEWS_IMAGE_URL = "news_image_url";
        String NEWS_FAVORITE = "news_favorite";
    }

    public interface NewsMetaColumns {
        String NEWS_PUB_DATE = "news_pub_date";
        String NEWS_ORDER = "news_order";
        String NEWS_CATEGORY_ID = "_category_id";
        String NEWS_DATA_ID = "_news_data_id";
        String NEWS_DELETED = "news_deleted";
        String NEWS_LONGITUDE = "news_longitude";
        String NEWS_LATITUDE = "news_latitude";
    }

    public interface SearchColumns {
        String SEARCH_REQUEST = "search_request";
        String SEARCH_ORDER = "search_request";
    }

    /**
     * Implements all three column interfaces and BaseColumns, so callers reach every column name,
     * plus _ID, through News.
     */
    public static class News implements CategoryColumns, NewsMetaColumns, NewsDataColumns, BaseColumns {

        public static final String NEWS_ID = "news_id";
        /**
         * These strings are ready for a query's sort argument; DEFAULT_SORT reads "news_order
         * ASC".
         */
        public static final String DEFAULT_SORT = NEWS_ORDER + " ASC";
        public static final String BY_CATEGORY_SORT = CATEGORY_ORDER + " ASC";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." +
                                                  (Config.isTUTBY() ? "tutby" : Config.isTUTBY() ? "nurkz" : "dayaz") + "" +
                                                  ".news";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." +
                                                       (Config.isTUTBY() ? "tutby" : Config.isTUTBY() ? "nurkz" : "dayaz") +
                                                       ".newsItem";

        /**
         * CONTENT_URI ends in the segment news, and NEWS_FAVORITES_URI appends favorites after it.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NEWS).build();
        public static final Uri NEWS_FAVORITES_URI = CONTENT_URI.buildUpon().appendPath(PATH_FAVORITES).build();

        /**
         * Builds the path news/categories/<categoryId> and appends limit/<count> only when count
         * is positive, so a count of 0 or below gives a URI with no limit. For categoryId 42 and
         * count 10 the path is news/categories/42/limit/10.
         */
        public static Uri buildByCategoryUri(String categoryId, int count) {
            Uri.Builder builder = CONTENT_URI.buildUpon()
                                             .appendPath(PATH_CATEGORIES)
                                             .appendPath(categoryId);
            if (count > 0) {
                builder.appendPath("limit")
                       .appendPath(Integer.toString(count));
            }

            return builder.build();
        }

        /**
         * Reads the category id back as the third path segment, matching the layout from
         * buildByCategoryUri: for news/categories/42/limit/10 the segments are news, categories,
         * 42, limit, 10, so index 2 gives 42. A URI with fewer than three segments makes get(2)
         * throw IndexOutOfBoundsException.
         */
        public static String getCategoryId(Uri uri) {
            return uri.getPathSegments().get(2);
        }

    }
}
