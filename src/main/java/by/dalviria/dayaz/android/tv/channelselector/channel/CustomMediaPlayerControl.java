/*
 * Shows a bottom-anchored overlay of play/pause, seek bar and time text for a VideoView.
 * setAnchorView must run first: it inflates the controller once and adds it hidden. show() makes
 * it visible, starts a once-a-second progress refresh on mHandler and queues a delayed FADE_OUT;
 * hide() stops the refresh. The seek bar works in per-mille of the duration. mDragging, set while
 * the thumb is held, pauses the refresh and delays the seek until release.
 */
package by.dalviria.dayaz.android.tv.channelselector.channel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import by.dalviria.dayaz.android.R;

import java.util.Formatter;
import java.util.Locale;

public class CustomMediaPlayerControl extends FrameLayout {

	/**
	 * Default auto-hide delay in milliseconds. Dragging the seek bar uses three times this, 21000
	 * ms.
	 */
	public static final int SHOW_TIME = 7000;

	private VideoView mAnchor;
	private View mRoot;
	private TextView mDescription;
	private SeekBar mSeekBar;
	private TextView mTime;
	private ImageButton mPlayButton;
	private ImageButton mBackToTvButton;

	private boolean mShowing;
	private boolean mDragging;

	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;

	/**
	 * Target position in milliseconds for the seek done when a drag ends. It is set at touch start
	 * and on every user move.
	 */
	private int lastDragPosition = 0;

	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FADE_OUT:
				hide();
				break;
			case SHOW_PROGRESS:
				int pos = setProgress();
				// The loop ends once dragging starts, the overlay hides or playback stops. show()
				// and onStopTrackingTouch start it again.
				if (!mDragging && mShowing && mAnchor.isPlaying()) {
					msg = obtainMessage(SHOW_PROGRESS);
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			}
		}
	};

	private Context mContext;

	public CustomMediaPlayerControl(Context context) {
		super(context);
		mContext = context;
	}

	public CustomMediaPlayerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public CustomMediaPlayerControl(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * Drops any current children and adds the controller, inflated only the first time, full width
	 * at the bottom and invisible. The buttons and progress are then synced to the new anchor.
	 */
	public void setAnchorView(VideoView view) {
		mAnchor = view;

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		frameParams.gravity = Gravity.BOTTOM;

		removeAllViews();
		View v = makeControllerView();
		addView(v, frameParams);
		updatePlayPauseButtons();
		setProgress();
	}

	private View makeControllerView() {
		if (mRoot == null) {
			LayoutInflater inflate = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRoot = inflate.inflate(R.layout.component_media_controller, null);
			initControllerView(mRoot);
		}
		// Every call leaves the root invisible. Only show() makes it visible.
		mRoot.setVisibility(View.INVISIBLE);
		return mRoot;
	}

	private void initControllerView(View v) {
		mPlayButton = (ImageButton) v.findViewById(R.id.play);
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(mPlayClickListener);
		}

		mBackToTvButton = (ImageButton) v.findViewById(R.id.backToChannels);
		// Hidden until setBackToTvEnabled(true).
		mBackToTvButton.setVisibility(View.GONE);

		mSeekBar = (SeekBar) v.findViewById(R.id.progress);
		if (mSeekBar != null) {
			// With max 1000, progress is the position in per-mille of the duration.
			mSeekBar.setMax(1000);
			mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		}

		mTime = (TextView) v.findViewById(R.id.time);
		mFormatBuilder = new StringBuilder();
		// The Formatter appends into mFormatBuilder, which stringForTime clears before each use.
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		mDescription = (TextView) v.findViewById(R.id.description);
	}

	public void setDescription(String descr) {
		if (mDescription != null) {
			mDescription.setText(descr);
		}
	}

	/**
	 * Returns the position in milliseconds, or 0 without an anchor or during a drag. For 30000 of
	 * 120000 ms the bar gets 250, and 40% buffered gives a secondary of 400. The long multiply
	 * avoids int overflow past 2147483 ms. A duration of 0 or less leaves the main progress
	 * unchanged.
	 */
	protected int setProgress() {
		if (mAnchor == null || mDragging) {
			return 0;
		}
		int position = mAnchor.getCurrentPosition();
		int duration = mAnchor.getDuration();
		if (mSeekBar != null) {
			if (duration > 0) {
				long pos = 1000L * position / duration;
				mSeekBar.setProgress((int) pos);
			}
			int percent = mAnchor.getBufferPercentage();
			mSeekBar.setSecondaryProgress(percent * 10);
		}

		if (mTime != null) {
			mTime.setText(stringForTime(position) + " / "
					+ stringForTime(duration));
		}

		return position;
	}

	protected void doPauseResume() {
		// Toggles only when the anchor allows pausing. Otherwise the button icon is not refreshed
		// either.
		if (mAnchor != null && mAnchor.canPause()) {
			if (mAnchor.isPlaying()) {
				mAnchor.pause();
			} else {
				mAnchor.start();
			}
			updatePlayPauseButtons();
		}
	}

	private void updatePlayPauseButtons() {

		if (mRoot == null || mPlayButton == null) {
			return;
		}
		if (mAnchor.isPlaying()) {
			mPlayButton.setImageResource(R.drawable.pause_vod_xml);
		} else {
			mPlayButton.setImageResource(R.drawable.play_vod_xml);
		}
	}

	/**
	 * Formats milliseconds as m:ss with two-digit fields, adding hours only when nonzero. 65000
	 * gives "01:05" and 3725000 gives "1:02:05".
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds)
					.toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	/**
	 * A zero timeout schedules no fade-out and leaves any fade-out already queued in place. A
	 * nonzero timeout replaces the queued one.
	 */
	public void show(int timeout) {
		if (!mShowing && mAnchor != null) {
			setProgress();
			if (mPlayButton != null) {
				mPlayButton.requestFocus();
			}
			mShowing = true;
			mRoot.setVisibility(View.VISIBLE);
		}
		updatePlayPauseButtons();

		// Sent on every call, even when already showing, so the refresh loop restarts after a
		// pause.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);

		Message msg = mHandler.obtainMessage(FADE_OUT);
		if (timeout != 0) {
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		}
	}

	public void show() {
		show(SHOW_TIME);
	}

	public void hide() {
		if (mAnchor == null || mRoot == null || !mShowing) {
			return;
		}

		try {
			// Stops the refresh loop. A FADE_OUT already queued stays queued.
			mHandler.removeMessages(SHOW_PROGRESS);
			mRoot.setVisibility(View.INVISIBLE);
		} catch (IllegalArgumentException ex) {
		}
		mShowing = false;
	}

	public boolean isShowing() {
		return mShowing;
	}

	private OnClickListener mPlayClickListener = new OnClickListener() {
		public void onClick(View v) {
			doPauseResume();
		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			// The refresh that show() queues is cancelled two lines below, so the bar does not
			// jump while held.
			show(SHOW_TIME * 3);
			mDragging = true;
			mHandler.removeMessages(SHOW_PROGRESS);
			// A touch released without moving the bar seeks to where playback already is.
			lastDragPosition = mAnchor.getCurrentPosition();
		}

		// Maps per-mille back to milliseconds: progress 250 of a 120000 ms duration gives 30000.
		// During a drag the value is only recorded. User changes outside a drag, such as from
		// keys, seek at once.
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (fromuser) {
				long duration = mAnchor.getDuration();
				long newPosition = (duration * progress) / 1000L;
				if (mTime != null) {
					mTime.setText(stringForTime((int) newPosition) + " / "
							+ stringForTime((int) duration));
				}
				lastDragPosition = (int) newPosition;
				if (!mDragging)
					mAnchor.seekTo((int) newPosition);
			}
		}

		// Applies the recorded seek, clears the drag flag, restores the default hide delay and
		// restarts the refresh loop.
		public void onStopTrackingTouch(SeekBar bar) {
			mAnchor.seekTo(lastDragPosition);
			setProgress();
			mDragging = false;
			updatePlayPauseButtons();
			show(SHOW_TIME);
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	};

	public void setBackToTvEnabled(boolean val) {
		if (mBackToTvButton != null) {
			if (val) {
				mBackToTvButton.setVisibility(View.VISIBLE);
			} else {
				mBackToTvButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set listener for back to tv button. Look to
	 * {@link #setBackToTvEnabled(boolean)} for more information about when use
	 * button.
	 * 
	 * @param listener click listener for the back to tv button
	 */
	public void setBackToTvListener(OnClickListener listener) {
		if (mBackToTvButton != null) {
			mBackToTvButton.setOnClickListener(listener);
		}
	}

}
