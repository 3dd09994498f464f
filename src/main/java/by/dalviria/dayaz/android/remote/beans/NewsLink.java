/*
 * Pairs a URL with a news id, both kept as public strings.
 */
package by.dalviria.dayaz.android.remote.beans;

public class NewsLink {

    public String url;
    public String newsId;

}
