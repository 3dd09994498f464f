/*
 * Stores article content as NewsData rows, found by their string news id. A row is created from a
 * remote bean only when no row exists for that id yet, so repeated inserts of the same article
 * leave the first stored copy in place.
 */
package by.dalviria.dayaz.android.orm.dao;

import by.dalviria.dayaz.android.orm.entities.NewsData;
import by.dalviria.dayaz.android.remote.beans.NewsDataRemote;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import static by.dalviria.dayaz.android.orm.ContentProviderContract.News.NEWS_ID;

public class NewsDataDaoImpl extends BaseDaoImpl<NewsData, Integer> implements NewsDataDao {

    public NewsDataDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, NewsData.class);
    }

    @Override
    public NewsData insertFromRemote(NewsDataRemote remote) throws SQLException {
        NewsData newsData = getByNewsId(remote.id);
        if (newsData == null) {
            newsData = new NewsData();
            newsData.setNewsId(remote.id);
            newsData.setTitle(remote.title);
            newsData.setSummary(remote.summary);
            newsData.setShortUrl(remote.shortUrl);
            newsData.setImageUrl(remote.frontImageUrl);
            newsData.setCommentAvailable(remote.commentCount >= 0);

            create(newsData);
        }

        return newsData;
    }

    @Override
    public NewsData getByNewsId(String id) throws SQLException {
        QueryBuilder<NewsData, Integer> builder = queryBuilder();
        builder.where()
               .eq(NEWS_ID, id);

        return queryForFirst(builder.prepare());
    }

}
