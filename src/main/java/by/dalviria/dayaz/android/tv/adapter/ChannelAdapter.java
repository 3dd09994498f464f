/*
 * Supplies list rows for TV channels from a private copy of the channels passed in, inflating
 * channel_item only when no row is recycled and caching its child views in a holder stored as the
 * row's tag. Each getView binds the image, title and description for its position and attaches the
 * ChannelItem to the row under a separate tag key.
 */
package by.dalviria.dayaz.android.tv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.remote.beans.ChannelItem;
import by.dalviria.dayaz.android.tv.facade.RemoteTVFacade;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends BaseAdapter {

	public static final int COUNT = 5;

	public static final String PAID_UP_MSG = "оплачено до ";

	private RemoteTVFacade mChannelFacade;

	private LayoutInflater mInflater;
    private ImageLoader mImageLoader;

	private List<ChannelItem> mChannels = new ArrayList<ChannelItem>();

	/**
	 * Copies the given list, so later changes to the caller's list don't reach the adapter; a new
	 * adapter is needed to show them.
	 */
	public ChannelAdapter(Context context, ArrayList<ChannelItem> channels)
			throws Exception {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mChannels.addAll(channels);
        mImageLoader = ImageLoader.getInstance(context);
    }

	@Override
	public int getCount() {
		return mChannels.size();
	}

	@Override
	public Object getItem(int possition) {
		return mChannels.get(possition);
	}

	@Override
	public long getItemId(int possition) {
		return possition;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ChannelViewHolder holder = null;
		View res = view;

		// A null view means no row to recycle: inflate with attachToRoot false so the parent list
		// adds it itself, and cache the children so recycled rows skip findViewById.
		if (view == null) {

			res = mInflater.inflate(R.layout.channel_item, parent, false);
			holder = new ChannelViewHolder();

			holder.image = (ImageView) res.findViewById(R.id.image);
			holder.title = (TextView) res.findViewById(R.id.title);
			holder.description = (TextView) res.findViewById(R.id.description);
			holder.payment = (TextView) res.findViewById(R.id.payment);

			res.setTag(holder);

		} else {
			holder = (ChannelViewHolder) res.getTag();

		}

		// The image is bound on every call too, so a recycled row shows its new channel's picture.
		ChannelItem item = mChannels.get(position);
		if (item.getImageUrl() != null) {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setTag(item.getImageUrl());
            mImageLoader.displayImage(item.getImageUrl(), holder.image);
		} else {
			// Clearing the tag and using GONE drops the old URL and lets the row take no space for
			// a picture.
			holder.image.setTag(null);
			holder.image.setVisibility(View.GONE);
		}

		holder.title.setText(mChannels.get(position).getTitle());
		holder.description.setText(mChannels.get(position).getDescription());
		// A keyed tag keeps the ChannelItem apart from the holder in the plain tag, so code
		// holding only the row view can recover its channel.
		res.setTag(R.id.tag_channel_item, mChannels.get(position));

		return res;
	}

	private static class ChannelViewHolder {
		ImageView image;
		TextView title;
		TextView description;
		TextView payment;
	}
}
