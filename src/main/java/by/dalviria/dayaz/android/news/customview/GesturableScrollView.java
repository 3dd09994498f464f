/*
 * Hooks one GestureDetector into the ScrollView's touch dispatch, before the normal handling. The
 * detector only watches events; what the ScrollView and its children do with them is unchanged.
 */
package by.dalviria.dayaz.android.news.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that also passes every touch event to a GestureDetector, so horizontal flings can
 * be recognised while the view scrolls vertically. Children still get the events as usual.
 */
public class GesturableScrollView extends ScrollView {

    /**
     * Null until setGestureDetector; with none set the view behaves as a plain ScrollView.
     */
    private GestureDetector gestureDetector;

    public GesturableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GesturableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GesturableScrollView(Context context) {
        super(context);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Fed in dispatchTouchEvent, which sees every event before the ScrollView intercepts it or
        // a child consumes it, so the detector gets the full gesture.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        // The detector's return value is ignored, so a recognised fling does not stop scrolling or
        // reach the children any differently.
        return super.dispatchTouchEvent(ev);
    }

}
