/*
 * Article load hooks: beforeLoad runs first, then afterLoad receives the loaded metadata and
 * article.
 */
package by.dalviria.dayaz.android.news;

import by.dalviria.dayaz.android.orm.entities.NewsMeta;
import by.dalviria.dayaz.android.remote.beans.NewsArticle;

public interface LoadNewsCallback {

    public void beforeLoad();

    public void afterLoad(NewsMeta newsMeta, NewsArticle newsArticle);
}
