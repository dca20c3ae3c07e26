/*
 * Builds and shows simple alert dialogs with a title, a message and one neutral button. Each get
 * call creates a fresh helper that wraps a new AlertDialog.Builder, optionally with an inflated
 * custom layout as the dialog view. setCancelable is meant to be chained before one of the show
 * overloads, and each show call creates and displays a dialog from the builder's current settings.
 */
package com.evlavo.netivimbt.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

public class DialogHelper {


    private static DialogHelper mInstance = null;
    private AlertDialog.Builder mBuilder;

    private DialogHelper(Context context) {
        mBuilder = new AlertDialog.Builder(context);
    }

    /**
     * Inflates the layout with no parent, so its root layout parameters come only from the dialog
     * window that hosts it.
     */
    private DialogHelper(Context context, @LayoutRes int layoutID) {
        mBuilder = new AlertDialog.Builder(context);
        View dialogView = View.inflate(context, layoutID, null);
        mBuilder.setView(dialogView);
    }


    /**
     * Returns a new helper on every call, so builder settings never carry over between separate
     * get calls.
     */
    public static DialogHelper get(Context context) {
        return new DialogHelper(context);
    }

    public static DialogHelper get(Context context, @LayoutRes int layoutID) {
        return new DialogHelper(context, layoutID);
    }

    public void show(String title, String msg, String buttonText ) {
        mBuilder.setTitle(title);
        mBuilder.setMessage(msg);
        // The default listener only dismisses the dialog, so the tap does nothing beyond closing
        // it.
        mBuilder.setNeutralButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = mBuilder.create();
        dialog.show();

    }

    public void show(@StringRes int title, @StringRes int msg, @StringRes int buttonText) {
        mBuilder.setTitle(title);
        mBuilder.setMessage(msg);
        mBuilder.setNeutralButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = mBuilder.create();
        dialog.show();
    }

    /**
     * The caller's listener replaces the default dismiss-only one; a null listener leaves the
     * button to the builder's default closing behaviour.
     */
    public void show(@StringRes int title, @StringRes int msg, @StringRes int buttonText, DialogInterface.OnClickListener listener ) {
        mBuilder.setTitle(title);
        mBuilder.setMessage(msg);
        mBuilder.setNeutralButton(buttonText, listener);

        AlertDialog dialog = mBuilder.create();
        dialog.show();
    }

    /**
     * Returns this so the call can be chained, as in get(context).setCancelable(false).show(...).
     */
    public DialogHelper setCancelable(boolean b) {
        mBuilder.setCancelable(b);
        return this;
    }
}
