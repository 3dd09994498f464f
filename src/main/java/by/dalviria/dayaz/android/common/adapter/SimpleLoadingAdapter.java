/*
 * Shows a single row, inflated from the loading layout, in a list until its real adapter replaces
 * it; the row is disabled and has no item behind it.
 */
package by.dalviria.dayaz.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import by.dalviria.dayaz.android.R;

/**
 * Adapter of a single "loading" row, shown in a list until its real content is ready. The row
 * cannot be clicked.
 */
public class SimpleLoadingAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    public SimpleLoadingAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_loading, parent, false);
        }
        return convertView;
    }

}
