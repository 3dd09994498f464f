/*
 * Declares storage for search history: prefix lookups of saved request strings, either paged or
 * capped at a default count, and saving a new request.
 */
package by.dalviria.dayaz.android.orm.dao;

import by.dalviria.dayaz.android.orm.entities.Search;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface SearchDao extends Dao<Search, Integer> {

    List<String> getSearchRequests(String prefix, int offset, int limit) throws SQLException;

    List<String> getSearchRequests(String prefix) throws SQLException;

    Search insert(String searchRequest);

}
