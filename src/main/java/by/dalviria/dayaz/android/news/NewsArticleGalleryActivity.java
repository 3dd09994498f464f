/*
 * Shows a news article's images full-screen in a swipeable pager, with a caption and an "n of
 * total" counter, and lets the user play an attached video or export the current image. The intent
 * supplies parallel lists of image URLs, titles and video URLs plus a start index, and the field
 * position tracks the shown image for the click and export handlers. Caption visibility is a flag
 * kept across restarts and configuration changes. Export builds one chooser dialog from a
 * save-to-SD entry and the installed wallpaper and share handlers, then copies or sends the cached
 * image file.
 */
package by.dalviria.dayaz.android.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.Config;
import by.dalviria.dayaz.android.common.adapter.ImageAdapter;
import by.dalviria.dayaz.android.common.pager.Pager;
import by.dalviria.dayaz.android.tv.channelselector.VideoViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class NewsArticleGalleryActivity extends Activity {

	private static final int EXPORT_DIALOG = 1;

	private TextView currentImageTitle;

	private TextView imageCounterTitle;

	private List<String> imageUrls;

	private List<String> imageTitles;

	private List<String> videoUrls;

	private int position;

	private Pager gallery;

	/**
	 * captionsShown is true while the title and counter are shown; it survives configuration
	 * changes through ActivityHolder.
	 */
	boolean captionsShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_news_article_gallery);
		// Must run before the visibility check below, so that a caption state carried over from
		// the previous instance is applied to the fresh views.
		tryInitLastConfig();
		Bundle bundle = getIntent().getExtras();
		// The three lists are read by the same index, so the titles and video URLs lists must be
		// at least as long as the image list; an empty-string video URL means the image has no
		// video.
		imageUrls = bundle.getStringArrayList("newsArticleImageUrlsList");
		imageTitles = bundle.getStringArrayList("newsArticleImageTitlesList");
		videoUrls = bundle.getStringArrayList("newsArticleVideoUrlsList");
		int galleryPosition = bundle.getInt("newsArticleCurrentImageIndex");
		gallery = (Pager) findViewById(R.id.gallery);
		currentImageTitle = (TextView) findViewById(R.id.current_image_title);
		imageCounterTitle = (TextView) findViewById(R.id.image_counter);
		if (captionsShown) {
			currentImageTitle.setVisibility(View.VISIBLE);
			imageCounterTitle.setVisibility(View.VISIBLE);
		}
		gallery.setAdapter(new ImageAdapter(NewsArticleGalleryActivity.this,
				imageUrls));
		gallery.setSelection(galleryPosition);
		// Seeds the field before any selection event fires, so clicks and export work on the start
		// image straight away.
		position = galleryPosition;
		currentImageTitle.setText(imageTitles.get(galleryPosition));
		// The counter is one-based, so index 2 of 5 titles shows as 3 of 5 through the
		// gallery_counter format.
		imageCounterTitle.setText(getString(R.string.gallery_counter,
				galleryPosition + 1, imageTitles.size()));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				currentImageTitle.setText(imageTitles.get(position));
				imageCounterTitle.setText(getString(R.string.gallery_counter,
						position + 1, imageTitles.size()));
				// The parameter shadows the field, so the qualified name is needed to store the
				// new index for onImageClick and the export dialog.
				NewsArticleGalleryActivity.this.position = position;
				String videoUrl = videoUrls.get(position);
				// Shows the video marker on the selected item's view only when it has a non-empty
				// video URL, otherwise hides it but keeps its space.
				if (videoUrl != null && !"".equals(videoUrl)) {
					view.findViewById(R.id.news_video_image).setVisibility(
							View.VISIBLE);
				} else {
					view.findViewById(R.id.news_video_image).setVisibility(
							View.INVISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void onAreaClick(View v) {
		// Only GONE counts as hidden; any other visibility, including INVISIBLE, is treated as
		// shown and toggled off.
		if (currentImageTitle.getVisibility() == View.GONE) {
			currentImageTitle.setVisibility(View.VISIBLE);
			imageCounterTitle.setVisibility(View.VISIBLE);
			captionsShown = true;
		} else {
			currentImageTitle.setVisibility(View.GONE);
			imageCounterTitle.setVisibility(View.GONE);
			captionsShown = false;
		}
	}

	public void onImageClick(View v) {
		// For an image with a video, opens the video player with the URL and, if present, the
		// title as its description; otherwise the click just toggles the captions like a tap on
		// the area.
		String videoUrl = videoUrls.get(position);
		String title = imageTitles.get(position);
		if (videoUrl != null && !"".equals(videoUrl)) {
			Intent videoView = new Intent();
			videoView.setClass(this, VideoViewActivity.class);
			Bundle extras = new Bundle();
			extras.putString("video_url", videoUrl);
			extras.putBoolean("videoNews", true);
			if (title != null && !"".equals(title)) {
				extras.putString("description", title);
			}
			videoView.putExtras(extras);
			startActivity(videoView);
		} else {
			onAreaClick(v);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reapplies the saved caption flag to the views when the activity comes back from being
		// stopped.
		if (captionsShown) {
			currentImageTitle.setVisibility(View.VISIBLE);
			imageCounterTitle.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only the caption flag is handed to the next instance; the pager position is taken again
		// from the intent extras in onCreate.
		ActivityHolder holder = new ActivityHolder();
		holder.captionsShown = captionsShown;
		return holder;
	}

	private void tryInitLastConfig() {
		Object lastConfig = getLastNonConfigurationInstance();
		if (lastConfig != null) {
			ActivityHolder result = (ActivityHolder) lastConfig;
			captionsShown = result.captionsShown;
		}
	}

	private static class ActivityHolder {
		public boolean captionsShown;
	}

	/* Export button */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_share, menu);
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;
		// Only the share item is handled; any other item returns false so the framework can
		// process it.
		switch (item.getItemId()) {
		case R.id.menu_share:
			showDialog(EXPORT_DIALOG);
			result = true;
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for unknown ids, which tells the framework no dialog exists for that id.
		Dialog dialog = null;
		switch (id) {
		case EXPORT_DIALOG:

			final List<IntentDescription> items = new ArrayList<IntentDescription>();
			// The save entry always sits at index 0 and has no package, class or intent; the click
			// handler tells it apart from the others only by that index.
			IntentDescription item = new IntentDescription("", "", null,
					getString(R.string.save_to_sd_card), getResources()
							.getDrawable(R.drawable.sdcard));
			items.add(item);

			// Wallpaper handlers are added before share targets, so after the save entry the list
			// order is save, set, then share.
			initSetItems(items);
			initShareItems(items);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select action");
			final ArrayAdapter<IntentDescription> adapter = new ArrayAdapter<IntentDescription>(
					this, id, items) {
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view;
					// Reuses a recycled row when the list offers one, inflating export_item only
					// for new rows.
					if (convertView == null) {
						view = LayoutInflater.from(
								NewsArticleGalleryActivity.this).inflate(
								R.layout.export_item, null);
					} else {
						view = convertView;
					}
					by.dalviria.dayaz.android.news.NewsArticleGalleryActivity.IntentDescription item = getItem(position);
					((ImageView) view.findViewById(R.id.icon))
							.setImageDrawable(item.icon);
					TextView textView = (TextView) view.findViewById(R.id.name);
					textView.setText(item.name);
					return view;
				}
			};

			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					by.dalviria.dayaz.android.news.NewsArticleGalleryActivity.IntentDescription iDesc = items
							.get(which);
					File cahceDir;
					File source;
					// The cached image is found in external cache when storage is mounted, else in
					// internal cache, under a name equal to the decimal hashCode of the image URL
					// string.
					String state = Environment.getExternalStorageState();
					if (state.equals(Environment.MEDIA_MOUNTED)) {
						cahceDir = new File(
								Environment.getExternalStorageDirectory(),
								"/Android/data/by.dalviria.dayaz.android/cache/");
					} else {
						cahceDir = getCacheDir();
					}
					source = new File(cahceDir, String
							.valueOf(imageUrls.get(position).hashCode()));
					// If the image has not been cached yet, the click does nothing and shows no
					// message.
					if (source.exists()) {
						if (which == 0) {
							String externalStorageState = Environment
									.getExternalStorageState();
							if (externalStorageState
									.equals(Environment.MEDIA_MOUNTED)) {
								try {
									String fileName = imageUrls.get(position);
									// The extension is taken from the URL's last path segment; a
									// name without a dot gets none.
									fileName = fileName.substring(fileName
											.lastIndexOf("/") + 1);
									String fileExt = fileName.lastIndexOf(".") < 0 ? ""
											: fileName.substring(fileName
													.lastIndexOf("."));
									// The file name prefix depends on the Config flavour check;
									// for example a URL ending "/photos/pic.jpg" in the default
									// flavour becomes "day.az-image-" plus the current
									// milliseconds plus ".jpg".
									String filePrefix = Config.isTUTBY() ? "dalviria.by-image-"
											: Config.isNURKZ() ? "nur.kz-image-"
													: "day.az-image-";
									File file = new File(
											Environment
													.getExternalStorageDirectory(),
											filePrefix
													+ System
															.currentTimeMillis()
													+ fileExt);
									copyFile(source, file);
									// Asks the media scanner to index the new file so it shows up
									// in gallery apps.
									Intent intent = new Intent(
											"android.intent.action.MEDIA_SCANNER_SCAN_FILE",
											Uri.fromFile(file));
									sendBroadcast(intent);
									Toast.makeText(
											NewsArticleGalleryActivity.this,
											getString(R.string.save_success)
													+ file.getName(),
											Toast.LENGTH_SHORT).show();
								} catch (IOException e) {
									Toast.makeText(
											NewsArticleGalleryActivity.this,
											R.string.save_fail,
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(NewsArticleGalleryActivity.this,
										R.string.save_unable,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// Share entries all hold the same Intent instance, so each click sets
							// its class name again on that shared object before starting it.
							Intent intent = iDesc.intent;
							intent.setClassName(iDesc.packageName,
									iDesc.className);
							// Wallpaper-type entries get the file as the intent data, while send
							// targets get it as a stream extra with empty text.
							if ("android.intent.action.ATTACH_DATA"
									.equals(intent.getAction())) {
								intent.setData(Uri.fromFile(source));
							} else {
								intent.putExtra(Intent.EXTRA_TEXT, "");
								intent.putExtra(Intent.EXTRA_STREAM,
										Uri.fromFile(source));
							}

							startActivity(intent);
						}
					}
				}
			});
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * One row of the export dialog: the activity to launch, the intent to launch it with, and the
	 * label and icon to show.
	 */
	private class IntentDescription {
		public IntentDescription(String packageName, String className,
				Intent intent, String name, Drawable icon) {
			this.packageName = packageName;
			this.className = className;
			this.intent = intent;
			this.name = name;
			this.icon = icon;
		}

		String packageName;
		String className;
		Intent intent;
		String name;
		Drawable icon;
	}

	private void initSetItems(List<IntentDescription> items) {
		// Candidates are found by querying wallpaper setters, but they are launched with an
		// ATTACH_DATA intent, which the click handler then fills with the file as data.
		Intent setIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
		PackageManager packageManager = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		List<ResolveInfo> results = packageManager.queryIntentActivities(
				setIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : results) {
			// Keeps only packages whose name contains the configured string at some index after
			// the first character; a match at index 0 is skipped.
			if (info.activityInfo.packageName
					.indexOf(getString(R.string.export_intent_wallpaper_name)) > 0) {
				items.add(new IntentDescription(info.activityInfo.packageName,
						info.activityInfo.name, intent, info.loadLabel(
								packageManager).toString(), info
								.loadIcon(packageManager)));
			}
		}
	}

	private void initShareItems(List<IntentDescription> items) {
		// The image MIME type limits the query to activities that accept image sends; this same
		// Intent object is stored in every share entry.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> results = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : results) {
			items.add(new IntentDescription(info.activityInfo.packageName,
					info.activityInfo.name, intent, info.loadLabel(
							packageManager).toString(), info
							.loadIcon(packageManager)));
		}
	}

	private void copyFile(File sourceFile, File destFile) throws IOException {
		// Makes sure the destination exists; opening the output stream below also truncates it.
		if (!destFile.exists()) {
			destFile.createNewFile();
		}
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			// Copies the whole source in one channel transfer starting at offset 0.
			destination.transferFrom(source, 0, source.size());
		} finally {
			// Both channels are closed in finally even when the transfer throws, with each null
			// check covering a failure to open that stream.
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}
}
