package com.cc.ccdtdiagapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.cc.ccdtdiagapp.R;

/**
 * Singleton busy indicator: a small dialog with a spinning bar and "Please wait", shown while a
 * fault page waits for its reply. It cannot be cancelled by the user; the page hides it when the
 * reply, a failure or a car status update arrives.
 */
public class CCDTProgressBar {

    private static CCDTProgressBar ccdtProgressBar;
    private Dialog dialog;

    private CCDTProgressBar() {
    }

    public static synchronized CCDTProgressBar getInstance() {
        if (ccdtProgressBar == null) {
            ccdtProgressBar = new CCDTProgressBar();
        }
        return ccdtProgressBar;
    }

    /**
     * Shows the indicator on context (an activity). A bar already showing is closed first, so only
     * one is ever on screen.
     */
    public void showProgress(Context context) {
        hideProgress();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ccdt_progress_bar);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void hideProgress() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
