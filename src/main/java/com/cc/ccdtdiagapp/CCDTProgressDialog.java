package com.cc.ccdtdiagapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cc.ccdtdiagapp.utilities.others.PrefManager;

/**
 * Singleton determinate progress dialog for the fault data download. Its Cancel button asks for
 * confirmation first. A confirmed cancel sets the "cancelClicked" preference to "true", which
 * stops FileWrite from requesting the next block, closes the dialog and reports true through the
 * listener; declining keeps the dialog and reports false.
 */
public class CCDTProgressDialog {

    /**
     * Told the outcome of the cancel confirmation: closed is true when the user confirmed it.
     */
    public interface ProgressDialogListener {
        void OnClicked(boolean closed);
    }

    private static CCDTProgressDialog ccdtProgressDialog;
    private ProgressDialog progressDialog;
    private ProgressDialogListener listener;

    private CCDTProgressDialog() {
    }

    public static synchronized CCDTProgressDialog getInstance() {
        if (ccdtProgressDialog == null) {
            ccdtProgressDialog = new CCDTProgressDialog();
        }
        return ccdtProgressDialog;
    }

    public void setOnClickListener(ProgressDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a new dialog from 0 to max on context (an activity), closing any earlier one.
     * cancelMessage and cancelTitle are used by the cancel confirmation.
     */
    public void showProgress(Context context, String message, int max, String cancelMessage, String cancelTitle) {
        hideProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(message);
        progressDialog.setMax(max);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.ui_progress_cancel),
                (DialogInterface.OnClickListener) null);
        progressDialog.show();
        // Replaces the button's own handling, which would close the dialog before the user confirms.
        progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener(v -> confirmCancel(context, cancelTitle, cancelMessage));
    }

    private void confirmCancel(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ui_progress_cancel_yes, (dialog, which) -> {
                    PrefManager.setStringDefaults("cancelClicked", "true", CCDTDiagApp.getAppContext());
                    hideProgress();
                    if (listener != null) {
                        listener.OnClicked(true);
                    }
                })
                .setNegativeButton(R.string.ui_progress_cancel_no, (dialog, which) -> {
                    if (listener != null) {
                        listener.OnClicked(false);
                    }
                })
                .show();
    }

    /**
     * progress is the block number, 0 to max.
     */
    public void updateProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    public void setMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    public void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
