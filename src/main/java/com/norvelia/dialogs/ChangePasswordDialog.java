/*
 * Checks a password change form on the device and, when every check passes, starts the
 * change-password request with the caller's delegate. onCreate builds the view and wires the
 * submit and cancel listeners. Submit reads the three fields, runs areFieldsValid, hides the
 * keyboard and executes the task with its progress indicator on. The dialog does not dismiss
 * itself after submitting; only cancel closes it here. Only the current and new passwords go to
 * the server; the confirmation is compared on the device alone.
 */
package com.norvelia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.ActivityHelperImpl;
import com.norvelia.utils.InputUtils;
import com.norvelia.utils.ValidationRule;

/**
 * Dialog where the user enters the current password and a new one twice. Valid input is sent to
 * the server; the reply goes to the delegate given by the caller, which closes the dialog on
 * success, so a refused change leaves the form open.
 */
public class ChangePasswordDialog extends Dialog {

    private final Activity activity;
    /**
     * Receives the server reply; the dialog never calls it and only passes it to the request task.
     */
    private final ApiCallAsyncTaskDelegate delegate;
    private final Typeface typeFaceMyriad;
    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;

    public ChangePasswordDialog(Activity activity, ApiCallAsyncTaskDelegate delegate) {
        super(activity);
        this.activity = activity;
        this.delegate = delegate;
        typeFaceMyriad = new ActivityHelperImpl(activity).createTypeFace("VarelaRound-Regular.ttf");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_change_password);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        etOldPassword = (EditText) findViewById(R.id.et_old_password);
        etNewPassword = (EditText) findViewById(R.id.et_new_password);
        etConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
        Button btnOkay = (Button) findViewById(R.id.btn_okay);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        // The font is applied to every text view under the root, buttons and fields included.
        setAllTypeface(findViewById(R.id.lnr_layout_root));
        btnOkay.setOnClickListener(new SubmitOnClickListener());
        btnCancel.setOnClickListener(new CancelOnClickListener());
    }

    /**
     * Recurses through containers depth first and gives each TextView the shared font, keeping
     * whatever style it already has.
     */
    private void setAllTypeface(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setAllTypeface(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            // Keeps a bold title bold
            Typeface current = ((TextView) view).getTypeface();
            ((TextView) view).setTypeface(typeFaceMyriad, current != null ? current.getStyle() : Typeface.NORMAL);
        }
    }

    /**
     * Checks the fields in order and shows a toast for the first problem: current password
     * missing, new password missing or too short, confirmation missing or different.
     */
    private boolean areFieldsValid(String oldPassword, String newPassword, String confirmPassword) {
        // Each failing branch shows one toast, moves focus to the field at fault and falls through
        // to return false. Only the first problem is reported: with all three fields empty the
        // user sees just the current-password message.
        if (oldPassword.isEmpty()) {
            showToast(activity.getString(R.string.fwui_msg_old_password));
            etOldPassword.requestFocus();
        } else if (newPassword.isEmpty()) {
            showToast(activity.getString(R.string.msg_password));
            etNewPassword.requestFocus();
        } else if (!new ValidationRule().isPasswordLengthValid(newPassword)) {
            showToast(activity.getString(R.string.invalid_password_lenght));
            etNewPassword.requestFocus();
        } else if (confirmPassword.isEmpty()) {
            showToast(activity.getString(R.string.msg_confirm_password));
            etConfirmPassword.requestFocus();
        } else if (!newPassword.equals(confirmPassword)) {
            showToast(activity.getString(R.string.invalid_confirm_password));
            etConfirmPassword.requestFocus();
        } else {
            return true;
        }
        return false;
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private class SubmitOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Passwords are taken as typed, spaces included, as at sign-up
            String oldPassword = etOldPassword.getText().toString();
            String newPassword = etNewPassword.getText().toString();
            String confirmPassword = etConfirmPassword.getText().toString();
            if (areFieldsValid(oldPassword, newPassword, confirmPassword)) {
                // The keyboard is hidden only when the request is about to start; a failed check
                // leaves it up for correction.
                InputUtils.getInstance().hideKeyboard(activity, etConfirmPassword);
                ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getChangePasswordApiCallAsyncTask(
                        oldPassword, newPassword, activity, delegate);
                // Asks the task to show its progress indicator while the request runs.
                apiCallAsyncTask.setProgressBarVisible(true);
                apiCallAsyncTask.execute(apiCallAsyncTask);
            }
        }
    }

    private class CancelOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The keyboard is hidden before the dialog goes away; nothing is sent.
            InputUtils.getInstance().hideKeyboard(activity, etOldPassword);
            dismiss();
        }
    }
}
