/*
 * Hook a view calls to report that an animation finished.
 */
package by.dalviria.dayaz.android.news;

public interface AnimationCallback {

    public void animationFinished();

}
