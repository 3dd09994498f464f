/*
 * Lists the notifications fetched from the remote service since the last one seen, and clears one
 * status-bar notification when opened. The request runs on the UI thread in onCreate with the last
 * stored news id, and then the newest item's id is saved for the next visit. Each tapped row opens
 * a screen chosen by its numeric serviceId.
 */
package by.dalviria.dayaz.android;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.util.ActivityStarter;
import by.dalviria.dayaz.android.common.util.ClickListener;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;
import by.dalviria.dayaz.android.remote.RemoteException;
import by.dalviria.dayaz.android.remote.RemoteFacade;
import by.dalviria.dayaz.android.remote.beans.NotificationRemote;

import java.util.List;

public class NotificationsActivity extends ListActivity {

	private RemoteFacade remoteFacade;
	
	private List<NotificationRemote> notificationRemoteList;
	
	NotificationManager notificationManager;  
	
	/**
	 * Id of the status-bar notification that is cancelled when this screen opens.
	 */
	private int  ID_NOTIFICATION_2 = 2; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		notificationManager = (NotificationManager) 	  getSystemService(NOTIFICATION_SERVICE);
		
		notificationManager.cancel(ID_NOTIFICATION_2);
		setContentView(R.layout.activity_notifications);

		this.remoteFacade = new JsonRemoteFacade(
				new JSONRemoteClient(NetworkUtil
				 .createHttpClient(this)));
		try {
			// The last seen id comes from the "LAST_NOTIFICATION" preferences, or "-1" when
			// nothing is stored. If the request throws RemoteException, the list stays null and
			// the adapter shows zero rows.
			SharedPreferences settings = getSharedPreferences("LAST_NOTIFICATION", MODE_PRIVATE);
			String stringlastId = settings.getString("news_id", "-1");
			notificationRemoteList = remoteFacade.getNotifications(stringlastId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		View headerLayout = findViewById(R.id.section);
		ClickListener homeClickListener = new ClickListener(this);
	    headerLayout.setOnTouchListener(homeClickListener.getOnTouchListener());
		setListAdapter(new NotifiAdapter(this, notificationRemoteList));
		
		// remember the last received notification only if there is one
		if (notificationRemoteList != null && !notificationRemoteList.isEmpty()) {
		SharedPreferences preferences = getSharedPreferences("LAST_NOTIFICATION", MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString("news_id", notificationRemoteList.get(notificationRemoteList.size() - 1).newsId);
    	editor.commit();
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// serviceId is parsed as an int: 1 opens the news list, 2 the video news list, 3 the TV
		// screen, and any other number does nothing. A non-numeric value makes parseInt throw
		// NumberFormatException.
		Integer serviceId = Integer.parseInt(notificationRemoteList
				.get(position).serviceId);
		switch (serviceId) {
		case 1:
			ActivityStarter.startNewsListActivity(this, false);
			break;
		case 2:
			ActivityStarter.startNewsListActivity(this, true);
			break;
		case 3:
			ActivityStarter.startTVManagerActivity(this, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the title and short description of each notification in one row; a null list gives
	 * zero rows.
	 */
	public static class NotifiAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private List<NotificationRemote> notificationRemoteList;

		public NotifiAdapter(Context context,
				List<NotificationRemote> notificationRemoteList) {
			inflater = LayoutInflater.from(context);
			this.notificationRemoteList = notificationRemoteList;
		}

		@Override
		public int getCount() {
			// returns total number of items
			return notificationRemoteList == null ? 0 : notificationRemoteList.size();
		}

		@Override
		public Object getItem(int position) {
			// returns an item with a specific index within the data
			return notificationRemoteList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// returns the item's id
			// we dont use this, so it returns a zero
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows keep their ViewHolder in the view tag, so the two TextViews are found
			// only once, when a row is first inflated.
			ViewHolder holder;

			if (convertView == null) { // if it's not recycled, initialize some
										// attributes

				convertView = inflater.inflate(R.layout.list_item_notification,
						null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.title);
				holder.shortDescription = (TextView) convertView
						.findViewById(R.id.description);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(notificationRemoteList.get(position).title);
			holder.shortDescription
					.setText(notificationRemoteList.get(position).shortDescription);

			return convertView;
		}

	}

	/**
	 * Caches the title and description views of one notification row.
	 */
	static class ViewHolder {
		TextView text;
		TextView shortDescription;
	}

}
