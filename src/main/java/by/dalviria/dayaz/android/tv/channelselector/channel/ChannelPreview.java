/*
 * Plays a stream inside a frame that holds a video surface and a horizontal buffering bar.
 * loadFromStream posts its work to the UI thread, creates the MediaPlayer on first use, resets it
 * and prepares the new URL asynchronously. onPrepared then starts playback and sizes the surface.
 * Every size callback funnels into calculateSurfaceSize, which fits the video inside the frame but
 * only while it plays. stop keeps the player and shrinks the surface back to zero, while onPause
 * and onDestroy release it; these are plain methods the owner must call, because a view gets no
 * such lifecycle calls.
 */
package by.dalviria.dayaz.android.tv.channelselector.channel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ChannelPreview extends FrameLayout implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback 
{
	private static final String TAG = "ChannelPreview";

	private SurfaceView mPreview;
	
	
	private SurfaceHolder holder;	
	/**
	 * Created lazily by configureVideo and set back to null on release, so a later loadFromStream
	 * builds a new one.
	 */
	private MediaPlayer mMediaPlayer;
	private ProgressBar bar;
	private Context context;


	public ChannelPreview(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initChannelPreview(context);
	}

	public ChannelPreview(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initChannelPreview(context);
	}

	public ChannelPreview(Context context) 
	{
		super(context);
		initChannelPreview(context);
	}

	public void initChannelPreview(Context ctx)
	{
		context = ctx;
		// No layout holds the preview, so its surface (0x0 until playback sizes it) and its
		// buffering bar are made here.
		mPreview = new SurfaceView(context);
		addView(mPreview, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		bar.setVisibility(View.INVISIBLE);
		addView(bar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		holder = mPreview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);		
	} 	
	
	
	public void loadFromStream(final String url)
	{
		// Posting runs the setup on the UI thread, so this method can be called from any thread.
		mPreview.post(new Runnable() {			
			public void run() {
				try {
					if (mMediaPlayer == null)
					{
						configureVideo();
					}	
					// The surface stays at 0x0 while the new source prepares; calculateSurfaceSize
					// enlarges it once playback has started.
					mPreview.getHolder().setFixedSize(0,0);				
					bar.setProgress(0);
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(url);
					mMediaPlayer.prepareAsync();
					bar.setVisibility(View.VISIBLE);
					// The white background acts as a placeholder until onPrepared removes it.
					if (mPreview.getBackground() == null) 
					{
						mPreview.setBackgroundColor(Color.WHITE);
						mPreview.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
					}
				} catch (Exception e) {
					// Any failure, such as a rejected URL in setDataSource, is only logged; the
					// caller gets no signal.
					Log.e(TAG, "error: " + e.getMessage(), e);
				}					 
			}
		});		
	}
	

	// ****************************MEDIAPLAYER
	// CALLBACKS*********************************** //

	private void configureVideo()
	{
		try {			
			mMediaPlayer =new MediaPlayer();
			// The player draws into the holder made in initChannelPreview, and this view receives
			// both its buffering and prepared callbacks.
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}		
	}


	@Override
	public void onBufferingUpdate(MediaPlayer mp, final int percent) 
	{
		// The percent is applied through a post so the bar is changed on the UI thread.
		mPreview.post(new Runnable() {			
			public void run() {
				bar.setProgress(percent);
			}
		});		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Uses the frame's current size, so the surface is refitted whenever the frame is measured
		// during playback.
		calculateSurfaceSize(getWidth(), getHeight());		
	}

	@Override
	public void onPrepared(MediaPlayer mp) 
	{		
		bar.setVisibility(View.INVISIBLE);
		mPreview.setBackgroundDrawable(null);
		// start() must come before sizing, because calculateSurfaceSize does nothing unless the
		// player is playing.
		mMediaPlayer.start();
		calculateSurfaceSize(getWidth(), getHeight());
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) 
	{
		calculateSurfaceSize(getWidth(), getHeight());		
	}

	// Fits the surface into the given area keeping the video's aspect ratio
	protected void calculateSurfaceSize(int width, int height)
	{		
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			int     mVideoWidth = mMediaPlayer.getVideoWidth();
			int     mVideoHeight = mMediaPlayer.getVideoHeight();

			int		mWidth = width;
			int		mHeight = height;
			// If the player reports no video size yet, the surface fills the whole frame.
			if (mVideoWidth > 0 && mVideoHeight > 0) {
				// Comparing cross products picks the limiting side without dividing. An 800x800
				// frame with 1280x720 video gives 1280*800 > 800*720, so the height becomes
				// 800*720/1280 = 450. A 1000x500 frame with 640x480 video gives 320000 < 480000,
				// so the width becomes 500*640/480 = 666. Equal ratios keep the full frame.
				if ( mVideoWidth * mHeight  > mWidth * mVideoHeight ) {
					mHeight = mWidth * mVideoHeight / mVideoWidth;				
				} else if ( mVideoWidth * mHeight  < mWidth * mVideoHeight ) {
					mWidth = mHeight * mVideoWidth / mVideoHeight;
				} 
			}

			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(mWidth, mHeight);
			flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;		
			mPreview.setLayoutParams(flp);		
			// The buffer size is pinned to the same dimensions as the layout so the video is
			// scaled to exactly that box.
			mPreview.getHolder().setFixedSize(mWidth, mHeight);
		}	
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) 
	{		
		calculateSurfaceSize(getWidth(), getHeight());
	}


	// *******************LIFECYCLE
	// METHODS************************************************//
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) 
	{		
	}
	

	public void onPause()
	{
		releaseMediaPlayer();	
	}

	public void onDestroy()
	{
		releaseMediaPlayer();		
	}

	public void stop() 
	{		
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			// Resetting keeps the player object for reuse by loadFromStream, unlike
			// releaseMediaPlayer.
			mMediaPlayer.reset();
		}	
		bar.setProgress(0);
		bar.setVisibility(View.INVISIBLE);
		mPreview.setBackgroundDrawable(null);
		// Returns the surface to the 0x0 state it has before playback starts.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(0, 0);
		flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;		
		mPreview.setLayoutParams(flp);		
		mPreview.getHolder().setFixedSize(0, 0);
	}

	private void releaseMediaPlayer() 
	{
		if (mMediaPlayer != null) {
			// The player is reset only when playing, but is released in every case and then
			// dropped, so the next load creates a fresh one.
			if (mMediaPlayer.isPlaying())	
				mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
