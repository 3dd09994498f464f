/*
 * Supplies list rows for TV packages from a private copy of the packages passed in, reusing rows
 * through a cached holder of their child views. Besides image, title and description, each row
 * gets a payment line chosen in order: a green paid-until date when PaymentManager reports an
 * expiry later than now, otherwise the price, currency and access period in black, and finally a
 * green status string for any package priced at 0 or less, which overrides both.
 */
package by.dalviria.dayaz.android.tv.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import by.dalviria.dayaz.android.R;
import by.dalviria.dayaz.android.common.imageloader.ImageLoader;
import by.dalviria.dayaz.android.remote.beans.PackageItem;
import by.dalviria.dayaz.android.tv.manager.Currency;
import by.dalviria.dayaz.android.tv.manager.PackageActivity;
import by.dalviria.dayaz.android.tv.manager.PaymentManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PackageAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private Context context;
	private List<PackageItem> mPackages = new ArrayList<PackageItem>();

	/**
	 * The Context is kept for string resources and the PaymentManager lookup made in getView.
	 */
	public PackageAdapter(Context context, List<PackageItem> packages) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPackages.addAll(packages);
        mImageLoader = ImageLoader.getInstance(context);
        this.context = context;
	}

	@Override
	public int getCount() {
		return mPackages.size();
	}

	@Override
	public Object getItem(int position) {
		return mPackages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		PackageViewHolder holder = null;
		View res = view;
        PackageItem item = mPackages.get(position);

		if (view == null) {

			res = mInflater.inflate(R.layout.package_item, parent, false);
			holder = new PackageViewHolder();

			holder.image = (ImageView) res.findViewById(R.id.image);
			holder.title = (TextView) res.findViewById(R.id.title);
			holder.description = (TextView) res.findViewById(R.id.description);
			holder.payment = (TextView) res.findViewById(R.id.payment);
            holder.image = (ImageView) res.findViewById(R.id.image);

			res.setTag(holder);

		} else {
			holder = (PackageViewHolder) res.getTag();

		}

		// Bound on every call, so a recycled row shows its new package's picture.
		if (item.getImageUrl() != null) {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setTag(item.getImageUrl());
            mImageLoader.displayImage(item.getImageUrl(), holder.image);
		} else {
			holder.image.setTag(null);
			holder.image.setVisibility(View.GONE);
		}

		holder.title.setText(mPackages.get(position).getTitle());
		holder.description.setText(mPackages.get(position).getDescription());

        // The expiry is looked up by the package id as a string and compared with
        // System.currentTimeMillis, so it is read as epoch milliseconds; a value not after now,
        // such as 0, falls through to the price text.
        Long th = PaymentManager.get().getExpTime(""+mPackages.get(position).getId(), context);
        if (System.currentTimeMillis() < th)
        {
            // Every branch sets the colour as well as the text, so a recycled row never keeps the
            // previous package's colour.
            holder.payment.setTextColor(0xFF009900);
            holder.payment.setText(context.getString(R.string.tv_paid_to) + " "+DateFormat.format("dd.MM.yy kk:mm", new Date(th.longValue())));
        }
        else
        {
            holder.payment.setTextColor(android.graphics.Color.BLACK);
            // When Currency has no entry for the package's currency, the description and the
            // bracketed name are left out of the price text.
            Currency.CurrencyItem currencyItem = Currency.getItem(item.getCurrency());
            if (currencyItem == null)
                holder.payment.setText(""+mPackages.get(position).getPrice() + " " + context.getString(R.string.tv_curence_to) + " "+PackageActivity.getTimeString(context, Long.valueOf(mPackages.get(position).getActionTime() / (1000 * 60)), true)+" " + context.getString(R.string.tv_access));
            else
                holder.payment.setText(""+mPackages.get(position).getPrice() + " " + currencyItem.getDescription() + " (" + currencyItem.getName() + ") " +context.getString(R.string.tv_curence_to) + " "+PackageActivity.getTimeString(context, Long.valueOf(mPackages.get(position).getActionTime() / (1000 * 60)), true)+" " + context.getString(R.string.tv_access));

        }
        // Checked last so it overwrites either text above: a free package always shows the status
        // string in green, even with a recorded payment.
        if (mPackages.get(position).getPrice()<=0)
        {
            holder.payment.setTextColor(0xFF009900);
            holder.payment.setText(context.getString(R.string.tv_channel_status));
        }

		// The keyed tag carries the PackageItem without replacing the holder kept in the plain
		// tag.
		res.setTag(R.id.tag_package_item, mPackages.get(position));
		return res;
	}

	private static class PackageViewHolder {
		ImageView image;
		TextView title;
		TextView description;
		TextView payment;
	}
}
