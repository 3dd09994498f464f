/*
 * Gallery that, each time a child's static transformation is computed, sets the background of the
 * child's channel_item view. The selected position gets one drawable and every other position gets
 * the non-selected one.
 */
package by.dalviria.dayaz.android.tv.channelselector.channel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

import by.dalviria.dayaz.android.R;

public class ExGallery extends Gallery {

	public ExGallery(final Context context) {
		super(context);
	}

	public ExGallery(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ExGallery(Context context, AttributeSet attrs, int defStyle) {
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
		boolean result = super.getChildStaticTransformation(child, t);

		int position = getPositionForView(child);
		int selectedPosition = getSelectedItemPosition();
		// Each child must hold a view with id channel_item, or the next line fails on null.
		View channelItem = (View) child.findViewById(R.id.channel_item);
		channelItem.setBackgroundResource(position == selectedPosition ? R.drawable.channel_bg2
				: R.drawable.channel_bg2_nonselected);
		return result;
	}
}
