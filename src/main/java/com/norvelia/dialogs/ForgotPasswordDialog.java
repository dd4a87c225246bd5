/*
 * Collects an email address or phone number and, once it passes local checks, starts the
 * forgot-password request through an ApiCallAsyncTask whose result goes to the caller's
 * ApiCallAsyncTaskDelegate. iniUI looks up the views, applies the font, wires the buttons and a
 * text watcher, fills the country-code spinner and tries to cap its dropdown height. The text
 * watcher shows the spinner only while the input looks like a phone number. setData applies the
 * same test, so a country code is sent only for phone input. The request fields are filled by
 * setData just before the task is built on OK.
 */
package com.norvelia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.adapter.CountryCodeAdapter;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.InputUtils;
import com.norvelia.utils.ValidationRule;

import java.lang.reflect.Field;

/**
 * Reset Password dialog.
 */
public class ForgotPasswordDialog extends Dialog {

    public Button btnForgotPassOk;
    public Button btnForgotPassCancel;
    private EditText etUsername;
    private RelativeLayout rltLayoutRoot;
    private Typeface typeFaceMyriad;
    private Activity activity;
    private String roleId;
    private ApiCallAsyncTaskDelegate delegate;
    /**
     * phoneNoCode holds the selected country code for phone input and an empty string for email
     * input.
     */
    private String phoneNoCode, userName, emailId, localeCode;
    private Spinner spnCountryId;

    public ForgotPasswordDialog(Activity activity, ApiCallAsyncTaskDelegate delegate) {
        super(activity);
        this.activity = activity;
        this.delegate = delegate;
        // The cast requires an AbstractFragmentActivity; any other Activity throws
        // ClassCastException at construction.
        typeFaceMyriad = ((AbstractFragmentActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_forget_password);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        iniUI();
        super.onCreate(savedInstanceState);
    }

    private void iniUI() {
        rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);
        btnForgotPassOk = (Button) findViewById(R.id.btn_okay);
        btnForgotPassCancel = (Button) findViewById(R.id.btn_resend);
        etUsername = (EditText) findViewById(R.id.et_username);
        spnCountryId = (Spinner) findViewById(R.id.spn_country_id);

        setAllTypeface(rltLayoutRoot);

        setListeners();
        setCountryCodeToSpinner();
        adjustCountryCodeHeight();
    }

    private void setListeners() {
        btnForgotPassCancel.setOnClickListener(new ForgotPassCancelOnClickListener());
        btnForgotPassOk.setOnClickListener(new ForgotPassOkOnClickListener());
        etUsername.addTextChangedListener(new UsernameTextWatcher());
    }

    /**
     * Builds a CommonInfoDialog with the OK label, the given message, an empty third argument and
     * a no-op delegate, then makes it cancelable after showing it.
     */
    private void showDialog(String msg) {
        CommonInfoDialog commonInfoDialogPassword = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok),
                msg, "", new DialogDelegate());
        commonInfoDialogPassword.show();
        commonInfoDialogPassword.setCancelable(true);

    }

    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String message) {

        }
    }

    private void setAllTypeface(View v) {
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() != 0) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                setAllTypeface(child);
            }

        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeFaceMyriad);
        }
    }

    /**
     * The selected item's toString() becomes phoneNoCode in setData.
     */
    private void setCountryCodeToSpinner() {
        String[] countryCodes = activity.getResources().getStringArray(R.array.array_country_code);
        CountryCodeAdapter adapterCountryCode = new CountryCodeAdapter(activity, countryCodes);
        spnCountryId.setAdapter(adapterCountryCode);
    }

    public class ForgotPassOkOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The keyboard is hidden whether or not validation passes.
            InputUtils.getInstance().hideKeyboard(activity, etUsername);
            if (isValidFields()) {
                setData();
                // Built from the fields setData just filled. The dialog dismisses right after
                // execute, so the response is handled by the delegate, not by this dialog.
                ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getForgotPasswordApiTask(userName, phoneNoCode, roleId, activity, delegate);
                apiCallAsyncTask.execute(apiCallAsyncTask);
                dismiss();
            }
        }
    }

    public void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public class ForgotPassCancelOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            InputUtils.getInstance().hideKeyboard(activity, etUsername);
            new AbstractFragmentActivity().hideKeyboard(rltLayoutRoot);
            dismiss();
        }
    }

    private void setData() {
        userName = etUsername.getText().toString().trim();
        // The same phone test as the text watcher, so the spinner value is read only when the
        // spinner was shown.
        if (ValidationRule.isPhoneNumber(userName)) {
            phoneNoCode = spnCountryId.getSelectedItem().toString();
        } else {
            phoneNoCode = "";
        }
        // Every request uses role id "5".
        roleId = "5";
    }

    /**
     * Checks the trimmed input in three steps. Empty input toasts msg_email_id. Input that is
     * neither a phone number nor a valid email toasts invalid_email and refocuses the field. A
     * phone number shorter than 7 characters toasts invalid_mobile. Returns true only when none of
     * these apply.
     */
    private boolean isValidFields() {
        boolean isValidFields = false;
        String username = etUsername.getText().toString().trim();
        ValidationRule validationRule = new ValidationRule();

        if ((username != null) && !username.equalsIgnoreCase("")) {
            if (ValidationRule.isPhoneNumber(username) || validationRule.isValidEmail(username)) {
                // For example, if ValidationRule.isPhoneNumber accepts "12345", its length of 5 is
                // below 7 and it is rejected, while "1234567" passes. Length is counted after
                // trimming.
                if (ValidationRule.isPhoneNumber(username) && username.length() < 7) {
                    showToast(activity.getResources().getString(R.string.invalid_mobile));
                    etUsername.requestFocus();
                } else {
                    isValidFields = true;
                }

            } else {
                showToast(activity.getResources().getString(R.string.invalid_email));
                etUsername.requestFocus();
            }
        } else {
            showToast(activity.getResources().getString(R.string.msg_email_id));
        }
        return isValidFields;
    }

    private class UsernameTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Null or empty text hides the spinner; otherwise visibility follows
            // ValidationRule.isPhoneNumber on the current text.
            if (editable != null && !TextUtils.isEmpty(editable.toString())) {
                if (ValidationRule.isPhoneNumber(editable.toString())) {
                    spnCountryId.setVisibility(View.VISIBLE);
                } else {
                    spnCountryId.setVisibility(View.GONE);
                }
            } else {
                spnCountryId.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses reflection to reach Spinner's private mPopup field and, when it holds a
     * ListPopupWindow, limits the dropdown to 500 pixels. If the field is missing, inaccessible or
     * of another type, the exception is swallowed and the spinner keeps its default popup height.
     */
    private void adjustCountryCodeHeight() {
        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow window = (ListPopupWindow) popup.get(spnCountryId);
            window.setHeight(500);
        }
        catch (NoClassDefFoundError e){

        }catch (ClassCastException e){

        } catch (NoSuchFieldException e){

        }catch (IllegalAccessException e){

        }
    }

}
