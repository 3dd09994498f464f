/*
 * Declares the operations on NewsMeta rows, which place a news id in a category with an order and
 * optional coordinates. They cover paged and full listings by category, lookups by news id, a
 * check for rows with no NewsData link, inserts from remote beans, batch updates and re-sorting of
 * a category.
 */
package by.dalviria.dayaz.android.orm.dao;

import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.beans.NewsMetaRemote;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface NewsMetaDao extends Dao<NewsMeta, Integer> {

    List<NewsMeta> getByCategory(Category category) throws SQLException;

    List<NewsMeta> getByCategory(Category category, int offset, int limit) throws SQLException;

    List<String> getNewsIdsByCategory(Category category) throws SQLException;

    List<NewsMeta> getByNewsId(String newsId) throws SQLException;

    NewsMeta getByCategoryAndNewsId(Category category, String id) throws SQLException;

    NewsMeta insertFromRemote(Category category, NewsMetaRemote remote) throws SQLException;

    boolean hasNotLoaded(Category category) throws SQLException;

    void update(List<NewsMeta> metaList) throws SQLException;

    void applySort(Category category) throws SQLException;

}
