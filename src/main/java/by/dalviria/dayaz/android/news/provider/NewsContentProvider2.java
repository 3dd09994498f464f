/*
 * A read-only content provider serves news rows from the SQLite database that ORMLite's
 * OpenHelperManager shares. Each URI is matched to one of three codes, and query turns that code
 * into a SelectionBuilder that names a table or join and adds fixed filters. The caller's
 * selection is then added, and the query runs, with a row limit for the limit URI. Insert, update
 * and delete always throw UnsupportedOperationException, and query and getType throw it for URIs
 * that match no code. The Tables and Qualified constants build the join text so that column names
 * shared by several tables are qualified by table.
 */
package by.dalviria.dayaz.android.news.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import by.dalviria.dayaz.android.common.util.SelectionBuilder;
import by.dalviria.dayaz.android.orm.ContentProviderContract;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class NewsContentProvider2 extends ContentProvider {

    /**
     * Column names prefixed with their table, so join ON clauses and filters can tell apart the
     * _id columns that categories and news_data both have.
     */
    public interface Qualified {
        String NEWS_DATA_ID = Tables.NEWS_DATA + "." + "_id";
        String NEWS_META_NEWS_DATA_ID = Tables.NEWS_META + "." + "_news_data_id";
        String NEWS_META_CATEGORY_ID = Tables.NEWS_META + "." + "_category_id";

        String CATEGORY_ID = Tables.CATEGORIES + "." + "_id";
        String CATEGORY_CATEGORY_ID = Tables.CATEGORIES + "." + "category_id";
    }

    private static final String TAG = NewsContentProvider2.class.getSimpleName();

    /**
     * Match codes returned by sUriMatcher; query and getType switch on them.
     */
    private static final int CATEGORY_ID_NEWS = 100;
    private static final int CATEGORY_ID_NEWS_LIMIT = 101;
    private static final int NEWS_FAVORITES = 102;

    /**
     * Built once when the class loads and shared by all provider instances; UriMatcher.NO_MATCH
     * (-1) is returned for unknown URIs.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    private SQLiteOpenHelper helper;
    
    public interface Tables {
        String CATEGORIES = "categories";
        String NEWS_META = "news_meta";
        String NEWS_DATA = "news_data";

        /**
         * The left outer joins keep a category row even when it has no news_meta or news_data, so
         * buildExpandedSelection must filter out rows where _news_data_id is null or 0 to list
         * only articles whose body is loaded.
         */
        String CATEGORY_JOIN_NEWS_META_NEWS_DATA = CATEGORIES
                + " LEFT OUTER JOIN " + NEWS_META + " ON "
                + Qualified.CATEGORY_ID + "=" + Qualified.NEWS_META_CATEGORY_ID
                + " LEFT OUTER JOIN " + NEWS_DATA + " ON "
                + Qualified.NEWS_META_NEWS_DATA_ID + "=" + Qualified.NEWS_DATA_ID;
        
        /**
         * The inner join keeps only meta rows that have a matching news_data row, while the
         * category is joined optionally.
         */
        String NEWS_META_JOIN_NEWS_DATA_CATEGORIES = NEWS_META
                + " INNER JOIN " + NEWS_DATA
                + " ON " + Qualified.NEWS_META_NEWS_DATA_ID + "=" + Qualified.NEWS_DATA_ID
                + " LEFT OUTER JOIN " + CATEGORIES
                + " ON " + Qualified.NEWS_META_CATEGORY_ID + "=" + Qualified.CATEGORY_ID;
    }

    /**
     * A "*" matches any text in exactly one path segment, so news/categories/abc gives
     * CATEGORY_ID_NEWS and news/categories/abc/limit/20 gives CATEGORY_ID_NEWS_LIMIT.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "by.dalviria.dayaz.android";

        matcher.addURI(authority, "news/categories/*", CATEGORY_ID_NEWS);
        matcher.addURI(authority, "news/categories/*/limit/*", CATEGORY_ID_NEWS_LIMIT);
        matcher.addURI(authority, "news/favorites", NEWS_FAVORITES);

        return matcher;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        // Gets the helper from ORMLite's OpenHelperManager for this context instead of creating a
        // new SQLiteOpenHelper.
        helper = OpenHelperManager.getHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);
        final SelectionBuilder builder = buildExpandedSelection(uri, match);

        // The caller's selection is added to the fixed filters that buildExpandedSelection already
        // set.
        builder.where(selection, selectionArgs);
        Cursor cursor;
        if (match == CATEGORY_ID_NEWS_LIMIT) {
            // For news/categories/{id}/limit/{n} the segments are news, categories, id, limit, n,
            // so index 4 is n. parseInt throws NumberFormatException on non-numeric text, and the
            // round trip normalises the value, for example "020" becomes "20".
            String limitStr = uri.getPathSegments().get(4);
            int limit = Integer.parseInt(limitStr);
            cursor = builder.query(db, projection, null, null, sortOrder, Integer.toString(limit));
        } else {
            cursor = builder.query(db, projection, sortOrder);
        }
        return cursor;
    }

    /**
     * Both category codes query the category/meta/data join. mapToTable resolves the bare _id and
     * news_id to news_meta and category_id to categories, so projections and sort orders can use
     * unqualified names. The filters keep rows of the requested category whose body is loaded,
     * that are not marked deleted, and whose category has been synced at least once.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
        case CATEGORY_ID_NEWS:
        case CATEGORY_ID_NEWS_LIMIT: {
            final String categoryId = ContentProviderContract.News
                    .getCategoryId(uri);
            return builder
                    .table(Tables.CATEGORY_JOIN_NEWS_META_NEWS_DATA)
                    .mapToTable("_id",
                            Tables.NEWS_META)
                    .mapToTable("category_id",
                            Tables.CATEGORIES)
                    .mapToTable("news_id",
                            Tables.NEWS_META)
                    .where(Qualified.CATEGORY_CATEGORY_ID + "=?", categoryId)
                    .where("_news_data_id<>0 AND _news_data_id IS NOT NULL")
                    .where("news_deleted<>1")
                    .where("category_updated IS NOT NULL");
        }

        
        // Favorites come from news_data alone, with no category join, so they stay visible even
        // when their meta row is marked deleted.
        case NEWS_FAVORITES:
            return builder.table(Tables.NEWS_DATA).where("news_favorite=1");

        default: {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        }
    }

    @Override
    public String getType(Uri uri) {
        // All three codes report the same news content type.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CATEGORY_ID_NEWS:
            case CATEGORY_ID_NEWS_LIMIT:
            case NEWS_FAVORITES:
                return ContentProviderContract.News.CONTENT_TYPE;
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

}
