/*
 * Checked exception whose single constructor passes the cause to Exception, which derives the
 * message from it.
 */
package by.dalviria.dayaz.android.news.service;

/**
 * Failure of a sync step: wraps the remote or database error that stopped it.
 */
public class SyncException extends Exception {

    public SyncException(Throwable cause) {
        super(cause);
    }
}
