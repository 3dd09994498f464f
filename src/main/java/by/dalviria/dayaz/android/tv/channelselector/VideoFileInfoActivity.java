/*
 * Shows the details of one video passed in through intent extras. When the preview is tapped, it
 * decides whether to play the video or ask the user to pay. onCreate fills the fixed views from
 * the extras and starts a background task that loads the long description and, for a channel that
 * is not free, validates the user's packages. onImageClick reads the channel's access time and
 * either opens VideoViewActivity or reveals the paid panel, whose button (getAccessClick) sends
 * the user to the package that holds the channel. The free and dataLoadedCorrect flags, set in the
 * task's first step, steer that choice.
 */
package by.dalviria.dayaz.android.tv.channelselector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.common.util.ClickListener;
import by.dalviria.dayaz.android.remote.beans.PackageItem;
import by.dalviria.dayaz.android.tv.TvProvider;
import by.dalviria.dayaz.android.tv.channelselector.channel.ChannelProvider;
import by.dalviria.dayaz.android.tv.channelselector.channel.VideoInfo;
import by.dalviria.dayaz.android.tv.json.ValidateResponse;
import by.dalviria.dayaz.android.tv.manager.PackageActivity;
import by.dalviria.dayaz.android.tv.manager.TVManagerActivity;

import java.util.List;

public class VideoFileInfoActivity extends Activity 
{			
	public static final String TAG = VideoFileInfoActivity.class.getSimpleName();
	
	private String path = "";
	private LinearLayout homeButton;
	private TextView title;
	private int id;
	private String shortDescription;
	private int channelId;
	/**
	 * Compared with System.currentTimeMillis in onImageClick, so it holds an end time in
	 * milliseconds rather than a duration.
	 */
	private Long timeLeft = 0l;
	private boolean free = false;
	/**
	 * Cleared only when the free check in onPreExecute throws; while it is false, taps on the
	 * preview do nothing.
	 */
	private boolean dataLoadedCorrect = true;
	
		
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_video_file_info);
        
        title = (TextView) findViewById(R.id.CT_title);
        title.setText(R.string.tv_video_info_title);    
        homeButton = (LinearLayout)findViewById(R.id.section);
        ClickListener clickListener = new ClickListener(this);
		homeButton.setOnTouchListener(clickListener.getOnTouchListener());
        
		ImageView preview = (ImageView)findViewById(R.id.tvVideoPreview);
		ImageLoader loader = ImageLoader.getInstance(this);
		// Every extra is read from the same bundle, so the launching intent must carry extras;
		// getExtras() returns null without them and onCreate would throw here.
		String previewUrl = getIntent().getExtras().getString("preview");
		preview.setTag(preview);
		loader.displayImage(previewUrl, preview);
		
		path = getIntent().getExtras().getString("video_url");
				
		id = getIntent().getExtras().getInt("video_id");
		
		channelId = getIntent().getExtras().getInt("channelId");		
		
		Button proceedWithPayment = (Button)findViewById(R.id.tvOpenPaidChannel);						
		// Multiplies the button's existing background by a green tint instead of replacing the
		// drawable.
		proceedWithPayment.getBackground().setColorFilter(0xFF299129, PorterDuff.Mode.MULTIPLY);		
		
		shortDescription = getIntent().getExtras().getString("short_description");
		((TextView)findViewById(R.id.tvVideoDescription)).setText(shortDescription);
		
		((TextView)findViewById(R.id.tvVideoDatePost)).setText(getIntent().getExtras().getString("date_post"));
		
		// Length is read as milliseconds and shown as elapsed time: 3,725,000 ms (1 h 2 min 5 s)
		// shows as 1:02:05, and 185,000 ms as 03:05.
		((TextView)findViewById(R.id.tvVideoLength)).setText(DateUtils.formatElapsedTime(getIntent().getExtras().getLong("length") / 1000));
		
		((TextView)findViewById(R.id.ChannelName)).setText(getIntent().getExtras().getString("channel"));
		
		final ProgressBar loadingBar = (ProgressBar)findViewById(R.id.tvVFIProgress);
		loadingBar.setVisibility(View.VISIBLE);
       
	    AsyncTask<Void, Integer, Long> loadDescriptionTask = new AsyncTask<Void, Integer, Long>() {

	    	private VideoInfo info;
	    	private ValidateResponse response;
	    	
	    	@Override
			protected void onPreExecute() {
	    		try {
	    			// Runs on the UI thread before the background work, so free is already known
	    			// when doInBackground decides whether to validate packages.
	    			free = TvProvider.get().isChannelFree(channelId);
	    		}catch (Exception e) {
	    			Log.e(TAG, "" + e.getMessage());
	    			dataLoadedCorrect = false;
				}
	    	};
	    	
			@Override
			protected Long doInBackground(Void... params) {
				try {
					info = ChannelProvider.get(VideoFileInfoActivity.this).getVideoInfo(id);
					// Package validation is only needed for paid channels; if either call throws,
					// the error is logged and info or response stays null.
					if (!free) {
						response = ChannelProvider.get(VideoFileInfoActivity.this).validatePackages(TvProvider.get().getPackages());
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return null;
			}

			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(Long result) {
				// A failed load leaves info null, so the long description view keeps whatever it
				// already shows.
				if (info != null) {
					setDescription(info.getDescription());
				}
				loadingBar.setVisibility(View.INVISIBLE);
				timeLeft = TvProvider.get().timeLeftForChannel(channelId, VideoFileInfoActivity.this);
				
				super.onPostExecute(result);
			}    			    			    				    		
	    };
	    
	    loadDescriptionTask.execute(new Void[]{null});
    }
    
    public void setDescription(String description)
    {    	
    	  ((TextView)findViewById(R.id.tvVideoFileDescription)).setText(Html.fromHtml(description));
    }
    
    public void onImageClick(View v) 
    {    	    			   
    	if (dataLoadedCorrect) {
    		timeLeft = TvProvider.get().timeLeftForChannel(channelId, this);
    		// Access is refused only when the stored time is at or before now and the channel is
    		// paid; for example, a time one minute in the past on a paid channel shows the pay
    		// panel instead of starting playback.
    		if (timeLeft <= System.currentTimeMillis() && !free) {    	
    			findViewById(R.id.tvPaidPanel).setVisibility(View.VISIBLE);			
    		}else
    		{
    			// The player screen gets the stream URL, the channel and the short description;
    			// the full HTML description is not passed on.
    			Bundle bundle = new Bundle();                    
    			bundle.putString("video_url",  path);                    			    			
    			bundle.putInt("channelId", channelId);
    			bundle.putString("description", shortDescription);
    			Intent intent = new Intent();
    			intent.putExtras(bundle);
    			intent.setClass(this, VideoViewActivity.class);
    			startActivity(intent);	
    		}    		
    	}
    }		    
    
    @Override
	public void onBackPressed() {
		View view = ((View)findViewById(R.id.tvPaidPanel));
    	// Back first closes an open pay panel; only a press with the panel hidden leaves the
    	// activity.
    	if (view.getVisibility() == View.VISIBLE) {
    		view.setVisibility(View.INVISIBLE);
    	}else {			
			super.onBackPressed();
		}
	}
	
public void getAccessClick(View v) 
{			
		PackageItem channelsPackage = null;
			List<PackageItem>packages = TvProvider.get().getPackages(); 
			
			// The break leaves only the inner loop, so scanning continues and the last package
			// listing the channel is the one opened.
			for (PackageItem cp : packages) {
				for (Integer chId : cp.getChannels()) {
					if (chId == channelId) {
						channelsPackage = cp;
						break;
					}
				}
			}
						
		// With no matching package nothing is started, but the panel is still hidden below.
		if (channelsPackage != null) {
			Intent intent = new Intent();
			intent.setClass(this, PackageActivity.class);
			Bundle b = new Bundle();
			b.putLong("urlPackage", channelsPackage.getId());
			intent.putExtras(b);
			startActivity(intent);
		}
		
		findViewById(R.id.tvPaidPanel).setVisibility(View.INVISIBLE);
}
	
 public boolean onCreateOptionsMenu(Menu menu) 
 {       
      MenuInflater inflater = getMenuInflater();        
      inflater.inflate(R.menu.menu_tv_pay, menu);
      (menu.findItem(R.id.OpenTvChannels)).setVisible(false);
      return true;
 }   
 
 public boolean onOptionsItemSelected(MenuItem item) 
 {        
      
	    // Returns true only for the package manager item; any other item reports false so the
	    // framework can handle it.
	    boolean result = false;
	    
      Intent intent; 
      
      switch (item.getItemId()) {
      case R.id.OpenPackageManager:    	  
      
    	  intent = new Intent();                    			    	  					
		  intent.setClass(this, TVManagerActivity.class);					
		  startActivity(intent);	
		  
		  result = true;
    	  
		  break;
     
      default:
           result = false;
           break;
      } 
      
      return result;
 } 
}
