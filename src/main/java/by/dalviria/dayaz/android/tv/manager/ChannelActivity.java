/*
 * Screen showing one channel's details (title, description and image), followed by package rows
 * built inside the AcChannel_Package container. The channel comes from
 * PackageActivity.selectedChannel, read once when the activity object is constructed, so that
 * static must be set before this screen starts. Tapping a package row stores the package in the
 * static selectedPackage and opens PackageActivity with the package id. The options menu opens
 * TVManagerActivity. The inflater field is assigned in onCreate, and addPackage relies on it.
 */
package by.dalviria.dayaz.android.tv.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.util.ClickListener;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.remote.beans.ChannelItem;
import by.dalviria.dayaz.android.remote.beans.PackageItem;
import by.dalviria.dayaz.android.tv.json.JSONRemoteTVFasade;

import java.util.ArrayList;
import java.util.List;

public class ChannelActivity extends Activity {
	public static final int PAY_ITEM = 0;

	/**
	 * Shared loader from ImageLoader.getInstance, used for the channel image and for every package
	 * image.
	 */
	private ImageLoader  imageLoader;
	private TextView   title;
	private LayoutInflater inflater;
	private LinearLayout homeButton;
	/**
	 * Read when the object is constructed, before onCreate runs; if selectedChannel is null,
	 * onCreate throws at getTitle().
	 */
	private ChannelItem channelItem = PackageActivity.selectedChannel;
	public static final String MON = " BYR.";
	public static  final String CURRENCY = " BYR в месяц\n";
	protected static final String TAG = ChannelActivity.class.getSimpleName();
	/**
	 * Static, so the last tapped package stays readable by other classes after this activity ends;
	 * both click handlers write it.
	 */
	public static PackageItem selectedPackage;

	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_channel_details);
		title = (TextView) findViewById(R.id.CT_title);
		title.setText(R.string.tv_video_info_title);
		homeButton = (LinearLayout) findViewById(R.id.section);
		final ClickListener clickListener = new ClickListener(this);
		// The home section reacts to touch events through the shared ClickListener, not to click
		// events.
		homeButton.setOnTouchListener(clickListener.getOnTouchListener());

		imageLoader = ImageLoader.getInstance(this);

 		JSONRemoteTVFasade tvFasade = new JSONRemoteTVFasade(new JSONRemoteClient(NetworkUtil.createHttpClient(this)));
		TextView textViewTitle = (TextView)findViewById(R.id.AcChannel_Title);
		textViewTitle.setText(channelItem.getTitle());
		TextView textViewDescription = (TextView)findViewById(R.id.AcChannel_Description);
		textViewDescription.setText(channelItem.getDescription());

		ImageView imageView = ((ImageView) findViewById(R.id.AcChannel_Image));
		// The view's tag is set to the URL before loading, the same pairing addPackage uses for
		// package images.
		imageView.setTag(channelItem.getImageUrl());
		imageLoader.displayImage(channelItem.getImageUrl(), imageView);

		// get packages AcChannel_Package
		List<PackageItem> packageItems = new ArrayList<PackageItem>();
		LinearLayout listViewPackages = (LinearLayout)findViewById(R.id.AcChannel_Package);
		try {
			// The inflater must be set before addPackage runs, since addPackage inflates each row
			// and each divider with it.
			inflater = LayoutInflater.from(this);
			// Each package gets a row and a divider, appended in list order; with an empty list
			// the container stays empty.
			for (final PackageItem packageItem : packageItems) {
				addPackage(packageItem, listViewPackages);
			}
		} catch (Exception e) {
			// A failure while building rows is only logged, so the channel details above still
			// show.
			Log.e("Unable to get packages", e.getMessage());
		}

	}


  /**
   * Inflates one channel_item row for pak, fills in its image, title and description, stores pak
   * on the row, and appends the row and a divider to container.
   */
  public void addPackage(PackageItem pak, LinearLayout container) {
	    View convertView = inflater.inflate(R.layout.channel_item, null, false);
		convertView.setBackgroundResource(android.R.drawable.list_selector_background); 
		
		ImageView itemImage = (ImageView) convertView.findViewById(R.id.image);
		// A row with no image URL hides its image view with GONE, so the title and description
		// take its space; the tag is cleared too.
		if (pak.getImageUrl() != null) { 
			itemImage.setVisibility(View.VISIBLE);
			itemImage.setTag(pak.getImageUrl());
			imageLoader.displayImage(pak.getImageUrl(), itemImage);
		} else {
			itemImage.setTag(null);
			itemImage.setVisibility(View.GONE);
		}


		  ((TextView) convertView.findViewById(R.id.title)).setText(pak.getTitle()); 
		  ((TextView) convertView.findViewById(R.id.description)).setText(pak.getDescription());
		  // The click handler reads the package back from this tag rather than capturing pak
		  // directly.
		  convertView.setTag(R.id.tag_package_item, pak);
	       
		
		  convertView.setOnClickListener(new 
		  View.OnClickListener(){
		  
		  public void onClick(View view) { 
			  // The shared static is set before the next screen starts, so the selection is
			  // already stored when PackageActivity opens.
			  selectedPackage  = (PackageItem) view.getTag(R.id.tag_package_item);
			  ChannelActivity.this.startAcPackage(selectedPackage);
			}
		  
		  }); 
		  container.addView(convertView);
		  // A divider follows every row, including the last one.
		  container.addView(inflater.inflate(R.layout.list_manual_divider, null, false));
  }
	
	
	public void  startAcPackage(PackageItem packagelItem){
		Intent intent = new Intent();
		intent.setClass(this, PackageActivity.class);
		Bundle b = new Bundle();
		// Only the id is passed, as a long extra under the key "urlPackage"; the receiving screen
		// finds it under that key.
		b.putLong("urlPackage", packagelItem.getId()); //Your id
		intent.putExtras(b); //Put your id to your next Intent
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_tv_pay, menu);
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The title is reset each time the menu opens, replacing whatever title the menu resource
		// set.
		menu.findItem(R.id.OpenPackageManager).setTitle(R.string.menu_open_tv_manager);
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for any item other than OpenPackageManager, so other items are reported as
		// not handled.
		boolean result = false;
		Intent newIntent = null;
		switch (item.getItemId()) {
		case R.id.OpenPackageManager:
			newIntent = new Intent();
			newIntent.setClass(this, TVManagerActivity.class);
			startActivity(newIntent);
			result = true;
			break;

		}
		return result;

	}
	


	  /**
	   * Behaves like the anonymous listener in addPackage: it reads the package from the clicked
	   * view's tag_package_item and opens it.
	   */
	  public class OnPackageClickListener implements View.OnClickListener { 
		 
		  public void onClick(View view) {
			  ChannelActivity.selectedPackage  = (PackageItem) view.getTag(R.id.tag_package_item);
			  ChannelActivity.this.startAcPackage(selectedPackage);
			}
		  
	  }


}
