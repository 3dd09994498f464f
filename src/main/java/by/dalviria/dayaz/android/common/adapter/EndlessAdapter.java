/*
 * Contract a BaseEndlessAdapter needs from the adapter it wraps: a placeholder view, background
 * loading and appending.
 */
package by.dalviria.dayaz.android.common.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Endless list adapter
 */
public interface EndlessAdapter extends ListAdapter {

    View getPendingView(ViewGroup parent);

    boolean cacheInBackground();

    void appendCachedData();

}
