/*
 * Public-field summary of one news item, including its short URL and comment count.
 */
package by.dalviria.dayaz.android.remote.beans;

public class NewsDataRemote {

    public String id;
    public String title;
    public String shortUrl;
    public String summary;
    public int commentCount;
    public String frontImageUrl;

}
