/*
 * Collects rows with addItem, then createMenu wraps them in an ArrayAdapter inside an AlertDialog.
 * Clicks go through the dialog's listener, which first removes the managed dialog by dialogId and
 * then calls the listener with the row's action id. Rows must be added before createMenu, and the
 * dialog id must be the one the activity uses to show it.
 */
package by.dalviria.dayaz.android.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Context menu shown as a dialog whose rows have an icon and a text. Clicking a row closes the
 * dialog, removes it from the activity's managed dialogs (the given id), so the next showDialog
 * builds it again, and reports the row's action id to the listener.
 */
public class IconContextMenu {

    private final Activity parentActivity;
    private final int dialogId;
    /**
     * Row order is the order of addItem calls; the dialog's click position indexes straight into
     * this list.
     */
    private final List<MenuItem> items = new ArrayList<MenuItem>();
    private IconContextMenuOnClickListener clickListener;

    public IconContextMenu(Activity parent, int dialogId) {
        this.parentActivity = parent;
        this.dialogId = dialogId;
    }

    /**
     * Adds a row at the end of the menu.
     */
    public void addItem(Resources res, int textResId, int iconResId, int actionId) {
        // Text and icon are resolved when the row is added, not when the menu is shown.
        items.add(new MenuItem(res.getText(textResId), res.getDrawable(iconResId), actionId));
    }

    public void setOnClickListener(IconContextMenuOnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Builds the dialog from the rows added so far.
     */
    public Dialog createMenu(String title) {
        ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(parentActivity,
                android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row layout's text view is reused, so the icon is drawn as its left compound
                // drawable rather than in a separate view.
                TextView view = (TextView) super.getView(position, convertView, parent);
                MenuItem item = getItem(position);
                view.setText(item.text);
                view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
                // 10 dp turned into pixels: at density 1.5 the gap between icon and text is 15 px;
                // the int cast truncates.
                view.setCompoundDrawablePadding(
                        (int) (10 * parentActivity.getResources().getDisplayMetrics().density));
                return view;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle(title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removing rather than dismissing discards the cached dialog, so rows added after
                // this point appear the next time it is shown.
                parentActivity.removeDialog(dialogId);
                if (clickListener != null) {
                    // which is the adapter position, which matches the index in items because the
                    // adapter displays that same list.
                    clickListener.onClick(items.get(which).actionId);
                }
            }
        });
        return builder.create();
    }

    /**
     * Gets the action id of the clicked row.
     */
    public interface IconContextMenuOnClickListener {

        void onClick(int menuId);
    }

    private static class MenuItem {
        final CharSequence text;
        final Drawable icon;
        final int actionId;

        MenuItem(CharSequence text, Drawable icon, int actionId) {
            this.text = text;
            this.icon = icon;
            this.actionId = actionId;
        }
    }

}
