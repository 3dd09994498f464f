/*
 * Adapts a list of ChannelItem to a Gallery, one image view per channel whose logo is loaded from
 * the channel's image URL.
 */
package by.dalviria.dayaz.android.tv.channelselector.channel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.remote.beans.ChannelItem;

import java.util.ArrayList;
import java.util.List;

public class VideoChannelsAdapter extends BaseAdapter {

	private List<ChannelItem> channels = new ArrayList<ChannelItem>();

	private ImageLoader loader;
	
	LayoutInflater inflater;

	public VideoChannelsAdapter(Context context, List<ChannelItem> objects) {
		super();
		// Keeps the caller's list itself, so addChannels also grows that list.
		this.channels = objects;
		loader = ImageLoader.getInstance(context);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Does not notify observers, so the caller must call notifyDataSetChanged to refresh the view.
	 */
	public void addChannels(ArrayList<ChannelItem> channels) {
		this.channels.addAll(channels);
	}

	/**
	 * Replaces only the inflater. The image loader keeps the context given to the constructor.
	 */
	public void setContext(Context ctx) {
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChannelItem ch = channels.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_image, null);
			// The view tag is set only when a new view is inflated, not when one is reused.
			convertView.setTag(ch);
		}

		ImageView imgView = (ImageView) convertView
				.findViewById(R.id.channel_item);
		imgView.setTag(ch.getImageUrl());
		loader.displayImage(ch.getImageUrl(), imgView);

		// Every row is sized to wrap its content using Gallery.LayoutParams.
		convertView.setLayoutParams(new Gallery.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		return convertView;
	}

}
