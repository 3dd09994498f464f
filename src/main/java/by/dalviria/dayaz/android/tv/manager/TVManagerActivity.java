/*
 * Lists the TV packages from TvProvider and opens PackageActivity for the one tapped, passing only
 * its id in the intent. Each list row must carry its PackageItem under R.id.tag_package_item. The
 * menu here offers only the channel list.
 */
package by.dalviria.dayaz.android.tv.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.ClickListener;
import by.dalviria.dayaz.android.remote.beans.ChannelItem;
import by.dalviria.dayaz.android.remote.beans.PackageItem;
import by.dalviria.dayaz.android.tv.TvProvider;
import by.dalviria.dayaz.android.tv.adapter.PackageAdapter;

import java.util.ArrayList;
import java.util.List;

public class TVManagerActivity extends Activity {

    private List<PackageItem> packageItems = new ArrayList<PackageItem>();
    private LinearLayout homeButton;

    public static PackageItem selectedPackage;
    public static ChannelItem selectedChannel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tv_manager);
        homeButton = (LinearLayout) findViewById(R.id.section);
        ClickListener clickListener = new ClickListener(this);
        homeButton.setOnTouchListener(clickListener.getOnTouchListener());
        ImageLoader.getInstance(this);

        // The adapter gets this same list, so it shows what the provider holds when the screen is
        // created.
        packageItems = TvProvider.get().getPackages();


        ListView listViewPackages = (ListView) findViewById(R.id.AcTVManager_Package);
        listViewPackages.setOnItemClickListener(new OnPackageItemClickListener());
        listViewPackages.setAdapter(new PackageAdapter(this, packageItems));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.menu_tv_pay, menu);
    	MenuItem OpenPackageItem = menu.findItem(R.id.OpenPackageManager);
    	// Hidden here because this screen is the package list; the same menu resource is shared
    	// with PackageActivity.
    	OpenPackageItem.setVisible(false);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	boolean handled;
    	switch(item.getItemId())
    	{
    	case R.id.OpenTvChannels:
    		ActivityStarter.startTVManagerActivity(this, false);
    		handled = true;
    		break;
    	default:
    		handled = false;
    	}
    	return handled;
    }

    /**
     * Passes only the id under "urlPackage". PackageActivity looks the package up again in
     * TvProvider and closes if it is not found.
     */
    public void startAcPackage(PackageItem packagelItem){
    	Intent i = new Intent();
    	i.setClass(this, PackageActivity.class);
    	Bundle bData = new Bundle();
    	bData.putLong("urlPackage", packagelItem.getId());
    	i.putExtras(bData);
    	startActivity(i);
    }
    public class OnPackageItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // selectedPackage is static, so it keeps the last tapped package after this screen is
            // gone. A row without the tag gives null, and startAcPackage then fails on getId.
            selectedPackage = (PackageItem) view.getTag(R.id.tag_package_item);
            startAcPackage(selectedPackage);
        }
    }
}
