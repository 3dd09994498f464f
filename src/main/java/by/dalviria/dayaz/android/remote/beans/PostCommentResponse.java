/*
 * Jackson bean for the server's reply to a comment post; both fields are plain strings, filled by
 * name, and stay null when the JSON leaves them out.
 */
package by.dalviria.dayaz.android.remote.beans;

/**
 * Server verdict on a posted comment: status "OK" means it was accepted; message is shown to the
 * user either way.
 */
public class PostCommentResponse {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
