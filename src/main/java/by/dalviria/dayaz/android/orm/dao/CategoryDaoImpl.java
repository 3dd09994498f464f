/*
 * Implements CategoryDao on OrmLite's BaseDaoImpl, turning each lookup into a where clause on the
 * column names from ContentProviderContract. Every list query sorts by category order ascending
 * and filters on the video flag, so video and non-video categories come back separately. Remote
 * beans are either copied into new rows or used to rewrite name, order and display type in place.
 * Batch updates run in one transaction through the TransactionManager.
 */
package by.dalviria.dayaz.android.orm.dao;

import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.remote.beans.CategoryRemote;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import static by.dalviria.dayaz.android.orm.ContentProviderContract.CategoryColumns.CATEGORY_HIDDEN;
import static by.dalviria.dayaz.android.orm.ContentProviderContract.CategoryColumns.CATEGORY_ID;
import static by.dalviria.dayaz.android.orm.ContentProviderContract.CategoryColumns.CATEGORY_NAME;
import static by.dalviria.dayaz.android.orm.ContentProviderContract.CategoryColumns.CATEGORY_ORDER;
import static by.dalviria.dayaz.android.orm.ContentProviderContract.CategoryColumns.CATEGORY_VIDEO;
import static by.dalviria.dayaz.android.orm.ContentProviderContract.CategoryColumns.DISPLAY_TYPE;

public class CategoryDaoImpl extends BaseDaoImpl<Category, Integer> implements CategoryDao {

    /**
     * Built on the same connection source as the DAO, so the batch updates in update(List) run
     * against the same database.
     */
    private final TransactionManager transactionManager;

    public CategoryDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Category.class);
        transactionManager = new TransactionManager(connectionSource);
    }

    @Override
    public List<Category> getAll() throws SQLException {
        return getAllInternal(false);
    }

    @Override
    public List<Category> getAllVideo() throws SQLException {
        return getAllInternal(true);
    }

    /**
     * Returns only the rows whose video flag equals the argument, in ascending category order, so
     * getAll leaves out video categories.
     */
    private List<Category> getAllInternal(boolean video) throws SQLException {
        QueryBuilder<Category, Integer> builder = queryBuilder();
        builder.where()
               .eq(CATEGORY_VIDEO, video);
        builder.orderBy(CATEGORY_ORDER, true);

        return query(builder.prepare());
    }

    @Override
    public List<Category> getVisible(boolean visible) throws SQLException {
        return getVisibleInternal(visible, false);
    }

    @Override
    public List<Category> getVisibleVideo(boolean visible) throws SQLException {
        return getVisibleInternal(visible, true);
    }

    /**
     * The visible argument is negated into the stored hidden flag. getVisible(true) matches rows
     * with hidden false, and getVisible(false) matches the hidden ones; both are also limited to
     * the given video flag.
     */
    private List<Category> getVisibleInternal(boolean visible, boolean video) throws SQLException {
        QueryBuilder<Category, Integer> builder = queryBuilder();
        builder.where()
               .eq(CATEGORY_HIDDEN, !visible)
               .and()
               .eq(CATEGORY_VIDEO, video);
        builder.orderBy(CATEGORY_ORDER, true);

        return query(builder.prepare());
    }

    @Override
    public Category getByCategoryId(String id) throws SQLException {
        // Matches on the string category id column, not on the DAO's integer key. queryForFirst
        // returns null when nothing matches, and the first row when several do.
        PreparedQuery<Category> preparedQuery = queryBuilder().where().eq(CATEGORY_ID, id).prepare();
        return queryForFirst(preparedQuery);
    }

    @Override
    public int insertFromRemote(CategoryRemote remote) throws SQLException {
        Category category = new Category();
        category.setCategoryId(remote.categoryId);
        category.setName(remote.name);
        category.setOrder(remote.order);
        category.setVideo(remote.isVideo);
        category.setDisplayType(remote.display_type);

        return create(category);
    }

    @Override
    public void updateFromRemote(String id, CategoryRemote remote) throws SQLException {
        UpdateBuilder<Category, Integer> builder = updateBuilder();
        builder.updateColumnValue(CATEGORY_NAME, remote.name);
        builder.updateColumnValue(CATEGORY_ORDER, remote.order);
        builder.updateColumnValue(DISPLAY_TYPE, remote.display_type);
        builder.where().eq(CATEGORY_ID, id);

        update(builder.prepare());
    }

    @Override
    public void update(final List<Category> categories) throws SQLException {
        transactionManager.callInTransaction(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (Category category : categories) {
                    CategoryDaoImpl.this.update(category);
                }
                return null;
            }
        });
    }

}
