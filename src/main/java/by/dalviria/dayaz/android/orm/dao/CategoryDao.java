/*
 * Declares the category operations beyond OrmLite's generic Dao: listings split by the video flag
 * and by visibility, a lookup by the string category id, and inserts and updates from
 * CategoryRemote beans.
 */
package by.dalviria.dayaz.android.orm.dao;

import by.dalviria.dayaz.android.orm.entities.Category;
import by.dalviria.dayaz.android.remote.beans.CategoryRemote;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface CategoryDao extends Dao<Category, Integer> {

    List<Category> getAll() throws SQLException;

    List<Category> getAllVideo() throws SQLException;

    List<Category> getVisible(boolean visible) throws SQLException;

    List<Category> getVisibleVideo(boolean visible) throws SQLException;

    Category getByCategoryId(String id) throws SQLException;

    int insertFromRemote(CategoryRemote remote) throws SQLException;

    void updateFromRemote(String id, CategoryRemote remote) throws SQLException;

    void update(List<Category> categories) throws SQLException;

}
