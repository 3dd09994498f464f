/*
 * Bound service that polls a remote facade for notifications every 18 seconds and posts them in
 * the status bar. onCreate builds the facade and starts a background thread, which launches a
 * LoadNotificationsTask each cycle. The task fetches notifications for the last stored news id. On
 * success it hands the list to displayNotifications on the main thread. A single item opens a
 * screen picked by its service id and saves its news id for the next poll. Several items give one
 * summary notification that opens NotificationsActivity. onDestroy interrupts the thread to stop
 * the loop.
 */
package by.dalviria.dayaz.android.common.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import by.dalviria.dayaz.android.NotificationsActivity;
import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.news.NewsListActivity2;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;
import by.dalviria.dayaz.android.remote.RemoteFacade;
import by.dalviria.dayaz.android.remote.beans.NotificationRemote;
import by.dalviria.dayaz.android.tv.channelselector.VideoChannelsActivity;

import java.util.List;

public class NotificationService extends Service {

    /*
     * задержка обновления, в мсек
     */
    private final int DELAY_NOTIFICATION = 18000;
    /*
     * индентификаторы нотификейшинов
     */
    private int ID_NOTIFICATION_1 = 1;
    /**
     * Single items always post with id 1 and summaries with id 2. A new post of one kind replaces
     * the last post of that kind, and the two kinds can be shown at the same time.
     */
    private int ID_NOTIFICATION_2 = 2;

    /**
     * Latest successful poll result. It is set in onPostExecute and read by displayNotifications,
     * both on the main thread.
     */
    private List<NotificationRemote> notificationRemoteList;

    private RemoteFacade remoteFacade;

    private NotificationManager notificationManager;

    private final IBinder mBinder = new LocalBinder();

    private Thread thread;

    /**
     * Lets clients bound in the same process reach this service instance. getService is visible
     * only within this package.
     */
    public class LocalBinder extends Binder {
        NotificationService getService() {
            return NotificationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The facade must exist before createNotification starts the thread, because the first
        // task uses it at once.
        remoteFacade = new JsonRemoteFacade(new JSONRemoteClient(NetworkUtil.createHttpClient(this)));

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotification();
    }

    @Override
    public void onDestroy() {
        // Ends the polling thread, so a destroyed service polls no more.
        thread.interrupt();
        super.onDestroy();
    }

    private void createNotification() {
        thread = new Thread() {

            @Override
            public void run() {
                // The sleep starts right after execute returns, so a new task starts every 18000
                // ms, however long each request takes.
                while (true) {
                    new LoadNotificationsTask().execute();
                    try {
                        Thread.sleep(DELAY_NOTIFICATION);
                    } catch (InterruptedException ex) {
                        // onDestroy interrupted it.
                        return;
                    }
                }
            }
        };
        thread.start();
    }

    private void displayNotifications() {
        // A null or empty result posts nothing and leaves the stored news id as it was.
        if (notificationRemoteList != null && notificationRemoteList.size() > 0) {
            Notification notification = null;
            Intent intent = new Intent();
            PendingIntent contentIntent = null;

            if (notificationRemoteList.size() == 1) {
                notification = new Notification(R.drawable.app_icon_test, notificationRemoteList.get(0).title, System.currentTimeMillis());

                intent = createIntent(notificationRemoteList.get(0));
                // FLAG_CANCEL_CURRENT cancels an earlier pending intent with request code 0, so a
                // tap carries this item's extras and not old ones.
                contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                notification.setLatestEventInfo(this, notificationRemoteList.get(0).title, notificationRemoteList.get(0).shortDescription, contentIntent);
                notificationManager.notify(ID_NOTIFICATION_1, notification);

                // The saved news id is what doInBackground sends on the next poll. Before any id
                // is saved, it sends "-1".
                SharedPreferences preferences = getSharedPreferences("LAST_NOTIFICATION", MODE_PRIVATE);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("news_id", notificationRemoteList.get(0).newsId);
                editor.commit();
            } else {
                // With two or more items, no item's details are shown and no news id is saved.
                // Only the summary is posted.
                notification = new Notification(R.drawable.app_icon_test, "Что нового ...", System.currentTimeMillis());

                intent = new Intent(this, NotificationsActivity.class);
                contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                notification.setLatestEventInfo(this, "Что нового ...", "", contentIntent);
                notificationManager.notify(ID_NOTIFICATION_2, notification);
            }
        }
    }

    /**
     * Picks the target from serviceId. 1 opens the news list with newsNewsResource false, 2 opens
     * it with true, and 3 opens video channels with the reload flag set.
     */
    private Intent createIntent(NotificationRemote notificationRemote) {
        Intent intent = null;
        Bundle bundle = new Bundle();
        switch (Integer.parseInt(notificationRemote.serviceId)) {
            case 1:
                intent = new Intent(this, NewsListActivity2.class);
                bundle.putBoolean("newsNewsResource", false);
                intent.putExtras(bundle);
                break;
            case 2:
                intent = new Intent(this, NewsListActivity2.class);
                bundle.putBoolean("newsNewsResource", true);
                intent.putExtras(bundle);
                break;
            case 3:
                intent = new Intent(this, VideoChannelsActivity.class);
                bundle.putBoolean("tv.reload.channels", true);
                intent.putExtras(bundle);
                break;
        }

        return intent;
    }

    private class LoadNotificationsTask extends AsyncTask<Void, Void, Boolean> {

        private List<NotificationRemote> result;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Any exception, from the network or from parsing, returns false. That cycle then
            // posts nothing and keeps the previous list.
            Boolean success = false;
            try {
                SharedPreferences preferences = getSharedPreferences("LAST_NOTIFICATION", MODE_PRIVATE);
                String newsId = preferences.getString("news_id", "-1");

                result = remoteFacade.getNotifications(newsId);
                success = true;
            } catch (Exception e) {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean loadedSuccessfully) {
            // The shared list is replaced only after a successful load.
            if (loadedSuccessfully) {
                notificationRemoteList = result;
                displayNotifications();
            }
        }

    }

}
