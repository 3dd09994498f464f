/*
 * Plays a TV channel's live stream or a video-on-demand item full screen, and lets the viewer
 * switch channel or video from overlay panels. onCreate reads the intent extras, finds the channel
 * by id, wires the galleries and player listeners, then starts either a live stream (URL built
 * from the channel id) or the VOD URL passed in. Paid channels are controlled by `free` and the
 * `leftTime` deadline: UpdateLeftTime refreshes the deadline, onPrepared starts playback only
 * while it lies ahead, and a once-per-second task stops playback when it passes. The channel info
 * panel hides itself 10 seconds after the last interaction through a delayed handler message. Taps
 * toggle the media controller for VOD and the channel panel for live channels.
 */
package by.dalviria.dayaz.android.tv.channelselector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.adapter.BaseEndlessAdapter;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.common.util.UIUtils;
import by.dalviria.dayaz.android.remote.beans.ChannelItem;
import by.dalviria.dayaz.android.remote.beans.PackageItem;
import by.dalviria.dayaz.android.tv.TvProvider;
import by.dalviria.dayaz.android.tv.channelselector.channel.ChannelProvider;
import by.dalviria.dayaz.android.tv.channelselector.channel.CustomMediaPlayerControl;
import by.dalviria.dayaz.android.tv.channelselector.channel.TVProgramItem;
import by.dalviria.dayaz.android.tv.channelselector.channel.VideoChannelsAdapter;
import by.dalviria.dayaz.android.tv.channelselector.channel.VideoFile;
import by.dalviria.dayaz.android.tv.channelselector.channel.VideoListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoViewActivity extends Activity {
	
	/**
	 * Message code for the delayed hide of the channel info panel; each interaction removes
	 * pending copies and reposts it, so the panel closes 10 seconds after the last one.
	 */
	private static final int MSG_HIDE_DETAILS = 1;

	private VideoView vView;
	private ImageView channelIcon;
	private TextView channelName;

	private ProgressDialog progressDialog;

	/**
	 * Started only for paid channels once playback begins; replaced on each start and cancelled in
	 * onPause.
	 */
	private AsyncTask<Void, Integer, Long> leftTimeCheckerTask;
	/**
	 * Epoch-millisecond deadline until which a paid channel may play; it stays 0 until
	 * UpdateLeftTime fills it, so playBackAllowed is false before then.
	 */
	private Long leftTime = 0l;
	
	/**
	 * True for video news and for channels the provider reports free; when true, deadline checks
	 * are skipped.
	 */
	private boolean free = false;
	private boolean isVideoNews = false;
	/**
	 * Set by the error listener and cleared when a new URI is set; onResume reads it so the
	 * progress dialog is not shown again after a failed start.
	 */
	private boolean wasInitError = false;

	/**
	 * A live stream address is hostStart + numeric channel id + hostEnd, so channel 5 gives
	 * hostStart + "5" + hostEnd; the host part is fixed from Config flags when the activity is
	 * constructed.
	 */
	private String hostStart = "rtsp://mvideo." + (Config.isTUTBY() ? "portal-a.example" : (Config.isNURKZ() ? "portal-b.example" : "portal-c.example")) + "/tv/YOUR_STREAM_KEY",
			hostEnd = "_Android.sdp";

	/**
	 * Channel whose content is playing; null for video news or when channelId matches no channel.
	 * selectChannel and selectVod replace it.
	 */
	private ChannelItem channel;

	private View.OnTouchListener onScreenTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			// For a video feed, or news without a channel, a tap toggles the media controller and
			// also closes the channel panel if it is open; for a live channel it toggles the
			// channel panel.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if ((channel != null && channel.isVideoFeed()) || (channel == null && (isVideoNews))) {
					toggleMediaControlsVisiblity();
					if (channelInfoPannel.getVisibility() == View.VISIBLE) {
						toggleChannelsControllerVisibility();
					}
				} else {
					toggleChannelsControllerVisibility();
				}

			}

			// Returning false lets the view's own touch handling run as well.
			return false;
		}

	};

	private CustomMediaPlayerControl controlPannel;
	private LinearLayout channelInfoPannel;

	private TextView tvProgramChannelName;

	private Gallery channels, vod, vod2;
	private View vodPanel;

	private Button acceptAdult;

	private View vvSelectChannelButton;
	private ImageView vvChannelPreviewImage;
	private TextView vvChannelPreviewText;
	private TextView vvDescription;
	private ProgressBar vvProgress;

	private AlertDialog dialog;

	private int channelId;
	private String description;

	/**
	 * URL of the VOD item playing; selectChannel sets it to an empty string, so the controller no
	 * longer searches the VOD lists for it.
	 */
	private String vodUrl;

	/**
	 * Playback position saved in onPause for VOD and restored by seekTo in onResume.
	 */
	private int currentPosition;

	private ImageLoader loader;

	/**
	 * Created with the thread constructing the activity, so handleMessage runs on the UI thread
	 * and may touch views.
	 */
	private Handler videoHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_DETAILS:
				displayChanelInfo(false);
				break;
			}
		}
	};

	private MediaPlayer.OnCompletionListener onCompeleteListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer arg0) {
            
            // Only has an effect for feeds and news, because setControllerVisibility ignores live
            // channels.
            setControllerVisibility(false, 0);
        }
    };

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, which is why this precedes
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_view);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		loader = ImageLoader.getInstance(this);

		vView = (VideoView) findViewById(R.id.tvViewView);

		// The launching intent must carry extras: channelId, optionally the videoNews flag and
		// description, and video_url for VOD.
		getIntent().getExtras().getString("stream_url");

		channelId = getIntent().getExtras().getInt("channelId");
		isVideoNews = getIntent().getExtras().getBoolean("videoNews", false);

		description = getIntent().getExtras().getString("description");

		if (description == null) {
			description = "";
		}

		channelInfoPannel = (LinearLayout) findViewById(R.id.tvVVChannelInfoPanel);

		tvProgramChannelName = (TextView) findViewById(R.id.tvVVProgramChannelName);
		channelName = (TextView) findViewById(R.id.tvVVChannelName);
		channelIcon = (ImageView) findViewById(R.id.tvVVChannelIcon);

		channels = (Gallery) findViewById(R.id.ChannelsList);
		// Selection callbacks fire only when a fling settles, not for every item passed, so the
		// guide fetch and hide timer run once per stop.
		channels.setCallbackDuringFling(false);

		acceptAdult = (Button) findViewById(R.id.tvAcceptAdultChannel);
		acceptAdult.getBackground().setColorFilter(0xffAC0000, PorterDuff.Mode.MULTIPLY);

		vvSelectChannelButton = findViewById(R.id.vvChannelPreviewPanel);
		vvChannelPreviewImage = (ImageView) findViewById(R.id.vvChannelPreviewImage);

		vvChannelPreviewText = (TextView) findViewById(R.id.vvChannelPreviewText);
		vvDescription = (TextView) findViewById(R.id.tvVVDescription);

		vvProgress = (ProgressBar) findViewById(R.id.tvVVLoading);

		vod = (Gallery) findViewById(R.id.VODList);
		vodPanel = findViewById(R.id.VODPanel);
		vod.setCallbackDuringFling(false);

		vod.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// Selecting a VOD item only re-arms the hide timer.
				videoHandler.removeMessages(MSG_HIDE_DETAILS);
				videoHandler.sendEmptyMessageDelayed(MSG_HIDE_DETAILS, 10000L);

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		vod.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View selectedView, int position, long id) {

				// Only the currently selected view with a tag is played; views without a tag are
				// ignored.
				if (selectedView == vod.getSelectedView() && selectedView.getTag() != null) {
					selectVod();
				}
			}
		});

		// Video news skips the channel gallery, so it has no adapter and its getSelectedItem
		// returns null.
		if (!isVideoNews) {
			setUpChannels(TvProvider.get().getChannels());
		}

		channels.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View selectedChannel, int arg2, long arg3) {

				ChannelItem item = (ChannelItem) selectedChannel.getTag();

				tvProgramChannelName.setText(item.getTitle());
				vvProgress.setVisibility(View.INVISIBLE);

				findViewById(R.id.tvVVCurrentProgram).setVisibility(View.INVISIBLE);
				findViewById(R.id.tvVVNextProgram).setVisibility(View.INVISIBLE);

				// A channel without a guide, or with a cached one, is rendered at once
				// (refreshTvProgram falls back to the description); otherwise the description
				// shows while RefreshProgramTask loads the guide.
				if (!item.isHasGuide() || (item.getTvProgram() != null && item.getTvProgram().size() > 0)) {
					refreshTvProgram(item);
				} else {

					vvDescription.setVisibility(View.VISIBLE);
					vvDescription.setText(item.getDescription());

					new RefreshProgramTask().execute(item);
				}

				videoHandler.removeMessages(MSG_HIDE_DETAILS);
				videoHandler.sendEmptyMessageDelayed(MSG_HIDE_DETAILS, 10000L);

				// An adult channel not yet accepted hides its VOD and preview panels behind the
				// accept panel until acceptAdultClick runs.
				if (item.isAdult() && item.isAccepted() == false) {
					vodPanel.setVisibility(View.GONE);
					vvSelectChannelButton.setVisibility(View.GONE);

					findViewById(R.id.tvAdultAcceptPanel).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.tvAdultAcceptPanel).setVisibility(View.GONE);
					updatePannelsVisibility(item);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// Resolves the channel object by id; if none matches, channel stays null and no stream or
		// buffering panel starts.
		if (!isVideoNews) {

			for (ChannelItem item : TvProvider.get().getChannels()) {
				if (item.getId() == channelId) {
					channel = item;
					break;
				}
			}

			// A failing lookup is only logged, leaving free false so the deadline applies.
			try {
				free = TvProvider.get().isChannelFree(channelId);
			} catch (Exception e) {
				Log.e("VideoViewActivity", "" + e.getMessage());
			}
		} else {
			free = true;
		}

		// Returning true reports the error as handled, so MediaPlayer does not call the completion
		// listener afterwards.
		vView.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int arg1, int arg2) {
				Log.e("init", "arg1: " + arg1 + ", arg2: " + arg2);

				wasInitError = true;

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				setControllerVisibility(false, 0);

				UIUtils.showErrorMessage(VideoViewActivity.this, R.string.tv_error_connection);

				findViewById(R.id.tvVVBufferingPanel).setVisibility(View.GONE);

				return true;
			}
		});

		controlPannel = (CustomMediaPlayerControl) findViewById(R.id.mcContainer);
		controlPannel.setAnchorView(vView);
		controlPannel.setDescription(description);


        // Only a resolved channel gets the back-to-TV button and the controller's second VOD list,
        // vod2; otherwise vod2 stays null.
        if(channel != null) {
            controlPannel.setBackToTvEnabled(true);
            controlPannel.setBackToTvListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button sits on the shown controller, so the second toggle hides it while
                    // the first opens or closes the channel panel.
                    toggleChannelsControllerVisibility();
                    toggleMediaControlsVisiblity();
                    Log.i("toggle", "back to tv");
                }
            });

            vod2 = (Gallery) controlPannel.findViewById(R.id.VODList2);
            vod2.setCallbackDuringFling(false);

            vod2.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Scrolling the controller's list extends its display time, but only while it
                    // is already showing.
                    if(controlPannel.isShowing()) {
                        setControllerVisibility(true, CustomMediaPlayerControl.SHOW_TIME);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

            vod2.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View selectedView, int position, long id) {

                    if (selectedView == vod2.getSelectedView() && selectedView.getTag() != null) {
                        selectVod2();
                    }
                }

            });

            vod2.setVisibility(View.VISIBLE);
        }


		// A live channel plays its stream; otherwise the video_url extra is played, and for a
		// channel feed the controller's list is filled from that channel.
		if ((channel != null && !channel.isVideoFeed())) {

			String videoFileUrl = hostStart + channelId + hostEnd;

			playStream(videoFileUrl);
		} else {

            String videoUrl = getIntent().getExtras().getString("video_url");

            if(videoUrl != null) {

                playVod(videoUrl);

                if(channel != null && channel.isVideoFeed()) {
                    setUpVODList(vod2, channel);
                    setControllerVisibility(false, 0);
                }
            }


        }



		vView.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {

				// Preparation ends the wait, so the progress dialog that playVod opened is closed
				// here.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// A paid channel whose deadline is past, or not loaded yet, gets the expired
				// dialog instead of starting. Example: leftTime = now + 60000 starts playback, and
				// the checker stops it about a minute later.
				if (!playBackAllowed() && !free && vView != null) {
					showDialog();
				} else {
					vView.start();
					if (!free) {
						startTimeLeftTask();
					}
				}
			}
		});

		vView.setOnCompletionListener(onCompeleteListener);
		vView.setOnTouchListener(onScreenTouchListener);
		

		// Live channels show name and icon in the buffering panel and load the program guide in
		// the background.
		if (!isVideoNews && channel != null) {

			setUpBufferingPanel();

			new AsyncTask<Void, Integer, Long>() {

				private ChannelItem viewingChannel;
				private List<TVProgramItem> info;

				@Override
				protected Long doInBackground(Void... params) {

					try {
						viewingChannel = null;

						for (ChannelItem channel : TvProvider.get().getChannels()) {
							if (channel.getId() == channelId) {
								viewingChannel = channel;
								break;
							}
						}

						if (viewingChannel != null && viewingChannel.isHasGuide()) {

							if (viewingChannel.getTvProgram().size() > 0) {
								info = channel.getTvProgram();
							} else {
								info = ChannelProvider.get(VideoViewActivity.this).getTvProgram(channelId, new Date());
							}
						}

					} catch (Exception e) {
						Log.e("Error", "" + e.getMessage());
					}
					return null;
				}

				@Override
				protected void onPostExecute(Long result) {

					// The guide is stored on the channel only when non-empty, so an empty or
					// failed fetch keeps the old value.
					if (info != null && info.size() > 0) {
						channel.setTvProgram(info);
					}

					super.onPostExecute(result);

				}
			}.execute();

			// Only live streams use the buffering poll; VOD waits behind the progress dialog.
			if (!channel.isVideoFeed()) {
				startStreamBuffering();
			}

		}
	}

	/**
	 * Marks the gallery's selected channel as accepted, so its gate stays lifted for the rest of
	 * the session, then shows its normal panels.
	 */
	public void acceptAdultClick(View v) {
		ChannelItem item = (ChannelItem) channels.getSelectedItem();

		if (item != null) {
			item.setAccepted(true);
			updatePannelsVisibility(item);

			findViewById(R.id.tvAdultAcceptPanel).setVisibility(View.GONE);
		}
	}

	/**
	 * A feed shows its VOD list and description; a live channel offers the preview button only
	 * when it differs from the channel playing.
	 */
	private void updatePannelsVisibility(ChannelItem item) {

		if (item.isVideoFeed()) {
			vvSelectChannelButton.setVisibility(View.GONE);

			vodPanel.setVisibility(View.VISIBLE);

			vvDescription.setVisibility(View.VISIBLE);
			vvDescription.setText(item.getDescription());

			// The gallery's tag records whose list it shows, so returning to the same channel
			// keeps its adapter and scroll position.
			if (vod.getTag() == null || vod.getTag() != item) {
				setUpVODList(vod, item);
				vod.setTag(item);
			}

		} else {

			vodPanel.setVisibility(View.GONE);

			if (channel == item) {
				vvSelectChannelButton.setVisibility(View.GONE);
			} else {
				vvChannelPreviewText.setText(item.getTitle());

				vvChannelPreviewImage.setTag(item.getImageUrl());
				loader.displayImage(item.getImageUrl(), vvChannelPreviewImage);
				vvSelectChannelButton.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Requires channel to be non-null; the icon URL is set as the view tag before loading.
	 */
	private void setUpBufferingPanel() {

		channelName.setText(channel.getTitle());

		String iconUrl = channel.getImageUrl();

		channelIcon.setTag(iconUrl);

        loader.displayImage(iconUrl, channelIcon);
	}

	/**
	 * Stops only a playing stream; setVideoURI begins preparation, and onPrepared decides whether
	 * to start.
	 */
	private void playStream(String videoFileUrl) {
		if (vView.isPlaying()) {
			vView.stopPlayback();
		}

		wasInitError = false;

		Log.i("uri", "" + Uri.parse(videoFileUrl));

		vView.setVideoURI(Uri.parse(videoFileUrl));
		vView.requestFocus();
	}

	/**
	 * Always stops playback, remembers the URL and shows a cancelable progress dialog unless one
	 * is already showing; cancelling it stops playback and closes the activity.
	 */
	private void playVod(String videoFileUrl) {
		vView.stopPlayback();

		wasInitError = false;

		vodUrl = videoFileUrl;

		vView.setVideoURI(Uri.parse(videoFileUrl));

		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.tv_prepare_to_open));
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {

					progressDialog.dismiss();
					vView.stopPlayback();

					finish();
				}

			});

			progressDialog.show();
		}

		vView.requestFocus();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	};

	@Override
	public boolean onTrackballEvent(android.view.MotionEvent ev) {
		// The trackball toggles the media controller; returning false leaves the event unconsumed.
		if (controlPannel != null) {
			toggleMediaControlsVisiblity();
		}
        return false;
    };

    private void toggleMediaControlsVisiblity() {
		if (controlPannel != null) {
			if (controlPannel.isShowing()) {
				controlPannel.hide();
			} else {

                // Before showing the controller for a feed with a VOD playing, the matching item
                // is selected in both lists so the playing video is highlighted.
                if(channel != null && channel.isVideoFeed() && vodUrl != null && !"".equals(vodUrl)) {

                    int correct = 0;

                    // While the endless adapter is still appending, its last position is left out
                    // of the search, so only real items are cast to VideoFile. Example: getCount()
                    // 21 searches positions 0..19. The channel panel's list has no adapter while a
                    // live channel is selected there, and then has nothing to search.
                    if(vod.getAdapter() != null && ((BaseEndlessAdapter)vod.getAdapter()).isKeepOnAppending()) {
                        correct = -1;
                    }

                    for (int i = 0; i < vod.getCount() + correct; i++) {

                        VideoFile vf = (VideoFile) vod.getItemAtPosition(i);

                        if (vodUrl.equals(vf.getUrl())) {
                            vod.setSelection(i);
                            break;
                        }
                    }

                    correct = 0;

                    // Same search over the controller's list; the paths that start a feed VOD also
                    // set vod2's adapter.
                    if(((BaseEndlessAdapter)vod2.getAdapter()).isKeepOnAppending()) {
                        correct = -1;
                    }


                    for (int i = 0; i < vod2.getCount() + correct; i++) {

                        VideoFile vf = (VideoFile) vod2.getItemAtPosition(i);

                        if (vodUrl.equals(vf.getUrl())) {
                            vod2.setSelection(i);
                            break;
                        }
                    }

                }
				controlPannel.show();
			}
		}
	}

	private void toggleChannelsControllerVisibility() {
		// GONE, used by no shown path, leaves the panel untouched.
		switch (channelInfoPannel.getVisibility()) {
		case View.VISIBLE: {
			displayChanelInfo(false);
			break;
		}
		case View.INVISIBLE: {

			ChannelItem item = (ChannelItem) channels.getSelectedItem();

			if (item != null) {
				refreshTvProgram(item);

				if (!item.isVideoFeed()) {
					// The preview button is offered only for another live channel that is not a
					// locked adult one.
					if (channel != item && !(item.isAdult() && !item.isAccepted())) {

						vvChannelPreviewText.setText(item.getTitle());

						vvChannelPreviewImage.setTag(item.getImageUrl());
						loader.displayImage(item.getImageUrl(), vvChannelPreviewImage);

						vvSelectChannelButton.setVisibility(View.VISIBLE);
					} else {
						vvSelectChannelButton.setVisibility(View.GONE);
					}
				}

				displayChanelInfo(true);

				videoHandler.removeMessages(MSG_HIDE_DETAILS);
				videoHandler.sendEmptyMessageDelayed(MSG_HIDE_DETAILS, 10000L);
			}

		}
		default:
			break;
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Each resume refreshes the paid-channel deadline, which may pop the expired dialog.
		if (!isVideoNews) {
			new UpdateLeftTime().execute();
		}


		// A live stream with an incomplete buffer restarts the buffering poll; a VOD that is not
		// playing and had no error gets its dialog back and resumes at the saved position.
		if (!isVideoNews && vView != null && vView.getBufferPercentage() < 100 && channel != null && !channel.isVideoFeed()) {
			startStreamBuffering();
		} else if ((isVideoNews || (channel != null && channel.isVideoFeed())) && vView != null && progressDialog != null && !vView.isPlaying() && !wasInitError) {
			if (!wasInitError) {

                // Not initialized yet, force showing the dialog

                progressDialog.show();				
			}
			vView.seekTo(currentPosition);

		}
	}

	/**
	 * Polls the buffer every 50 ms on the UI thread through vView.post. Example: 40% sets the bar
	 * to 40 and reposts; playback or 100% hides the panel, and 100% also starts the video.
	 */
	private void startStreamBuffering() {

        final ProgressBar loadingBar = (ProgressBar) findViewById(R.id.tvProgressBar);

		findViewById(R.id.tvVVBufferingPanel).setVisibility(View.VISIBLE);

		vView.post(new Runnable() {

			@Override
			public void run() {

				if (vView.isPlaying()) {
					findViewById(R.id.tvVVBufferingPanel).setVisibility(View.GONE);
				} else {
					int progress = vView.getBufferPercentage();

					loadingBar.setProgress(progress);

					if (progress < 100) {
						vView.postDelayed(this, 50);
					} else {
						findViewById(R.id.tvVVBufferingPanel).setVisibility(View.GONE);

						vView.start();
					}
				}
			}

		});
	}

	/**
	 * At most one dialog at a time and none while finishing; it cannot be cancelled, and OK closes
	 * the activity.
	 */
	private void showDialog() {
		if ((dialog != null && dialog.isShowing()) || isFinishing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.tv_payment_expired_title);
		builder.setMessage(R.string.tv_payment_expired_message);

		builder.setCancelable(false);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				finish();
			}
		});

		dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onPause() {

		// Only VOD positions are kept; a live stream restarts from its current point.
		if ((isVideoNews || (channel != null && channel.isVideoFeed())) && vView != null) {
			currentPosition = vView.getCurrentPosition();
		}

		if (leftTimeCheckerTask != null) {
			// Cancelling interrupts the sleep and ends the loop; a cancelled AsyncTask skips
			// onPostExecute, so playback is not stopped by it.
			leftTimeCheckerTask.cancel(true);
			leftTimeCheckerTask = null;
		}

		super.onPause();
	}

	@Override
	public void onBackPressed() {

		if (vView != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Playback is stopped in a posted runnable, after super.onBackPressed has
					// begun finishing the activity.
					if (vView != null) {
						vView.stopPlayback();
					}
				}
			});
		}

		super.onBackPressed();

	}

	private boolean playBackAllowed() {

		// Example: leftTime = now + 5000 gives true for five more seconds; the initial 0 always
		// gives false.
		return leftTime > System.currentTimeMillis();
	}

	/**
	 * Replaces any running checker. The background loop sleeps one second per pass while the
	 * deadline lies ahead; once it passes, onPostExecute stops playback and shows the expired
	 * dialog.
	 */
	private void startTimeLeftTask() {
		if (leftTimeCheckerTask != null) {
			leftTimeCheckerTask.cancel(true);
			leftTimeCheckerTask = null;
		}

		leftTimeCheckerTask = new AsyncTask<Void, Integer, Long>() {

			@Override
			protected Long doInBackground(Void... params) {

				if (!free) {
					while (!isCancelled() && playBackAllowed()) {
						try {
							Thread.sleep(1000L);

							Time leftTime = new Time();

							leftTime.set(VideoViewActivity.this.leftTime - System.currentTimeMillis());
						} catch (InterruptedException e) {
							Log.e(VideoViewActivity.class.getSimpleName(), e.getMessage());
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Long result) {
				if (!free) {
					if (vView != null) {
						if (vView.isPlaying()) {
							vView.stopPlayback();
						}

						showDialog();
					}
					leftTimeCheckerTask = null;
				}
				super.onPostExecute(result);
			}

		};

		leftTimeCheckerTask.execute(new Void[] { null });
	}

	/**
	 * Control channels list
	 */

	public void displayChanelInfo(boolean show) {
		// Showing always animates the panel in; hiding acts only on a visible panel, so a second
		// hide is a no-op, and it also drops the pending hide message.
		if (show || channelInfoPannel.getVisibility() == View.VISIBLE) {

			Animation animation;
			if (show) {
				animation = AnimationUtils.loadAnimation(this, R.anim.open_channeldescription_vv_news);
				channelInfoPannel.setVisibility(View.VISIBLE);
			} else {
				animation = AnimationUtils.loadAnimation(this, R.anim.close_channeldescription_vv_news);

				channelInfoPannel.setVisibility(View.INVISIBLE);
				videoHandler.removeMessages(MSG_HIDE_DETAILS);
			}

			channelInfoPannel.setAnimation(animation);
			animation.start();
		}
	}

	private void setUpChannels(List<ChannelItem> channelsList) {
		VideoChannelsAdapter adapter = new VideoChannelsAdapter(this, channelsList);
		channels.setAdapter(adapter);
		// The last channel id comes from shared preferences, -1 meaning none; the loop does not
		// stop early, so the last matching position is selected.
		int lastId = getSharedPreferences("CHANNEL_SETTINGS", MODE_PRIVATE).getInt("LAST_CHANNEL", -1);

		if (lastId != -1) {
			for (int i = 0; i < adapter.getCount(); i++) {

				ChannelItem channel = (ChannelItem) channels.getItemAtPosition(i);

				if (lastId == channel.getId()) {
					channels.setSelection(i);
				}
			}
		}
	}

	/**
	 * With a guide, entries are scanned in list order, assuming ascending start times. Example:
	 * 10:00, 11:00 and 12:00 at 11:30 show 11:00 as current and 12:00 as next. Past the last
	 * entry, the current row shows that entry and the next row keeps its earlier text.
	 */
	private void refreshTvProgram(ChannelItem ch) {

		if (ch.getTvProgram() != null && ch.getTvProgram().size() > 0) {
			findViewById(R.id.tvVVCurrentProgram).setVisibility(View.VISIBLE);
			findViewById(R.id.tvVVNextProgram).setVisibility(View.VISIBLE);
			vvDescription.setVisibility(View.INVISIBLE);
			Date currentDate = new Date();
			for (int i = 0; i < ch.getTvProgram().size(); i++) {

				TVProgramItem tvItem = ch.getTvProgram().get(i);
				TVProgramItem nextTvItem = null;

				if (i + 1 < ch.getTvProgram().size()) {
					nextTvItem = ch.getTvProgram().get(i + 1);
				}

				if (currentDate.getTime() >= tvItem.getDate().getTime()) {
					((TextView) findViewById(R.id.tvVVCurrentProgram).findViewById(R.id.tvProgramDate)).setText(DateFormat.format("kk:mm", tvItem.getDate()));
					((TextView) findViewById(R.id.tvVVCurrentProgram).findViewById(R.id.tvProgramName)).setText(tvItem.getName());

					if (nextTvItem != null && currentDate.getTime() < nextTvItem.getDate().getTime()) {
						((TextView) findViewById(R.id.tvVVNextProgram).findViewById(R.id.tvProgramDate)).setText(DateFormat.format("kk:mm", nextTvItem.getDate()));
						((TextView) findViewById(R.id.tvVVNextProgram).findViewById(R.id.tvProgramName)).setText(nextTvItem.getName());
						return;
					}
				}
			}

		} else {
			findViewById(R.id.tvVVCurrentProgram).setVisibility(View.INVISIBLE);
			findViewById(R.id.tvVVNextProgram).setVisibility(View.INVISIBLE);

			vvDescription.setText(ch.getDescription());
			vvDescription.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows a spinner, uses the cached guide or loads today's, stores the result on the channel
	 * and re-renders only if the channel is still selected.
	 */
	private class RefreshProgramTask extends AsyncTask<ChannelItem, Integer, Long> {

		private ChannelItem viewingChannel;
		private List<TVProgramItem> info;

		@Override
		protected void onPreExecute() {
			vvProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Long doInBackground(ChannelItem... params) {

			try {
				viewingChannel = params[0];

				if (viewingChannel == null) {
					// Returns -1 for a null channel and 0 otherwise; onPostExecute does not read
					// the result.
					return -1l;
				}

				if (viewingChannel != null) {

					if (viewingChannel.getTvProgram() != null && viewingChannel.getTvProgram().size() > 0) {
						info = viewingChannel.getTvProgram();
					} else {
						info = ChannelProvider.get(VideoViewActivity.this).getTvProgram(viewingChannel.getId(), new Date());
					}

				}

			} catch (Exception e) {
				Log.e("Error", "" + e.getMessage());
			}
			return 0l;
		}

		@Override
		protected void onPostExecute(Long result) {

			// Stored even when null, which happens when the load threw.
			viewingChannel.setTvProgram(info);

			if (viewingChannel == channels.getSelectedItem()) {
				refreshTvProgram(viewingChannel);
			}

			vvProgress.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Switches to the gallery's selected live channel: recomputes free, refreshes the deadline and
	 * restarts stream and buffering poll.
	 */
	public void selectChannel(View v) {

		Log.i("vv", "selectChannel");

		channel = (ChannelItem) channels.getSelectedItem();

		try {

			free = TvProvider.get().isChannelFree(channel.getId());
		} catch (Exception e) {
			free = false;
		}

		if (!isVideoNews) {
			new UpdateLeftTime().execute();
		}

		setUpBufferingPanel();

		String videoFileUrl = hostStart + channel.getId() + hostEnd;

		displayChanelInfo(false);
		playStream(videoFileUrl);

		startStreamBuffering();

		// An empty URL stops the controller from searching the VOD lists on its next show.
		vodUrl = "";
	}
	
	/**
	 * Plays the selected VOD of the gallery's channel, which becomes the current channel, and
	 * fills the controller's list from it.
	 */
	public void selectVod() {
		
		if (vod.getSelectedItemPosition() < vod.getAdapter().getCount()) {

			VideoFile vf = (VideoFile) vod.getSelectedItem();

			channel = (ChannelItem) channels.getSelectedItem();

			try {

				free = TvProvider.get().isChannelFree(channel.getId());
			} catch (Exception e) {
				free = false;
			}

			if (!isVideoNews) {
				new UpdateLeftTime().execute();
			}

			if (vf != null) {
				vodUrl = vf.getUrl();
				
				playVod(vodUrl);

				setUpVODList(vod2, channel);

				controlPannel.setDescription(vf.getShortDescription());

				setControllerVisibility(false, 0);
				if (channelInfoPannel.getVisibility() == View.VISIBLE) {
					toggleChannelsControllerVisibility();
				}
			}
		}
	}

    /**
     * Switches within the current channel's list, so free and the deadline are not recomputed.
     */
    public void selectVod2() {

        if (vod2.getSelectedItemPosition() < vod2.getAdapter().getCount()) {
            VideoFile vf = (VideoFile) vod2.getSelectedItem();

            if(vf != null) {
                vodUrl = vf.getUrl();
                playVod(vodUrl);
                controlPannel.setDescription(vf.getShortDescription());
                setControllerVisibility(false, 0);
            }
        }

    }

    public void setControllerVisibility(boolean show, int timeout) {
        // Live channels have no media controller use, so only feeds and news act; timeout is
        // passed to show.
        if ((channel != null && channel.isVideoFeed()) || isVideoNews) {
            if (controlPannel != null) {
                if (show) {
                    controlPannel.show(timeout);
                } else {
                    controlPannel.hide();
                }
            }
        }
    }

	// Create endless adapter for vod
	private void setUpVODList(Gallery vod, final ChannelItem item) {

		// The endless adapter is cached on the channel, so both galleries share it and its loaded
		// items.
		if (item.getVodListVV() == null) {
			VideoListAdapter adapter = new VideoListAdapter(this, R.layout.list_item_video_2, item) {

				@Override
				public boolean allowPlayVideo() throws Exception {

					// Playback is allowed for free channels, or while the provider's deadline is
					// at or after now.
					return TvProvider.get().isChannelFree(item.getId()) ? true : TvProvider.get().timeLeftForChannel(item.getId(), VideoViewActivity.this) >= System.currentTimeMillis();
				}

				@Override
				public int getChannelId() {
					return item.getId();
				}

				@Override
				public boolean isFree() throws Exception {
					return TvProvider.get().isChannelFree(item.getId());
				}

			};

			item.setVodListVV(new BaseEndlessAdapter(adapter));
		}

		vod.setAdapter(item.getVodListVV());
	}

	/**
	 * Refreshes the deadline for the current channel. Without a channel the task cancels itself in
	 * onPreExecute, so the background and result steps do nothing.
	 */
	private class UpdateLeftTime extends AsyncTask<Void, Integer, Long> {

		@Override
		protected void onPreExecute() {
			if (channel == null) {
				this.cancel(true);
			}
		}

		@Override
		protected Long doInBackground(Void... params) {

			if (!isCancelled()) {
				try {
					ArrayList<PackageItem> packages = new ArrayList<PackageItem>();
					for (PackageItem item : TvProvider.get().getPackages()) {

						for (Integer ch : item.getChannels()) {
							// The Integer is unboxed, so ids are compared by value.
							if (ch == channel.getId()) {
								packages.add(item);
								break;
							}
						}
					}

					// Only packages listing the current channel are validated; a failure is
					// logged, and the deadline is still read afterwards.
					ChannelProvider.get(VideoViewActivity.this).validatePackages(packages);
				} catch (Exception e) {
					Log.e(VideoViewActivity.class.getSimpleName(), "update error" + e.getMessage());
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (!isCancelled()) {
				leftTime = TvProvider.get().timeLeftForChannel(channel.getId(), VideoViewActivity.this);

				// The expired dialog appears only for paid channels whose new deadline is already
				// past.
				if (!playBackAllowed() && !free) {
					showDialog();
				}

				super.onPostExecute(result);
			}
		}

	}

}
