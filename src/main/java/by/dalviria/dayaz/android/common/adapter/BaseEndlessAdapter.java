/*
 * Wraps an EndlessAdapter and adds one extra row after its items. When the list asks for that row,
 * a placeholder view is shown and a background task loads more data, hands it to the wrapped
 * adapter and refreshes the list. The wrapped adapter does the actual loading through
 * cacheInBackground and appendCachedData, and its boolean result says whether more rows exist. The
 * extra row appears only while both keepOnAppending and fetchEnabled are true.
 */
package by.dalviria.dayaz.android.common.adapter;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.commonsware.cwac.adapter.AdapterWrapper;

/**
 * Endless list adapter
 */
public class BaseEndlessAdapter extends AdapterWrapper implements EndlessAdapter {
    private View pendingView = null;
    private boolean keepOnAppending = true;
    private boolean fetchEnabled = true;

    public BaseEndlessAdapter(EndlessAdapter wrapped) {
        super(wrapped);
    }

    public boolean isFetchEnabled() {
        return fetchEnabled;
    }

    public void setFetchEnabled(boolean fetchEnabled) {
        // Notifies only when the combined flag flips: with keepOnAppending true, turning fetching
        // off drops the count from n+1 to n and triggers one refresh.
        boolean cachedKeepOnAppending = keepOnAppending && this.fetchEnabled;
        this.fetchEnabled = fetchEnabled;
        if (cachedKeepOnAppending != (keepOnAppending && this.fetchEnabled)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return (keepOnAppending && fetchEnabled) ? super.getCount() + 1 : super.getCount();
    }

    public boolean isKeepOnAppending() {
        return keepOnAppending && fetchEnabled;
    }

    @Override
    public int getItemViewType(int position) {
        // The placeholder row gets IGNORE_ITEM_VIEW_TYPE so the list never recycles it into a data
        // row.
        if (position == getWrappedAdapter().getCount()) {
            return IGNORE_ITEM_VIEW_TYPE;
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rslt;
        if (position == super.getCount() && keepOnAppending && fetchEnabled) {
            // pendingView doubles as the busy marker: it stays set until onPostExecute clears it,
            // so later calls for the same row reuse it and start no second task.
            if (pendingView == null) {
                pendingView = getPendingView(parent);

                new AppendTask().execute();
            }

            rslt = pendingView;
        } else {
            rslt = super.getView(position, convertView, parent);
        }

        return rslt;
    }

    public boolean onException(View pendingView, Exception e) {
        Log.e("BaseEndlessAdapter", "Exception in cacheInBackground()", e);

        return (false);
    }

    @Override
    public View getPendingView(ViewGroup parent) {
        return ((EndlessAdapter) getWrappedAdapter()).getPendingView(parent);
    }

    @Override
    public boolean cacheInBackground() {
        return ((EndlessAdapter) getWrappedAdapter()).cacheInBackground();
    }

    @Override
    public void appendCachedData() {
        ((EndlessAdapter) getWrappedAdapter()).appendCachedData();
    }

    public ListAdapter getWrapped() {
        return getWrappedAdapter();
    }

    class AppendTask extends AsyncTask<Void, Void, Exception> {
        private boolean keepOnAppendingResult;

        @Override
        protected Exception doInBackground(Void... params) {
            Exception result = null;

            try {
                keepOnAppendingResult = cacheInBackground();
            } catch (Exception e) {
                result = e;
            }

            return (result);
        }

        @Override
        protected void onPostExecute(Exception e) {
            // Runs on the UI thread; data gathered in cacheInBackground is appended here, and on
            // failure onException decides whether to keep fetching, which by default stops it.
            keepOnAppending = keepOnAppendingResult;

            if (e == null) {
                appendCachedData();
            } else {
                keepOnAppending = onException(pendingView, e);
            }

            pendingView = null;
            notifyDataSetChanged();
        }
    }
}
