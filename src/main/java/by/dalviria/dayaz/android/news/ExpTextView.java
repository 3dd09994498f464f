/*
 * A TextView that shows or hides an attached arrow view after each layout. setMaxLines keeps the
 * smallest line limit seen, and updateArrow compares the laid-out line count with it and also
 * checks whether the last line was ellipsized. Either signal makes the arrow visible.
 */
package by.dalviria.dayaz.android.news;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Comment text that collapses to a few lines and expands on demand (callers switch maxLines). The
 * arrow view is shown only while the text is longer than the collapsed line count, that is the
 * smallest maxLines the view has had, so a comment that fits gets no arrow and an expanded long
 * comment keeps its arrow to collapse it again.
 */
public class ExpTextView extends TextView {

    private View arrowView;
    /** Smallest maxLines set so far; 0 while none was set. */
    private int collapsedLines;

    public ExpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Updated at once so a view that is already laid out gets the right arrow without waiting for
     * the next layout.
     */
    public void setArrowView(View arrowView) {
        this.arrowView = arrowView;
        updateArrow();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        // Example: setMaxLines(3) then setMaxLines(Integer.MAX_VALUE) keeps 3, so a five-line
        // comment still has its arrow once expanded.
        if (collapsedLines == 0 || maxLines < collapsedLines) {
            collapsedLines = maxLines;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The layout is current only after the parent class has laid out, so the arrow is checked
        // afterwards.
        super.onLayout(changed, left, top, right, bottom);
        updateArrow();
    }

    private void updateArrow() {
        Layout layout = getLayout();
        // Before the first layout there is nothing to measure; the later onLayout call will try
        // again.
        if (arrowView == null || layout == null) {
            return;
        }
        int lineCount = layout.getLineCount();
        // The first test covers the expanded state; the ellipsis test catches collapsed text that
        // is cut even before any maxLines was recorded.
        boolean longer = collapsedLines > 0 && lineCount > collapsedLines
                || lineCount > 0 && layout.getEllipsisCount(lineCount - 1) > 0;
        int visibility = longer ? View.VISIBLE : View.GONE;
        // Compared first so that onLayout does not set the same visibility again on every pass.
        if (arrowView.getVisibility() != visibility) {
            arrowView.setVisibility(visibility);
        }
    }

}
