/*
 * Declares the app's custom WRITE_DATA permission name as a string constant.
 */
package by.dalviria.dayaz.android;

public final class Manifest {
	public static final class permission {
	    public static final String WRITE_DATA="by.dalviria.dayaz.android.WRITE_DATA";
	}
}
