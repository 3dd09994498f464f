/*
 * Checked exception whose only constructor takes the cause, from which Exception derives its
 * message.
 */
package by.dalviria.dayaz.android.remote;

/**
 * Failure of a call to the server: wraps the I/O or parsing error that caused it.
 */
public class RemoteException extends Exception {

	public RemoteException(Throwable cause) {
		super(cause);
	}
}
