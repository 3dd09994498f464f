/*
 * ViewFlipper that notifies an optional AnimationCallback whenever a flip animation ends and
 * whenever its focus changes, in both cases before the platform handling runs. The callback is set
 * through setAnimationCallback and may stay null, in which case both hooks run only the superclass
 * behaviour.
 */
package by.dalviria.dayaz.android.news;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ViewFlipper;

public class ArticleViewFlipper extends ViewFlipper {

    AnimationCallback animationCallback;

    public ArticleViewFlipper(Context context) {
		super(context);
	}

	public ArticleViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public void setAnimationCallback(AnimationCallback animationCallback) {
        this.animationCallback = animationCallback;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        // Runs on both gaining and losing focus, since gainFocus is not checked.
        if (animationCallback != null) {
            animationCallback.animationFinished();
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

    }


    @Override
    protected void onAnimationEnd() {
        if (animationCallback != null) {
            animationCallback.animationFinished();
        }
        super.onAnimationEnd();
    }

    // Swallows the IllegalArgumentException the platform may throw on detach
    @Override
    protected void onDetachedFromWindow() {

        try {
            super.onDetachedFromWindow();
        }
        catch (IllegalArgumentException e) {
            Log.e("[Android bug]", e
                    .getMessage(), e);
            // Auto-flipping is stopped here because the superclass detach did not complete
            // normally.
            stopFlipping();
        }
    }
}
