/*
 * Builds horizontal TranslateAnimations through one helper, all with the same duration and
 * accelerating motion. In/out pairs are meant to start together on two views, one entering and one
 * leaving in the same direction.
 */
package by.dalviria.dayaz.android.news.customview;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Horizontal slide animations for switching articles, by the width of the parent. Each call
 * returns a new animation.
 */
public final class AnimationHelper {

    /**
     * Each slide takes 400 ms.
     */
    private static final long DURATION = 400;

    private AnimationHelper() {
    }

    /** Incoming view of the next article: from the right edge into place. */
    public static Animation inFromRightAnimation() {
        return slide(1.0f, 0.0f);
    }

    /** Outgoing view when moving to the next article: from its place out to the left. */
    public static Animation outToLeftAnimation() {
        return slide(0.0f, -1.0f);
    }

    /** Incoming view of the previous article: from the left edge into place. */
    public static Animation inFromLeftAnimation() {
        return slide(-1.0f, 0.0f);
    }

    /** Outgoing view when moving to the previous article: from its place out to the right. */
    public static Animation outToRightAnimation() {
        return slide(0.0f, 1.0f);
    }

    /**
     * Deltas are fractions of the parent's width: on a 480 px wide parent, 1.0 is 480 px, so
     * inFromRight starts 480 px right of the view's place and ends at it.
     */
    private static Animation slide(float fromXDelta, float toXDelta) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromXDelta, Animation.RELATIVE_TO_PARENT, toXDelta,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(DURATION);
        // Accelerating motion starts slowly and ends fast.
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

}
