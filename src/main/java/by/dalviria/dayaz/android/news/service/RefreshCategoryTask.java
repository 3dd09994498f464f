/*
 * An AsyncTask that refreshes a single category. onPreExecute sends a started status with the
 * category id, and doInBackground syncs the category's meta list through SyncWorker2. When that
 * list changed, doInBackground then loads data for the first portion of articles. onPostExecute
 * sends a finished status carrying the success and up-to-date flags. upToDate is written on the
 * background thread and read in onPostExecute, which AsyncTask runs after doInBackground returns.
 * A null receiver simply suppresses both messages.
 */
package by.dalviria.dayaz.android.news.service;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import by.dalviria.dayaz.android.common.sort.ComparatorFactory;
import by.dalviria.dayaz.android.common.util.DetachableResultReceiver;
import by.dalviria.dayaz.android.news.Constants;
import by.dalviria.dayaz.android.orm.entities.Category;

import java.util.Comparator;

public class RefreshCategoryTask extends AsyncTask<Void, Void, Boolean> {
    public static final String TAG = RefreshCategoryTask.class.getSimpleName();
    
    public static final String BUNDLE_SUCCESS = "success";
    public static final String BUNDLE_UP_TO_DATE = "upToDate";
    
    public static final String BUNDLE_CATEGORY_ID = "categoryId";
    
    private final DetachableResultReceiver receiver;
    private final SyncWorker2 syncWorker2;
    private final Category category;
    /**
     * Set in doInBackground and read in onPostExecute; false unless the server reported no change.
     */
    private boolean upToDate;

    public RefreshCategoryTask(DetachableResultReceiver receiver,
            SyncWorker2 syncWorker2, Category category) {
        this.receiver = receiver;
        this.syncWorker2 = syncWorker2;
        this.category = category;
    }
    
    @Override
    protected void onPreExecute() {
        if (receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_CATEGORY_ID, category.getCategoryId());
            receiver.send(Constants.STATUS_REFRESH_CATEGORY_STARTED, bundle);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            final Comparator comparator = ComparatorFactory.getComparatorForEntity(category);
            // syncMetaInCategory returns false when the category is already current, so its
            // negation is the up-to-date flag.
            upToDate = !syncWorker2.syncMetaInCategory(category, comparator);
            if (!upToDate) {
                // load data for the first articles of the category
                syncWorker2.syncNextPortion(category, 0, Constants.NEWS_PORTION_SIZE);
            }
            return true;
        } catch (SyncException e) {
            Log.e(TAG, "Error while synchronizing category: " + category.getName(), e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_CATEGORY_ID, category.getCategoryId());
            bundle.putBoolean(BUNDLE_UP_TO_DATE, upToDate);
            bundle.putBoolean(BUNDLE_SUCCESS, success);
            receiver.send(Constants.STATUS_REFRESH_CATEGORY_FINISHED, bundle);
        }
    }
}
