/*
 * Base for callbacks run when an image load starts and ends.
 */
package by.dalviria.dayaz.android.common.util;

public abstract class ImageLoadListener {

    public abstract void onLoadStarted();

    public abstract void onLoadComplete();
}
