/*
 * Plain public-field holder for one breaking-news item, with its publication date as a
 * java.util.Date.
 */
package by.dalviria.dayaz.android.remote.beans;

import java.util.Date;

public class BreakingNews {

    public String newsId;
    public int region;
    public String categoryId;
    public Date pubDate;
    public String title;
    public String summary;
    public String frontImageUrl;

}
