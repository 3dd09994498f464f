/*
 * Full article content, combining HTML text and counts with lists of Image, Comment and NewsLink
 * holders.
 */
package by.dalviria.dayaz.android.remote.beans;

import java.util.List;

public class NewsArticle {

	public String htmlText;
	public int commentCount;
	public String author;
	public String source;
    public List<Image> images;
    public List<Comment> lastComments;
    public List<NewsLink> links;

}
