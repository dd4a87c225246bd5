package com.norvelia.fileupload;

import android.app.Activity;
import android.app.ProgressDialog;

import com.norvelia.R;

/**
 * Uploads a profile image (see FileUploadAsyncTask). The screens make two of them: one built
 * with only the Activity that shows and hides the progress dialog, and one built with the
 * delegate that does the upload.
 */
public class ProfileImageUploadAsyncTask extends FileUploadAsyncTask {

    /**
     * Null until initProgressDialog; the show and dismiss methods do nothing without it.
     */
    private ProgressDialog progressDialog;

    /** Progress dialog holder for the screen. */
    public ProfileImageUploadAsyncTask(Activity activity) {
        setActivity(activity);
    }

    /** The upload itself; its answer goes to the delegate. */
    public ProfileImageUploadAsyncTask(FileUploadApiDelegate delegate, Activity activity) {
        setDelegate(delegate);
        setActivity(activity);
    }

    /**
     * Prepares the "please wait" dialog.
     *
     * @param isCancelable whether the user may close it (the upload goes on)
     */
    public void initProgressDialog(boolean isCancelable) {
        // Needs the Activity given to the constructor; a null Activity throws here.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.please_wait));
        progressDialog.setCancelable(isCancelable);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public void showDialog() {
        // Showing a dialog over a finishing Activity fails, so it is skipped then.
        if (progressDialog != null && !getActivity().isFinishing()) {
            progressDialog.show();
        }
    }

    public boolean isProgressDialogVisible() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void dismissProgressDailog() {
        // Dismissal may run after the screen closed.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // The screen's window is already gone.
        }
    }
}
