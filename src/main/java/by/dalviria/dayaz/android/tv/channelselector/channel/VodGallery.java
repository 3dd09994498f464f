/*
 * Gallery that, as each child's static transformation is computed, sets the child's own
 * background. The selected position gets the current-item drawable and every other position gets
 * the other one.
 */
package by.dalviria.dayaz.android.tv.channelselector.channel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import by.dalviria.dayaz.android.R;

public class VodGallery extends Gallery {

	public VodGallery(final Context context) {
		super(context);
	}

	public VodGallery(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public VodGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Setting a background for a current gallery item.
	 */
	@Override
	protected boolean getChildStaticTransformation(final View child,
			final Transformation t) {

		// The superclass result is returned unchanged, so the background swap is only a side
		// effect of layout.
		final boolean result = super.getChildStaticTransformation(child, t);

		final int position = getPositionForView(child);
		final int selectedPosition = getSelectedItemPosition();
		child.setBackgroundResource(position == selectedPosition ? R.drawable.bg_current_vod
				: R.drawable.vod_sel_bg);
		return result;
	}
}
