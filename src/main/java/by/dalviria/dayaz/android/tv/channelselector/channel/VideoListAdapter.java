/*
 * Lists a channel's videos page by page through EndlessAdapter. cacheInBackground loads the next
 * 10 videos after the last shown id into videosPortion, and appendCachedData then adds them.
 * getView binds a row by layout: list_item_video shows full details and opens VideoViewActivity
 * when the preview is tapped. list_item_video_2 shows the description only. Playback access goes
 * through overridable defaults: playback allowed, channel id -1, not free, no-op panel.
 */
package by.dalviria.dayaz.android.tv.channelselector.channel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.adapter.EndlessAdapter;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.remote.beans.ChannelItem;
import by.dalviria.dayaz.android.tv.channelselector.VideoViewActivity;

import java.util.List;

public class VideoListAdapter extends ArrayAdapter<VideoFile> implements EndlessAdapter, AdapterView.OnItemClickListener {

	private List<VideoFile> videosPortion = null;
	private int layout = R.layout.list_item_video;
	private Context context;
	private LayoutInflater layoutInflater;
	private ImageLoader loader;
	private ChannelItem channel;

	public VideoListAdapter(Context ctx, int layoutId, ChannelItem ch) {
		super(ctx, layoutId);

		context = ctx;
		layoutInflater = LayoutInflater.from(ctx);
		loader = ImageLoader.getInstance(ctx);
		layout = layoutId;
		channel = ch;
	}

	/**
	 * Default permits every video. Throwing here is caught by the preview click handler.
	 */
	public boolean allowPlayVideo() throws Exception {
		return true;
	}
	
	public int getChannelId() {
		// Passed as the channelId extra, so -1 reaches the player unless overridden.
		return -1;
	}
	
	public boolean isFree() throws Exception {
		return false;
	}
	
	public void displayGetAccessPannel() {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final VideoFile vFile = getItem(position);
		
		if (convertView == null) {
			convertView = layoutInflater.inflate(layout, null);
		}
		
		// The tag is reset on every bind, so reused rows carry their current video.
		convertView.setTag(vFile);

		ImageView vPreview = (ImageView) convertView.findViewById(R.id.vPreview);
		vPreview.setTag(vFile.getPreview());
		loader.displayImage(vFile.getPreview(), vPreview);
		
		vPreview.setFocusable(false);
		
		TextView description;
		
		// Other layouts get only the preview image.
		switch (layout) {
		case R.layout.list_item_video:
			
			description = (TextView) convertView.findViewById(R.id.vDescription);
			description.setText(vFile.getShortDescription());

			TextView vDate = (TextView) convertView.findViewById(R.id.vDatePost);
			// Shows time, then day and month name, for example "14:30, 5 March".
			vDate.setText(DateFormat.format("kk:mm, d MMMM", vFile.getDate()));

			TextView vLength = (TextView) convertView.findViewById(R.id.vLength);
			// The length is taken as milliseconds and shown as elapsed time. For example,
			// 185000 gives "03:05" and 3725000 gives "1:02:05".
			vLength.setText(DateUtils.formatElapsedTime(vFile.getLength() / 1000));
			
			// A new listener per bind captures this row's vFile. Any exception from the hooks or
			// from starting the activity is logged and dropped.
			vPreview.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					try {
						if (allowPlayVideo()) {
							Bundle bundle = new Bundle();
							bundle.putString("video_url", vFile.getUrl());
							bundle.putInt("channelId", getChannelId());
							bundle.putString("description", vFile.getShortDescription());
							Intent intent = new Intent();
							intent.putExtras(bundle);
							intent.setClass(context, VideoViewActivity.class);
							context.startActivity(intent);
						} else {
							displayGetAccessPannel();
						}
					} catch (Exception e) {
						Log.e("VideoListAdapter", "" + e.getMessage());
					}
				}
			});
			
			break;
		case R.layout.list_item_video_2:
			
			description = (TextView) convertView.findViewById(R.id.vDescription);
			description.setText(vFile.getShortDescription());

			break;
		}

		return convertView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	@Override
	public View getPendingView(ViewGroup parent) {
		// The loading row matches the layout in use.
		return layout == R.layout.list_item_video_2 ? layoutInflater
				.inflate(R.layout.list_item_video_2_pending, null)
				: layoutInflater.inflate(R.layout.list_item_loading, null);
	}

	@Override
	public boolean cacheInBackground() {
		try {
			// Pages by the id of the last loaded video, or -1 when the list is empty.
			Long fromId = (getCount() > 0) ? (long) getItem(getCount()-1).getId() : -1L;
			List<VideoFile> videos = ChannelProvider.get(context)
					.getVideoList(channel.getId(),fromId, 10);
			// A full page of 10 means more may follow. Fewer ends the loading.
			boolean stillCached = videos.size() == 10;
			videosPortion = videos;
			return stillCached;
		} catch (Exception e) {
			// On failure no stale page remains for appendCachedData, and the error is rethrown
			// unchecked.
			videosPortion = null;
			throw new RuntimeException(e);
		}
	}

	@Override
	public void appendCachedData() {
		// A null portion adds nothing. Each add notifies observers by ArrayAdapter's default.
		if (videosPortion != null) {
			for (VideoFile video : videosPortion) {
				this.add(video);
			}
		}

	}
}
