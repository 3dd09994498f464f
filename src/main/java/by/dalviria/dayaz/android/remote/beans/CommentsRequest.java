/*
 * Request holder for a news item's comments, set in one step by the constructor with the news id,
 * a long start point and a maximum count.
 */
package by.dalviria.dayaz.android.remote.beans;

public class CommentsRequest {

    public String newsId;
    public long startFrom;
    public int maxResults;

    public CommentsRequest(String newsId, long startFrom, int maxResults) {
        this.maxResults = maxResults;
        this.newsId = newsId;
        this.startFrom = startFrom;
    }

}
