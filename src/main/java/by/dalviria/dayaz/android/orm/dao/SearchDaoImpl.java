/*
 * Saves search requests and returns the stored strings that begin with a given prefix, in
 * ascending order of the request text. Paging reads an OrmLite iterator and skips rows in Java,
 * using the same offset and limit rule as NewsMetaDaoImpl.
 */
package by.dalviria.dayaz.android.orm.dao;

import by.dalviria.dayaz.android.orm.entities.Search;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectIterator;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import static by.dalviria.dayaz.android.orm.ContentProviderContract.SearchColumns.SEARCH_REQUEST;

public class SearchDaoImpl extends BaseDaoImpl<Search, Integer> implements SearchDao {

    public SearchDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Search.class);
    }

    @Override
    public List<String> getSearchRequests(String prefix) throws SQLException {
        return getSearchRequests(prefix, 0, 5);
    }

    @Override
    public List<String> getSearchRequests(String prefix, int offset, int limit) throws SQLException {
        QueryBuilder<Search, Integer> builder = queryBuilder();
        builder.where().like(SEARCH_REQUEST, prefix + '%');
        builder.orderBy(SEARCH_REQUEST, true);

        SelectIterator<Search, Integer> iterator = null;
        try {
            iterator = (SelectIterator<Search, Integer>) iterator(builder.prepare());
            List<Search> searches = subList(iterator, offset, limit);

            List<String> requests = new ArrayList<>();
            for (Search search : searches) {
                requests.add(search.getRequest());
            }

            return requests;
        }
        finally {
            if (iterator != null) {
                iterator.close();
            }
        }
    }

    /**
     * Skips offset rows, then takes up to limit rows; a limit of 0 or below means no cap. It
     * leaves the iterator open for the caller to close.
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

    @Override
    public Search insert(String searchRequest) {
        Search search = new Search();

        search.setRequest(searchRequest);
        try {
            create(search);
        }
        catch (SQLException e) {
            return null;
        }

        return search;
    }

}
