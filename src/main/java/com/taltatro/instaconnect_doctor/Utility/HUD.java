/*
 * Keeps one ProgressDialog per HUD, made on the first show and reused after that, so repeated show
 * calls change its message rather than stacking dialogs.
 */
package com.taltatro.instaconnect_doctor.Utility;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal progress dialog; show again while showing only changes the text.
 */
public class HUD {
    private final Context context;
    private ProgressDialog dialog;

    public HUD(Context context) {
        this.context = context;
    }

    public void show(String text) {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            // Not cancelable, so back cannot close it; only dismiss does.
            dialog.setCancelable(false);
        }
        dialog.setMessage(text);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        // Does nothing before the first show or when already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
