/*
 * Opens the app's SQLite database through OrmLite, creates the four entity tables on first run and
 * rebuilds them on most upgrades. It also hands out one lazily built DAO per entity. The file name
 * is picked from Config when the class loads, so each app flavour keeps its own database file.
 * Every DAO is built on the helper's connection source, and each getter caches its instance, so
 * repeated calls on the same helper return the same object.
 */
package by.dalviria.dayaz.android.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.orm.dao.CategoryDao;
import by.dalviria.dayaz.android.orm.dao.CategoryDaoImpl;
import by.dalviria.dayaz.android.orm.dao.NewsDataDao;
import by.dalviria.dayaz.android.orm.dao.NewsDataDaoImpl;
import by.dalviria.dayaz.android.orm.dao.NewsMetaDao;
import by.dalviria.dayaz.android.orm.dao.NewsMetaDaoImpl;
import by.dalviria.dayaz.android.orm.dao.SearchDao;
import by.dalviria.dayaz.android.orm.dao.SearchDaoImpl;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsData;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.orm.entities.Search;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Raising this number makes the framework call onUpgrade on devices that hold an older
     * database version.
     */
    private static final int DATABASE_VERSION = 18;
    private static final String DATABASE_NAME = Config.isTUTBY()
                                                ? "tutby_orm.db"
                                                : Config.isNURKZ() ? "nurkz_orm.db" : "dayaz_orm.db";

    private NewsDataDao newsDataDao;
    private NewsMetaDao newsMetaDao;
    private CategoryDao categoryDao;
    private SearchDao   searchDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, NewsMeta.class);
            TableUtils.createTable(connectionSource, NewsData.class);
            TableUtils.createTable(connectionSource, Search.class);
        }
        catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            if (oldVersion == 16 && newVersion == 17) {
                TableUtils.createTable(connectionSource, Search.class);
            }
            else {
                TableUtils.dropTable(connectionSource, NewsData.class, true);
                TableUtils.dropTable(connectionSource, NewsMeta.class, true);
                TableUtils.dropTable(connectionSource, Category.class, true);
                TableUtils.dropTable(connectionSource, Search.class, true);
                onCreate(sqLiteDatabase, connectionSource);
            }
        }
        catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Built on the first call and cached in the field. If the constructor throws SQLException, the
     * field stays null and the next call tries again.
     */
    public NewsDataDao getNewsDataDao() throws SQLException {
        if (newsDataDao == null) {
            newsDataDao = new NewsDataDaoImpl(getConnectionSource());
        }

        return newsDataDao;
    }

    public NewsMetaDao getNewsMetaDao() throws SQLException {
        if (newsMetaDao == null) {
            newsMetaDao = new NewsMetaDaoImpl(getConnectionSource());
        }

        return newsMetaDao;
    }

    public CategoryDao getCategoryDao() throws SQLException {
        if (categoryDao == null) {
            categoryDao = new CategoryDaoImpl(getConnectionSource());
        }

        return categoryDao;
    }

    public SearchDao getSearchDao() throws SQLException {
        if (searchDao == null) {
            searchDao = new SearchDaoImpl(getConnectionSource());
        }

        return searchDao;
    }

}
