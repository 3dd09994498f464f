/*
 * Implements NewsMetaDao on OrmLite. Each NewsMeta row ties a news id to a category and, through a
 * link column, to its NewsData row. Listings read rows sorted by the stored order column, so
 * applySort, which rewrites that column from a comparator, decides the order that later readers
 * see. Paging walks an OrmLite iterator and skips rows in Java rather than in SQL. Batch writes go
 * through a TransactionManager built on the DAO's connection source.
 */
package by.dalviria.dayaz.android.orm.dao;

import by.dalviria.dayaz.android.common.domain.LocationAware;
import by.dalviria.dayaz.android.common.sort.ComparatorFactory;
import by.dalviria.dayaz.android.common.sort.RegionCoordinatesMapping;
import by.dalviria.dayaz.android.orm.ContentProviderContract;
import by.dalviria.dayaz.android.orm.ContentProviderContract.NewsMetaColumns;
import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.beans.NewsMetaRemote;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectIterator;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import static by.dalviria.dayaz.android.orm.ContentProviderContract.NewsMetaColumns.NEWS_CATEGORY_ID;
import static by.dalviria.dayaz.android.orm.ContentProviderContract.NewsMetaColumns.NEWS_DATA_ID;
import static by.dalviria.dayaz.android.orm.ContentProviderContract.NewsMetaColumns.NEWS_ORDER;

public class NewsMetaDaoImpl extends BaseDaoImpl<NewsMeta, Integer> implements NewsMetaDao {

    private final TransactionManager transactionManager;

    public NewsMetaDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, NewsMeta.class);
        transactionManager = new TransactionManager(connectionSource);
    }

    @Override
    public List<NewsMeta> getByCategory(Category category, int offset, int limit) throws SQLException {
        QueryBuilder<NewsMeta, Integer> builder = queryBuilder();
        builder.where().eq(NEWS_CATEGORY_ID, category.getId());
        builder.orderBy(NEWS_ORDER, true);

        SelectIterator<NewsMeta, Integer> iterator = null;
        try {
            iterator = (SelectIterator<NewsMeta, Integer>) iterator(builder.prepare());
            return subList(iterator, offset, limit);
        }
        finally {
            if (iterator != null) {
                iterator.close();
            }
        }
    }

    @Override
    public List<NewsMeta> getByCategory(Category category) throws SQLException {
        return getByCategory(category, 0, -1);
    }

    @Override
    public List<String> getNewsIdsByCategory(Category category) throws SQLException {
        List<NewsMeta> metas = getByCategory(category);

        List<String> ids = new ArrayList<>();
        for (NewsMeta meta : metas) {
            ids.add(meta.getNewsId());
        }

        return ids;
    }

    @Override
    public NewsMeta getByCategoryAndNewsId(Category category, String id) throws SQLException {
        QueryBuilder<NewsMeta, Integer> builder = queryBuilder();
        builder.where()
               .eq(NewsMetaColumns.NEWS_CATEGORY_ID, category.getId())
               .and()
               .eq(ContentProviderContract.News.NEWS_ID, id);

        return queryForFirst(builder.prepare());
    }

    @Override
    public List<NewsMeta> getByNewsId(String newsId) throws SQLException {
        QueryBuilder<NewsMeta, Integer> builder = queryBuilder();
        builder.where().eq(ContentProviderContract.News.NEWS_ID, newsId);
        builder.orderBy(NEWS_CATEGORY_ID, true);

        return query(builder.prepare());
    }

    @Override
    public NewsMeta insertFromRemote(Category category, NewsMetaRemote remote) throws SQLException {
        NewsMeta newsMeta = new NewsMeta();
        newsMeta.setCategory(category);
        newsMeta.setNewsId(remote.id);
        newsMeta.setPubDate(remote.pubDate);

        LocationAware coordinates = RegionCoordinatesMapping.getInstance().getCoordinatesByRegion(remote.region);
        if (coordinates != null) {
            newsMeta.setLatitude(coordinates.getLatitude());
            newsMeta.setLongitude(coordinates.getLongitude());
        }

        create(newsMeta);
        return newsMeta;
    }

    @Override
    public boolean hasNotLoaded(Category category) throws SQLException {
        QueryBuilder<NewsMeta, Integer> builder = queryBuilder();
        Where<NewsMeta, Integer> where = builder.where();
        where.and(where.eq(NEWS_CATEGORY_ID, category.getId()),
                  where.or(where.isNull(NEWS_DATA_ID), where.eq(NEWS_DATA_ID, 0)));
        PreparedQuery<NewsMeta> query = builder.prepare();

        NewsMeta entry = queryForFirst(query);

        return entry != null;
    }

    @Override
    public void update(final List<NewsMeta> metaList) throws SQLException {
        transactionManager.callInTransaction(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (NewsMeta meta : metaList) {
                    NewsMetaDaoImpl.this.update(meta);
                }
                return null;
            }
        });
    }

    @Override
    public void applySort(Category category) throws SQLException {
        final List<NewsMeta> metaList = getByCategory(category);
        Comparator comparator = ComparatorFactory.getComparatorForEntity(category);

        Collections.sort(metaList, comparator);

        transactionManager.callInTransaction(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                int order = 0;
                for (NewsMeta meta : metaList) {
                    meta.setOrder(order++);
                    update(meta);
                }
                return null;
            }
        });
    }

    /**
     * Walks the iterator from its start: rows before offset are read and discarded, then rows are
     * collected until limit of them are taken or the iterator runs out. With offset 2 and limit 3
     * over rows r0 to r6, it returns r2, r3 and r4 and stops reading. The caller closes the
     * iterator.
     */
    private <T, ID> List<T> subList(SelectIterator<T, ID> iterator, int offset, int limit) {
        List<T> metas = new ArrayList<>();
        int index = 0;
        int count = 0;
        while ((limit <= 0 || count < limit) && iterator.hasNext()) {
            T meta = iterator.next();
            if (index >= offset) {
                metas.add(meta);
                count++;
            }
            index++;
        }

        return metas;
    }

}
