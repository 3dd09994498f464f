/*
 * Shows a horizontal strip of TV channels and, for the selected one, either a video-on-demand
 * list, a live-stream panel with a short program guide, a full day-by-day guide, a paid-access
 * panel or an adult-content confirmation panel. onCreate builds the views and, unless the intent
 * says to reuse TvProvider's channel list, loads packages and channels off the UI thread behind a
 * cancelable progress dialog. It then fills the gallery and reselects the channel id kept in
 * shared preferences. Selecting a channel defers to fillChannelInfo, which picks the panel to
 * show, while fillTvProgramTask and fillTvProgram fetch and render guide data and cache it on the
 * ChannelItem. mDayOffset, the gallery's selected item and the reload and load-finished flags tie
 * the click handlers, back handling and lifecycle methods together.
 */
package by.dalviria.dayaz.android.tv.channelselector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.adapter.BaseEndlessAdapter;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.common.util.ClickListener;
import by.dalviria.dayaz.android.remote.beans.ChannelItem;
import by.dalviria.dayaz.android.remote.beans.PackageItem;
import by.dalviria.dayaz.android.tv.TvProvider;
import by.dalviria.dayaz.android.tv.channelselector.channel.ChannelProvider;
import by.dalviria.dayaz.android.tv.channelselector.channel.TVProgramItem;
import by.dalviria.dayaz.android.tv.channelselector.channel.VideoFile;
import by.dalviria.dayaz.android.tv.channelselector.channel.VideoListAdapter;
import by.dalviria.dayaz.android.tv.manager.PackageActivity;
import by.dalviria.dayaz.android.tv.manager.TVManagerActivity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * Features:
 * - Click on channel shows Live stream and tv program for this channel
 * 
 */
public class VideoChannelsActivity extends Activity {
	public static final String TAG = VideoChannelsActivity.class.getSimpleName();
	
	/**
	 * Name of the private SharedPreferences file; saveLastChannel writes the literal
	 * "LAST_CHANNEL", which matches LAST_VISITED_CHANNEL below, so both sides must change
	 * together.
	 */
	private static final String CHANNEL_SETTINGS = "CHANNEL_SETTINGS";
	private static final String LAST_VISITED_CHANNEL = "LAST_CHANNEL";
	/**
	 * Kept in a field so the progress dialog's cancel handler, onPause and onResume can cancel it
	 * or check whether it was cancelled.
	 */
	private AsyncTask<Void, Integer, Long> loadChannelsTask;
	private Gallery channels;
	private TextView channelName;
	private ListView videoList;
	private ListView tvProgramShortList; //for live stream
	private ListView tvProgramFullList;
	
	private GoogleAnalyticsTracker tracker;
	private ImageLoader loader;
	private View videoListPanel;
	private View tvProgramListPanel;
	private TextView title;
	private LinearLayout homeButton;
	/**
	 * View of the last gallery item the user tapped; the selection listener uses it to ignore
	 * selection events for other views until the tapped one is selected, then resets it to null.
	 */
	private View clickedChannel;
	private View tvPaidPanel;
	private View tvAdultAcceptPanel;
	private Button proceedWithPayment;
	private Button acceptAdult;
	private int mDayOffset = 0; // offset from today in days
	private View tvProgramLoup;
	/**
	 * Only read and cleared in fillChannelInfo; while false, selecting a stream channel always
	 * resets the stream panel to today's short guide.
	 */
	private boolean needRestoreScreen = false;
	/**
	 * Set when the user leaves for package management or purchase screens; onResume then redraws
	 * the selected channel once the package check finishes, so newly bought access shows up.
	 */
	private boolean needReloadChannelsInfo = false;
	/**
	 * Becomes true once a channel list is in the gallery; onPause only cancels the load task, and
	 * onResume only finishes the activity, while this is still false.
	 */
	private boolean loadChannelsFinished = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);        
        // Must run before setContentView, otherwise requesting a window feature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_channels);

        tracker = GoogleAnalyticsTracker.getInstance();

        // Start the tracker in manual dispatch mode...
        tracker.start(Config.getProperty("google.analytics.ua"), this);

        
        //Initialize variable which are used later across activity
        title = (TextView) findViewById(R.id.CT_title);
        title.setText(R.string.tv_video_info_title);
        
        homeButton = (LinearLayout) findViewById(R.id.section);
		ClickListener clickListener = new ClickListener(this);
		// Only a touch listener is attached, so the header section reacts through ClickListener's
		// touch handling rather than a click listener.
		homeButton.setOnTouchListener(clickListener.getOnTouchListener());
		        
        
        
        tvProgramListPanel = findViewById(R.id.TVProgramListPanel);
        videoListPanel = findViewById(R.id.VideoListPanel);
        tvPaidPanel = findViewById(R.id.tvPaidPanel);
        channelName = (TextView)findViewById(R.id.ChannelName);
        tvAdultAcceptPanel = findViewById(R.id.tvAdultAcceptPanel);
        tvProgramLoup = findViewById(R.id.tvProgramLoup);
        tvProgramShortList = (ListView)findViewById(R.id.tvProgramShortList);
        // user can't scroll tv program for streamed channel
        tvProgramShortList.setEnabled(false);
        tvProgramFullList = (ListView)findViewById(R.id.tvProgramList);
        
    	//Initialize loader for channels avatars
    	loader = ImageLoader.getInstance(this);
        
    	// Load Channels
        channels = (Gallery)findViewById(R.id.ChannelsList);
        
        // do not call updates, we will only get selected events
        channels.setCallbackDuringFling(false);
        
        channels.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Only records the tapped view; loading is left to onItemSelected so taps and
				// scrolling go through the same path.
				clickedChannel = view;
				// do nothing, handle on item selected
			}
			
		});
                
        channels.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int pos, long id) {
				
				// Gallery can report a selection with a null view, for example while its adapter
				// is being replaced; nothing is loaded then.
				if(v != null) {
					// When a tap is pending and a different view gets selected first (an
					// intermediate item while the gallery scrolls to the tapped one), the event is
					// dropped so only the tapped channel is loaded.
					if(v != clickedChannel && clickedChannel != null) {
						return;
					}
					
					clickedChannel = null;
					
					// The adapter stores the ChannelItem as the row view's tag when it inflates
					// the row, which is how the view maps back to its channel here.
					final ChannelItem ch = (ChannelItem) v.getTag();
					channelName.setText(ch.getTitle());
					
					// not animated, so result is a bit laggy
					channels.postDelayed(new Runnable() {
						@Override
						public void run() {
							// fillChannelInfo itself returns early if ch is no longer the selected
							// item by the time this runs, so quick scrolling through several
							// channels loads only the last one.
							fillChannelInfo(ch);	
						}
						
					}, 70);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				channelName.setText("Nothing selected...");
			}
        });
                
        
        videoList = (ListView) findViewById(R.id.VideoList);
	    videoList.setOnItemClickListener(new ListView.OnItemClickListener() {
	    	
	    	@Override
			public void onItemClick(AdapterView<?> parent,
					View selectedView, int position, long id) {
		    	
	    		// Reads the gallery selection at click time, so the extras pair the tapped video
	    		// with whatever channel is currently selected.
	    		ChannelItem channel = (ChannelItem) channels.getSelectedItem();
				// Rows without a VideoFile tag, such as a loading row an endless adapter may
				// append, are ignored by the null check below.
				VideoFile vFile = (VideoFile) selectedView.getTag();

				if (vFile != null) {
					Bundle bundle = new Bundle();
					bundle.putString("preview", vFile.getPreview());//preview = VideoFile.getPreview()
					bundle.putString("short_description",vFile.getShortDescription());// short_description = VideoFile.getShortDescription()
					// "kk" is a 1-24 hour field and "MMMM" the full month name, so a video posted
					// at 9:05 on the 3rd of March reads like "09:05, 3 March".
					bundle.putString("date_post", DateFormat.format("kk:mm, d MMMM", vFile.getDate()) .toString());
					bundle.putLong("length", vFile.getLength());//length = VideoFile.getLength()
					bundle.putString("video_url", vFile.getUrl());
					bundle.putInt("video_id", vFile.getId());//video_id = VideoFile.getId()
					bundle.putInt("channelId", channel.getId());
					bundle.putString("channel", channel.getTitle());
							
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(VideoChannelsActivity.this, VideoFileInfoActivity.class);

					startActivity(intent);
				}
			}
		});
        
        
		acceptAdult = (Button) findViewById(R.id.tvAcceptAdultChannel);
		// MULTIPLY tints the button's existing background drawable with the given ARGB colour
		// instead of replacing it.
		acceptAdult.getBackground().setColorFilter(0xffac0000, Mode.MULTIPLY);

		proceedWithPayment = (Button) findViewById(R.id.tvOpenPaidChannel);
		proceedWithPayment.getBackground().setColorFilter(0xff299129, Mode.MULTIPLY);

		// Calling the handler directly applies the current orientation's stream-panel layout at
		// start-up, reusing the same code that reacts to rotation.
		onConfigurationChanged(getResources().getConfiguration());

        final ProgressDialog loading = new ProgressDialog(this);
		loading.setTitle(R.string.tv_channels_load_title);
		loading.setMessage(getText(R.string.tv_channels_load_message));
		// Backing out of the dialog runs the cancel listener below, which stops the load and
		// closes the activity, since there is nothing to show without channels.
		loading.setCancelable(true);
		
		loading.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
				loading.dismiss();
				if(loadChannelsTask != null) {
					loadChannelsTask.cancel(true);
				}
				
				finish();
				
			}
		});
    
		
		// Keeps the stream panel's controls unclickable until a non-empty channel list has
		// arrived; onPostExecute turns them back on.
		enableStreamPanel(false);
		loadChannelsTask = new AsyncTask<Void, Integer, Long>() {

			private List<ChannelItem> channelsList;

			@Override
			protected void onPreExecute() {
				loading.show();
			};

			@Override
			protected Long doInBackground(Void... params) {
				try {

					// All three calls run on the background thread: the provider is initialised,
					// packages are validated, then the channel list is read; any exception leaves
					// channelsList null.
					TvProvider.get().init(VideoChannelsActivity.this);
					ChannelProvider.get(VideoChannelsActivity.this).validatePackages(TvProvider.get().getPackages());					
					channelsList = TvProvider.get().getChannels();
				} catch (Exception e) {
					// The failure is only logged; returning with channelsList null makes
					// onPostExecute show the error dialog instead.
					Log.e(TAG, "some error during load:" + e.getMessage());
				}

				return null;
			}

			@Override
			protected void onPostExecute(Long result) {
				// An empty list is handled like a failed load: both end in the error dialog whose
				// OK button finishes the activity.
				if (channelsList != null && channelsList.size() > 0) {					
					enableStreamPanel(true);
					loadChannelsFinished = true;
					// onPostExecute already runs on the UI thread, where runOnUiThread executes
					// the runnable straight away rather than queuing it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {						
							setUpChannels(channelsList);
							loading.dismiss();
						}
					});
				} else {
					loading.dismiss();					
					AlertDialog.Builder builder = new AlertDialog.Builder(VideoChannelsActivity.this);
					builder.setTitle(R.string.tv_error_title)
					.setMessage(R.string.tv_error_load_chanels)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});

					// Checks isCancelled so no alert is shown for a load the user or onPause
					// cancelled.
					if (!isCancelled()) {
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onCancelled() {
				// A load cancelled in onPause skips onPostExecute, so the dialog goes here.
				loading.dismiss();
			}
		};
		
		// Channels are reloaded unless the caller passes false, in which case the list TvProvider
		// already holds is reused and the load task never runs.
		boolean reset = getIntent().getExtras().getBoolean("tv.reload.channels", true);
		if(reset){
			loadChannelsTask.execute(new Void[] { null });
		} else {
			setUpChannels(TvProvider.get().getChannels());							
			loadChannelsFinished = true;
		}
		
	}

	private void setUpChannels(List<ChannelItem> channelsList) {

		// The adapter keeps a reference to the given list rather than copying it, so it reads the
		// same ChannelItem objects that TvProvider hands out.
		VideoChannelsAdapter adapter = new VideoChannelsAdapter(this, channelsList);
		channels.setAdapter(adapter);

		// set last visited channel
		SharedPreferences settings = getSharedPreferences(CHANNEL_SETTINGS, MODE_PRIVATE);
		// -1 means no channel was saved yet, and the gallery then keeps its default first
		// selection.
		int lastId = settings.getInt(LAST_VISITED_CHANNEL, -1);

		if (lastId != -1) {
			// The loop does not stop at the first match, so if two items share the saved id the
			// later one ends up selected.
			for(int i = 0; i < adapter.getCount(); i++){
				ChannelItem channel = (ChannelItem) channels.getItemAtPosition(i);
				if (lastId == channel.getId()) {
					// Changing the selection fires onItemSelected, which loads the channel's
					// panel; no explicit fillChannelInfo call is needed here.
					channels.setSelection(i);
				}
			}
		}
	}
            
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.menu_tv_pay, menu);

		// The shared menu resource has an entry for opening this screen, which is hidden since the
		// user is already on it.
		menu.findItem(R.id.OpenTvChannels).setVisible(false);
				
    	return true;
    }
    
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    
    	boolean result = true;
	    
    	switch (item.getItemId())
		{
    		case R.id.OpenPackageManager:
		    	Intent intent = new Intent();
		    	intent.setClass(this, TVManagerActivity.class);
				startActivity(intent);
				// Flag set so onResume redraws the channel after the user returns from managing
				// packages.
				needReloadChannelsInfo = true;
				break;
		default:
			result = false;
		}

		return result;
	}
	    	
	/**
	 * Finds the package that lists channelId and opens PackageActivity for it; if no package lists
	 * the channel nothing happens.
	 */
	public void getAccess(int channelId) {
		PackageItem select_package = null;
		
		// find package which contains channel
		for (PackageItem item : TvProvider.get().getPackages()) {
			for (Integer chId : item.getChannels()) {
				// chId is unboxed for the comparison, so ids are compared by value rather than by
				// Integer identity.
				if (chId == channelId) {
					select_package = item;
					// This break only leaves the inner loop; the outer loop keeps going, so when
					// several packages contain the channel the last one in getPackages() order is
					// opened.
					break;
				}
			}
		}

		// if package found try to open it
		if (select_package != null) {
			Intent intent = new Intent();
			intent.setClass(this, PackageActivity.class);
			Bundle b = new Bundle();
			// The package id is passed as a long under the key "urlPackage", which PackageActivity
			// reads.
			b.putLong("urlPackage", select_package.getId());
			intent.putExtras(b);
			startActivity(intent);
		}
	}
    
	public void acceptAdultClick(View v) {
		ChannelItem ch = (ChannelItem) channels.getSelectedItem();
		// The accepted flag lives on the shared ChannelItem, so the adult prompt stays hidden for
		// this channel for as long as that item object is kept.
		ch.setAccepted(true);
		fillChannelInfo(ch);
	}
	
	public void playStreamClick(View v) {
		ChannelItem ch = (ChannelItem) channels.getSelectedItem();
		boolean isChannelInFreePackage = false;
		try {
			// If the free-package check throws, the click is dropped after logging: no stream, no
			// paid panel and no tracking.
			isChannelInFreePackage = TvProvider.get().isChannelFree(ch.getId());
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
			return;
		}
		
		// The returned value is compared with System.currentTimeMillis() below, so it is treated
		// as an access-expiry timestamp, not a duration; e.g. an expiry an hour from now lets
		// playback start.
		Long timeLeftMax = TvProvider.get().timeLeftForChannel(ch.getId(), this);

		
		// Either condition is enough: channels in a free package play even when no paid time is
		// left.
		if (isChannelInFreePackage || timeLeftMax > System.currentTimeMillis()) {
			Bundle params = new Bundle();
			params.putInt("channelId", ch.getId());
			params.putString("channel_name", ch.getTitle());
			params.putString("channel_icon", ch.getImageUrl());
							
			Intent intent = new Intent();
			intent.putExtras(params);
			intent.setClass(this, VideoViewActivity.class);
			startActivity(intent);
			
		} else {
			
			// Every other panel is hidden and the stream controls disabled so only the paid panel
			// with its purchase button is active; onBackPressed restores the channel view.
			tvProgramListPanel.setVisibility(View.INVISIBLE);
			videoListPanel.setVisibility(View.INVISIBLE);
			enableStreamPanel(false);
			tvAdultAcceptPanel.setVisibility(View.INVISIBLE);
			
			tvPaidPanel.setVisibility(View.VISIBLE);			
		}
		
		// The page view is logged whether playback started or the paid panel was shown.
		tracker.trackPageView("/TV/" + ch.getTitle() + "ViewVideo");
		tracker.dispatch();
	}

	public void showProgramsClick(View v) {
		ChannelItem ch = (ChannelItem) channels.getSelectedItem();

		// The full guide only opens when guide items are already cached for the channel, which the
		// short guide load leaves there.
		if (ch.getTvProgram().size() > 0) {
	
			// Passing false renders the full list for the current day offset and, if the cached
			// items belong to another day, fetches the right day.
			fillTvProgramTask(ch, mDayOffset, false);

			tvProgramListPanel.setVisibility(View.VISIBLE);
			enableStreamPanel(false);

			tracker.trackPageView("/TV/" + ch.getTitle() + "/Schedule");
			tracker.dispatch();
		}
	}
		
	public void getAccessClick(View v) {
		ChannelItem channel = (ChannelItem) channels.getSelectedItem();
		getAccess(channel.getId());
		// Set after starting the purchase screen so onResume redraws this channel with any newly
		// granted access.
		needReloadChannelsInfo = true;
	}
	
	public void prevDayClick(View v) {
		// Moves the guide one day back, e.g. from today (0) to yesterday (-1); the offset has no
		// lower or upper bound here.
		mDayOffset--;
		ChannelItem ch = (ChannelItem) channels.getSelectedItem();
		// Clearing the cache guarantees fillTvProgramTask sees no items for the new date and loads
		// the program instead of redrawing the old day.
		ch.getTvProgram().clear();
		fillTvProgramTask(ch, mDayOffset, false);
	}

	public void nextDayClick(View v) {
		mDayOffset++;
		
		ChannelItem ch = (ChannelItem) channels.getSelectedItem();
		ch.getTvProgram().clear();
		fillTvProgramTask(ch, mDayOffset, false);
	}

	/**
	 * Gallery adapter over the channel list; each row is a single image loaded through the shared
	 * ImageLoader.
	 */
	public class VideoChannelsAdapter extends BaseAdapter{

		private List<ChannelItem> channels = new ArrayList<ChannelItem>();
		LayoutInflater inflater;
	    
		
	    public VideoChannelsAdapter(Context context, List<ChannelItem> objects) {
	    	super();
	    	// Replaces the empty list created by the field initialiser with the caller's list, so
	    	// addChannels appends to that same list.
	    	channels = objects;
	    	inflater = LayoutInflater.from(context);
	    }
	    
	    public void addChannels(ArrayList<ChannelItem> channels) {
	    	this.channels.addAll(channels);
	    }
	    
	    public void setContext(Context ctx) {
	    	inflater = LayoutInflater.from(ctx);
	    }

		@Override
		public int getCount() {
			return channels.size();
		}

		@Override
		public Object getItem(int index) {
			return channels.get(index);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they are not stable if the list changes order.
			return position;
		}

		@Override
		public View getView(int off, View v, ViewGroup parent) {

			ChannelItem ch = channels.get(off);

			if (v == null) {
				v = inflater.inflate(R.layout.list_item_image, null);
				// The tag is set only when a row is inflated, not when a recycled view is passed
				// in.
				v.setTag(ch);
			}

			ImageView imgView = (ImageView) v.findViewById(R.id.channel_item);
			// The image view is tagged with its URL before the loader is asked to fill it with the
			// image at that URL.
			imgView.setTag(ch.getImageUrl());
			loader.displayImage(ch.getImageUrl(), imgView);

			// Gallery requires Gallery.LayoutParams on its children; WRAP_CONTENT lets each row
			// take the size of its image.
			LayoutParams p = new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
			v.setLayoutParams(p);

			return v;
		}
	}
			
	/**
	 * Chooses which panel to show for ch: the adult prompt, the video list or the live-stream
	 * panel with today's short guide. Called after a delayed selection, after accepting adult
	 * content, on back from the paid panel and from onResume.
	 */
	public void fillChannelInfo(ChannelItem ch) {
		
		
		// Both guide progress bars are hidden first; a later fillTvProgramTask call shows the one
		// it needs again.
		View v = findViewById(R.id.tvProgramLoadProgress);
		v.setVisibility(View.INVISIBLE);
		View fullView = findViewById(R.id.tvFullProgramLoadProgress);
		fullView.setVisibility(View.INVISIBLE);
		
		if(ch != null) {
			if(!ch.isHasGuide()) {
				tvProgramLoup.setVisibility(View.INVISIBLE);
			}
			
			ChannelItem selectedChannel = (ChannelItem) channels.getSelectedItem();
			// Stale calls, such as a delayed run for a channel the user has already scrolled past,
			// stop here without touching the panels.
			if(selectedChannel != ch) {
				return;
			}
		}
		
		// Adult channels show only the confirmation panel until acceptAdultClick marks them
		// accepted.
		if(ch.isAdult() && !ch.isAccepted()) {
			videoListPanel.setVisibility(View.INVISIBLE);
			tvProgramListPanel.setVisibility(View.INVISIBLE);
			enableStreamPanel(false);
			tvPaidPanel.setVisibility(View.INVISIBLE);			
			tvAdultAcceptPanel.setVisibility(View.VISIBLE);
		} else {
			tvAdultAcceptPanel.setVisibility(View.INVISIBLE);
			if(ch.isVideoFeed()) {
				videoListPanel.setVisibility(View.VISIBLE);
				tvProgramListPanel.setVisibility(View.INVISIBLE);
				enableStreamPanel(false);
				tvPaidPanel.setVisibility(View.INVISIBLE);
				
				// keep the current adapter if the list already shows this channel
				boolean needRestoreList = true;
				// The list's tag records which channel's adapter is attached, so reselecting the
				// same channel keeps the list's position and loaded pages.
				ChannelItem tag = (ChannelItem) videoList.getTag(); 
				if(tag != null && tag == ch) {
					needRestoreList = false;
				}
				videoList.setTag(ch);
				
	            if(needRestoreList) {
	            	// Each channel builds its video adapter once and keeps it on the ChannelItem,
	            	// so switching back to a channel reuses its pages instead of reloading them.
	            	if(ch.getVodList() == null) {
		            	VideoListAdapter adapter = new VideoListAdapter(this,R.layout.list_item_video, ch) {
		            		
		            		@Override
		            		public boolean allowPlayVideo() throws Exception {
		            			if(TvProvider.get().isChannelFree(ch.getId())) {
		            				return true;
		            			}
		            			// Playback is allowed for free channels or while the access expiry
		            			// is not yet past; this check uses >=, whereas playStreamClick
		            			// uses >.
		            			return  TvProvider.get().timeLeftForChannel(ch.getId(), VideoChannelsActivity.this) >= System.currentTimeMillis();
		            		}
		            		
		            		@Override
		            		public int getChannelId() {
		            			return ch.getId();
		            		}
		            		
		            		@Override
		            		public boolean isFree() throws Exception {
		            			return TvProvider.get().isChannelFree(ch.getId());
		            		}
		            		
		            		// Called by the adapter when a video may not be played; it swaps the
		            		// list for the paid panel in the same way as playStreamClick.
		            		@Override
		            		public void displayGetAccessPannel() { 
		            			
		            			videoListPanel.setVisibility(View.INVISIBLE);
		            			tvProgramListPanel.setVisibility(View.INVISIBLE);
		            			enableStreamPanel(false);
		            			tvAdultAcceptPanel.setVisibility(View.INVISIBLE);
		            			
		            			tvPaidPanel.setVisibility(View.VISIBLE);			
		            		}
		            	};
		            	
		            	// Wrapping in BaseEndlessAdapter gives the list its endless behaviour; the
		            	// wrapper is what gets cached and attached.
		            	ch.setVodList(new BaseEndlessAdapter(adapter));
	            	}
	            	videoList.setAdapter(ch.getVodList());
	            	
	            	tracker.dispatch();
	            	tracker.trackPageView("/TV/" + ch.getTitle() + "/VOD");
	            }
			} 	else {
				
				ImageView preview = (ImageView) findViewById(R.id.StreamVideoView);
				// The stream preview shows the channel's logo image, tagged with its URL like the
				// gallery rows.
				preview.setTag(ch.getImageUrl());
				loader.displayImage(ch.getImageUrl(), preview);
				
				if(needRestoreScreen) {
					if(tvProgramListPanel.getVisibility() == View.VISIBLE) {
						fillTvProgramTask(ch, mDayOffset, false);
					}  else {
						mDayOffset = 0;
						fillTvProgramTask(ch, mDayOffset, true);
					}
										
					needRestoreScreen = false;
				} else {
				
					// A fresh stream channel re-enables the stream controls and resets the guide
					// to today before loading the short program.
					enableStreamPanel(true);
					
					tvProgramListPanel.setVisibility(View.INVISIBLE);
					videoListPanel.setVisibility(View.INVISIBLE);
					tvPaidPanel.setVisibility(View.INVISIBLE);
					
					mDayOffset = 0;
					
					fillTvProgramTask(ch, mDayOffset, true);
				}

            	tracker.dispatch();
            	tracker.trackPageView("/TV/" + ch.getTitle());
			}
		}		
	}
	
	/**
	 * Shows the guide for the given channel and day: cached items are drawn straight away,
	 * otherwise the channel description is shown as a placeholder and the program is fetched in
	 * the background. shortDescription picks the stream panel's short list (true) or the full day
	 * list (false).
	 */
	public void fillTvProgramTask(ChannelItem channel, int offsetByDay, boolean shortDescription) {
		if(channel != null) {
			ChannelItem selectedChannel = (ChannelItem) channels.getSelectedItem();
			// As in fillChannelInfo, calls for a channel that is no longer selected are ignored.
			if(selectedChannel != channel) {
				return;
			}
		}
		
		// A channel without a guide still gets the full list (showing its description) when asked;
		// only the short list skips straight to the description at the end.
		if(channel.isHasGuide() || !shortDescription) {
			
			Date currentDate = new Date();
			// Date.setDate is lenient, so offsets roll across months: on the 31st with offset +1
			// the day becomes 32, which normalises to the 1st of the next month. The time of day
			// is kept, and fillTvProgram uses it to find the current slot.
			currentDate.setDate(currentDate.getDate() + offsetByDay);
			boolean dontUpdate = false;
			
			// try to find date in the list
			if (channel.getTvProgram().size() > 0) {
				// Only the first cached item's date is compared, so the cache is treated as
				// belonging to a single day.
				TVProgramItem item = channel.getTvProgram().get(0);
				Date itemDate = item.getDate();
				if (itemDate.getYear() == currentDate.getYear()
						&& itemDate.getMonth() == currentDate.getMonth()
						&& itemDate.getDate() == currentDate.getDate()) {
					// Same calendar day means the cached items are reused and no fetch is started
					// below.
					dontUpdate = true;
				}
			}
			
			final ProgressBar loadProgress = (ProgressBar) findViewById(R.id.tvProgramLoadProgress);
			final ProgressBar fullLoadProgress = (ProgressBar) findViewById(R.id.tvFullProgramLoadProgress);
			
			if(!dontUpdate) {
				// find that it was first load for channel and there is no tv guide data
				tvProgramLoup.setVisibility(View.INVISIBLE);
				
				if (shortDescription) {
					// The channel description fills the list while the real program loads; the
					// task replaces it on success.
					tvProgramShortList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_tv_channel, new String[] {channel.getDescription()}));
				} else {
					tvProgramFullList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_tv_channel, new String[] {channel.getDescription()}));
					// Scrolls the full list back to the top so a previous day's scroll position is
					// not kept.
					tvProgramFullList.setSelection(0);
					tvProgramFullList.computeScroll();
				}
				
			} else {
				final List<TVProgramItem> program = new ArrayList<TVProgramItem>();
				// A copy of the cached items is passed on, because fillTvProgram replaces the
				// channel's program with the list it receives.
				program.addAll(channel.getTvProgram());				
				fillTvProgram(program, currentDate, shortDescription, channel, offsetByDay);
				
				// find that it was first load for channel and there is no tv guide data
				if(program.size() > 0) {
					tvProgramLoup.setVisibility(View.VISIBLE);
				} else {
					tvProgramLoup.setVisibility(View.INVISIBLE);					
				}
			}
			
			AsyncTask<Integer, Integer, Long> loadProgramtask = new AsyncTask<Integer, Integer, Long>() {
				
				private Integer channelId;
				private List<TVProgramItem> tvProgram;
				
				@Override
				protected void onPreExecute() {
					// Only the progress bar of the list being filled is shown; the full view also
					// updates its date label at once so the user sees which day is loading.
					if(shortDescription) {
						loadProgress.setVisibility(View.VISIBLE);
					} else {
						fullLoadProgress.setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.tvDatelabel)).setText(DateFormat.format("EEEE, d MMMM", currentDate));
						
					}
					// The day buttons stay disabled while a fetch runs, so the day offset cannot
					// change under a running load.
					findViewById(R.id.tvNextDate).setEnabled(false);
					findViewById(R.id.tvPrevDate).setEnabled(false);
				}
				
				@Override
				protected Long doInBackground(Integer... chId) {
					channelId = chId[0];
					// The fetch runs on the background thread for the channel id passed to execute
					// and the target date captured from the enclosing method.
					tvProgram = ChannelProvider.get(VideoChannelsActivity.this).getTvProgram(channelId, currentDate);
					return null;
				}
				@Override
				protected void onPostExecute(Long result) {
					fullLoadProgress.setVisibility(View.INVISIBLE);
					loadProgress.setVisibility(View.INVISIBLE);
					if(tvProgram != null) {
						
						ChannelItem selectedChannel = (ChannelItem) channels.getSelectedItem();
						if(selectedChannel == null) {
							return;
						}
						
						// If the user moved to another channel while loading, the result is stored
						// on that channel's item in TvProvider's list and nothing is drawn, so the
						// data is cached for when that channel is selected again.
						if(selectedChannel.getId() != channelId) {
							for(ChannelItem ch : TvProvider.get().getChannels()) {
								if(ch.getId() == channelId) {
									ch.setTvProgram(tvProgram);
									break;
								}
							}
							return;
						}
						// The selected item is passed rather than the channel argument, so the
						// program is stored on the object the gallery now holds.
						fillTvProgram(tvProgram, currentDate, shortDescription, selectedChannel, offsetByDay);
						if(shortDescription) {
							if(tvProgram.size() > 0) {
								tvProgramLoup.setVisibility(View.VISIBLE);
							} else {
								tvProgramLoup.setVisibility(View.INVISIBLE);					
							}
						}
					} else {
						tvProgramLoup.setVisibility(View.INVISIBLE);
					}
					
					findViewById(R.id.tvNextDate).setEnabled(true);
					findViewById(R.id.tvPrevDate).setEnabled(true);
					super.onPostExecute(result);
				}
			};
			// The fetch runs only when nothing usable was cached and the channel has a guide;
			// otherwise the placeholder or cached data drawn above stays.
			if(!dontUpdate && channel.isHasGuide()) {
				loadProgramtask.execute(channel.getId());
			}
		} else {
			// Channels without a guide show only their description in the short list.
			tvProgramShortList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_tv_channel, new String[] {channel.getDescription()}));
		}
	}
	
	/**
	 * Stores tvProgram on the channel, finds the slot on air at currentDate and fills either the
	 * short list from that slot on or the full list scrolled to it.
	 */
	public void fillTvProgram(List<TVProgramItem> tvProgram, Date currentDate, boolean shortDescription, ChannelItem channel, int offsetByDay) {
		channel.setTvProgram(tvProgram);
		
		
		// Defaults to the first item when no slot matches, e.g. when currentDate is before the
		// first item or in or after the last one.
		int itemId = 0;
		
		// find the item that is on air at the current time
		for(int i = 0;i< channel.getTvProgram().size(); i++) {
			TVProgramItem tvItem = channel.getTvProgram().get(i);
			TVProgramItem nextTvItem = null;
			if(i+1 < channel.getTvProgram().size()) {
				nextTvItem = channel.getTvProgram().get(i+1);
			}
			// An item matches when currentDate falls in [its start, next item's start); the last
			// item never matches because it has no next item. With starts 18:00, 19:30 and 21:00
			// and a time of 20:00, index 1 is chosen.
			if(currentDate.getTime() >= tvItem.getDate().getTime() && nextTvItem != null && currentDate.getTime() < nextTvItem.getDate().getTime()) {
				itemId = i;
				break;
			}
		}
		
	
		if(shortDescription) {
			if (channel.getTvProgram().size() > 0) {
				
				// Example: five items and itemId 2 gives a three-entry array holding items 2 to 4,
				// so the short list starts with the show on air.
				CharSequence[] program = new CharSequence[channel.getTvProgram().size() - itemId];
				for(int i = itemId; i < channel.getTvProgram().size(); i++ ) {
					program[i-itemId] = channel.getTvProgram().get(i).toHtmlString();
				}
				tvProgramShortList.setAdapter(new ArrayAdapter<CharSequence>(this, R.layout.list_item_tv_channel_short,
						program));
				
			} else {
				tvProgramShortList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_tv_channel,
						new String[] { channel.getDescription() }));
			}
		} else {
			((TextView) findViewById(R.id.tvDatelabel)).setText(DateFormat.format("EEEE, d MMMM", currentDate));
			
			if (channel.getTvProgram().size() > 0) {
				CharSequence[] program = new CharSequence[channel.getTvProgram().size()];
				for(int i = 0; i < channel.getTvProgram().size(); i++) {
					program[i]= channel.getTvProgram().get(i).toHtmlString();
				}
				tvProgramFullList.setAdapter(new ArrayAdapter<CharSequence>(this, R.layout.list_item_tv_channel, 
						program));
			} else {
				tvProgramFullList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_tv_channel,
						new String[] { channel.getDescription() }));
			}		
			// Scrolls the full list so the current slot is shown; for other days it is the slot at
			// the same time of day.
			tvProgramFullList.setSelection(itemId);
			tvProgramFullList.computeScroll();
		}			
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);


        LinearLayout streamPanel = (LinearLayout) findViewById(R.id.StreamChannelPanel);
        // Portrait stacks the preview and guide vertically with the larger play icon; landscape
        // puts them side by side with the smaller one. Other orientation values leave the panel
        // unchanged.
        switch (newConfig.orientation) {
        	case Configuration.ORIENTATION_PORTRAIT:				        		
        		streamPanel.setOrientation(LinearLayout.VERTICAL);	
        		((ImageButton)streamPanel.findViewById(R.id.PlayStream)).setImageResource(R.drawable.play_video);
        		break;
        	case Configuration.ORIENTATION_LANDSCAPE:				        		
        		streamPanel.setOrientation(LinearLayout.HORIZONTAL);	
        		((ImageButton)streamPanel.findViewById(R.id.PlayStream)).setImageResource(R.drawable.play_video_low);
        		break;
		} 
        streamPanel.invalidate();
	}
	
	/**
	 * Toggles only clickability of the short guide, the play button and the preview, so these
	 * controls ignore taps while an overlay panel or the full guide covers them.
	 */
	private void enableStreamPanel(boolean enable) {
		findViewById(R.id.tvProgramShortList).setClickable(enable);
		findViewById(R.id.PlayStream).setClickable(enable);
		findViewById(R.id.StreamVideoView).setClickable(enable);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes overlays: the full guide returns to the stream panel, the paid panel
		// returns to the channel view, and only otherwise does the activity close.
		if(tvProgramListPanel.getVisibility() == View.VISIBLE) {
			tvProgramListPanel.setVisibility(View.INVISIBLE);
			enableStreamPanel(true);
			
			ChannelItem ch = (ChannelItem) channels.getSelectedItem();
			// After browsing another day the cached items belong to that day; clearing them and
			// resetting the offset makes the short guide reload today.
			if(mDayOffset != 0) {
				mDayOffset = 0;
				ch.getTvProgram().clear();
			}
			fillTvProgramTask(ch, mDayOffset, true);
		} else if(tvPaidPanel.getVisibility() == View.VISIBLE) {
			ChannelItem ch = (ChannelItem) channels.getSelectedItem();
			if(ch != null) {
				// fillChannelInfo hides the paid panel and redraws the panel that matches the
				// channel.
				fillChannelInfo(ch);
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();

	    // If onPause cancelled the initial load before it finished, no channel list will arrive,
	    // so the screen is closed.
	    if(loadChannelsTask!= null && loadChannelsTask.isCancelled() && !loadChannelsFinished) {
	    	finish();
	    }
	    
	    // Captured before the background check, so the redraw applies to the channel selected when
	    // the activity resumed.
	    final ChannelItem ch = (ChannelItem) channels.getSelectedItem();
	    new AsyncTask<Void, Integer, Long>() {

			@Override
			protected Long doInBackground(Void... params) {
				// Re-checks package validity on each resume, e.g. after a purchase made in another
				// activity.
				ChannelProvider.get(VideoChannelsActivity.this).validatePackages(TvProvider.get().getPackages());
				return null;
			}

			@Override
			protected void onPostExecute(Long result) {
				// The redraw happens only once per flag set and is skipped if the activity is
				// already closing.
				if(!isFinishing() && needReloadChannelsInfo) {
					fillChannelInfo(ch);
					needReloadChannelsInfo = false;
				}
			}
	    	
	    }.execute((Void)null);
	}

	@Override
	protected void onPause() {
		// An unfinished initial load is cancelled whenever the activity leaves the foreground;
		// onResume then closes the screen.
		if(loadChannelsTask != null && !loadChannelsFinished) {
			loadChannelsTask.cancel(true);		
		}
		
		saveLastChannel();
		super.onPause();		
	}
	
	private void saveLastChannel() {
		Object selectedItem = channels.getSelectedItem();
		if(selectedItem != null) {
			SharedPreferences settings = getSharedPreferences(CHANNEL_SETTINGS, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// commit() writes the preferences synchronously, so the id is on disk before onPause
			// or onDestroy continues.
			editor.putInt("LAST_CHANNEL", ((ChannelItem)selectedItem).getId());
			// Commit the edits!
			editor.commit();
		}	
	}
	
	@Override
    protected void onDestroy() {
		// Sends any page views still queued before the activity goes away.
		tracker.dispatch();
		saveLastChannel();
	    super.onDestroy();
	}

	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    // Requests a 32-bit RGBA surface for the window once it is attached.
	    this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
}
