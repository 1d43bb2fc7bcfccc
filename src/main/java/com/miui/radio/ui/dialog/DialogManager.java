/*
 * Shows cancelable confirmation alerts. confirmDelete uses the delete label as both title and
 * positive button, with cancel as the negative button and no negative listener.
 */
package com.miui.radio.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.miui.fmradio.R;

public class DialogManager {

    private static final String TAG = "DialogManager";

    public static void confirmDelete(final Context context, DialogInterface.OnClickListener listener,
            CharSequence msg) {
        showConfirmAlert(context, listener, null, context.getString(R.string.action_item_delete), msg,
                context.getString(R.string.action_item_delete), android.R.string.cancel);

    }

    public static void showConfirmAlert(final Context context,
            DialogInterface.OnClickListener positiveClickListener,
            DialogInterface.OnClickListener negativeClickListener, String title, CharSequence message,
            String positiveButtonText, int negativeButtonText) {
        // Any exception from building or showing the dialog is printed and swallowed, so a caller
        // gets no signal that nothing appeared.
        try {
            new AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(negativeButtonText, negativeClickListener)
                    .setPositiveButton(positiveButtonText, positiveClickListener)
                    .create()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
