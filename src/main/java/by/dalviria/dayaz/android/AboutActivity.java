/*
 * Shows the about screen with the installed app version and handles its taps: a plain-text
 * feedback email, and browser links built from the "project" config property or fixed to one site.
 */
package by.dalviria.dayaz.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import by.dalviria.dayaz.android.common.Config;

public class AboutActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		PackageManager packageManager = getPackageManager();
		try{
		// The version is looked up by the fixed package name; if the package manager cannot find
		// it, the exception is caught and the version label keeps its layout text.
		PackageInfo pi = packageManager.getPackageInfo("by.dalviria.dayaz.android", 0);
		TextView tv = (TextView) findViewById(R.id.aboutVersion);
		tv.setText(getString(R.string.about_version) + " " + pi.versionName);
		}
		catch (NameNotFoundException e) {
			
		}
		
		
	}
	
	public void sendFeedback(View v){
		try{
	Intent i = new Intent(Intent.ACTION_SEND);
	i.setType("text/plain");
	// The single recipient is chosen by Config.isTUTBY() first, then Config.isNURKZ(), otherwise a
	// third address; any exception from building or starting the send intent is caught, so a
	// device with no app for it just stays on this screen.
	i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {Config.isTUTBY() ? "contact@portal-one.example" : (Config.isNURKZ() ? "info@portal-two.example" : "editor@portal-three.example" )});
	i.putExtra(Intent.EXTRA_SUBJECT, "Отзыв: Android приложение");
	i.putExtra(Intent.EXTRA_CC, "");
	i.putExtra(Intent.EXTRA_TEXT,"");
	startActivity(i);
		} catch (Exception e){}
	}
	
	public void termsClick(View v){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news." + Config.getProperty("project") + "/limitation.html"));
		startActivity(browserIntent);
	}
	
	public void intexsoftClick(View v){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer-studio.example"));
		startActivity(browserIntent);
	}
	
	public void tutbyRedirect(View v){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www." + Config.getProperty("project")));
		startActivity(browserIntent);
	}
}
