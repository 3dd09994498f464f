/*
 * Request holder for posting a comment's text along with a username and auth token.
 */
package by.dalviria.dayaz.android.remote.beans;

public class PostCommentRequest {

    public String newsId;
    public String username;
    public String authToken;
    public String text;

}
