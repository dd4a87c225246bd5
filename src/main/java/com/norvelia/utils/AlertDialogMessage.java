package com.norvelia.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.norvelia.R;

/**
 * Simple message alerts. Only one is kept open: showing a new one, or a new-job or cancel-job
 * event, closes the one before.
 */
public class AlertDialogMessage {

    /** The alert on screen, or null. */
    public static AlertDialog alertDialog;

    /** OK pressed on an alert or a server error dialog. */
    public interface AlertDialogListener {
        public void onAlertDialogOkButtonListener();
    }

    /** Cancel pressed on an alert. */
    public interface AlertDialogCancelListener {
        public void onAlertDialogCancelButtonListener();
    }

    public static void cancelPreviousAlertDialog() {
        try {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // Its activity's window is already gone.
        }
        alertDialog = null;
    }

    /**
     * Shows the message with an OK button that closes it.
     */
    public void showAlert(Activity activity, String message, boolean isCancelable) {
        cancelPreviousAlertDialog();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(isCancelable)
                .setPositiveButton(R.string.ok, new AlerDialogCancelListener())
                .create();
        alertDialog.show();
    }
}
