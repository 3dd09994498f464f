/*
 * Extends OrmLite's Dao for NewsData with a lookup by the string news id and an insert from a
 * NewsDataRemote bean.
 */
package by.dalviria.dayaz.android.orm.dao;

import by.dalviria.dayaz.android.orm.entities.NewsData;
import by.dalviria.dayaz.android.remote.beans.NewsDataRemote;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface NewsDataDao extends Dao<NewsData, Integer> {

    NewsData getByNewsId(String id) throws SQLException;

    NewsData insertFromRemote(NewsDataRemote remote) throws SQLException;

}
