/*
 * Static helpers that show errors to the user: a long toast built from a resource id or a string,
 * or an alert dialog with an error title and one OK button.
 */
package by.dalviria.dayaz.android.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import by.dalviria.dayaz.android.R;

public final class UIUtils {

    public static void showErrorMessage(Context context, int messageId) {
        Toast toast = Toast.makeText(context, messageId, Toast.LENGTH_LONG);
        toast.show();
    }

    public static void showErrorMessage(Context context, String errorMessage) {
        Toast toast = Toast.makeText(context, errorMessage, Toast.LENGTH_LONG);
        toast.show();
    }

    public static void showErrorMessageDialog(Context context, int textId, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // The dialog cannot be cancelled, so back or an outside tap won't close it. OK is the only
        // way out, and it runs the caller's listener, which may be null.
        alertDialogBuilder.setTitle(R.string.tv_error_title).setMessage(textId).setCancelable(false).setPositiveButton("OK", onClickListener);
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * The private constructor stops anyone from creating an instance, so callers use only the
     * static methods.
     */
    private UIUtils() {
    }

}
