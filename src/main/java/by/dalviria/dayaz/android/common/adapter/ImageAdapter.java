/*
 * Backs a gallery list with a list of image URLs. Each row inflates or reuses the gallery item
 * layout and asks the shared ImageLoader to show the row's URL in it, with a progress bar that
 * shows while loading and hides once loading completes. The adapter keeps the list it was given,
 * so that list's size and order decide the rows.
 */
package by.dalviria.dayaz.android.common.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.imageloader.DisplayImageOptions;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.common.util.ImageLoadListener;

import java.util.List;

public class ImageAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<String> imageUrls;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;

    private Activity contextActivity;

    public ImageAdapter(Activity context, List<String> imageUrls) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageUrls = imageUrls;
        imageLoader = ImageLoader.getInstance(context);
        displayImageOptions = new DisplayImageOptions(true, false, true);
        this.contextActivity = context;
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return imageUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the list offers no view to reuse; a reused view is rebound below to
        // this position's URL.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_gallery, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
        final String imageUrl = imageUrls.get(position);
        final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

        ImageLoadListener callback = new ImageLoadListener() {
            @Override
            public void onLoadStarted() {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }

            @Override
            public void onLoadComplete() {
                // INVISIBLE rather than GONE keeps the bar's space, so the row layout does not
                // shift when loading ends.
                progressBar.setVisibility(ProgressBar.INVISIBLE);
            }
        };
        imageView.setTag(imageUrl);

        imageLoader.displayImage(imageUrl, imageView, displayImageOptions, callback);
        return convertView;

    }


}
