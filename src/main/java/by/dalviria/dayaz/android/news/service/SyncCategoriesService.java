/*
 * An IntentService that syncs the category list on its worker thread, one intent at a time.
 * onCreate wires a SyncWorker2 to the ORMLite helper and a JSON remote client. onHandleIntent
 * reads the video flag and an optional ResultReceiver from the intent, then reports running
 * followed by either finished or error. onDestroy releases the helper that onCreate acquired.
 */
package by.dalviria.dayaz.android.news.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import by.dalviria.dayaz.android.common.json.JSONRemoteClient;
import by.dalviria.dayaz.android.common.util.NetworkUtil;
import by.dalviria.dayaz.android.news.Constants;
import by.dalviria.dayaz.android.orm.DatabaseHelper;
import by.dalviria.dayaz.android.remote.JsonRemoteFacade;
import by.dalviria.dayaz.android.remote.RemoteFacade;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class SyncCategoriesService extends IntentService {
    static private final String TAG = "SyncCategories";
    static public final String EXTRA_STATUS_RECEIVER = "by.dalviria.dayaz.android.extra.STATUS_RECEIVER";
    static public final String EXTRA_VIDEO_NEWS = "by.dalviria.dayaz.android.extra.VIDEO_NEWS";

    private SyncWorker2 syncWorker2;

    public SyncCategoriesService() {
        super(TAG);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Each getHelper here is paired with OpenHelperManager.release in onDestroy, which keeps
        // ORMLite's helper reference count balanced.
        DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(this);
        RemoteFacade remoteFacade = new JsonRemoteFacade(new JSONRemoteClient(NetworkUtil.createHttpClient(this)));
        syncWorker2 = new SyncWorker2(dbHelper, remoteFacade);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing extra defaults to false, i.e. regular (non-video) categories.
        boolean videoNews = intent.getBooleanExtra(EXTRA_VIDEO_NEWS, false);
        final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);

        if (receiver != null) receiver.send(Constants.STATUS_CATEGORIES_SYNCING_RUNNING, Bundle.EMPTY);

        try {
            syncWorker2.syncCategories(videoNews);
        } catch (Exception e) {
            Log.e(TAG, "Problem while syncing", e);
            if (receiver != null) {
                // Pass back error to surface listener
                final Bundle bundle = new Bundle();
                bundle.putString(Intent.EXTRA_TEXT, e.toString());
                receiver.send(Constants.STATUS_CATEGORIES_SYNCING_ERROR, bundle);
            }
            // Returns early so a failed sync never also sends the finished status.
            return;
        }

        if (receiver != null) receiver.send(Constants.STATUS_CATEGORIES_SYNCING_FINISHED, Bundle.EMPTY);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OpenHelperManager.release();
    }
}
