/*
 * Takes a mobile number and a country code, checks the number's length and then reports both to
 * the verification screen's delegate, starts the update request and closes without waiting for the
 * reply. setPhoneNumber can supply a number before or after onCreate: the phoneNumber field holds
 * it until etMobile exists, and onCreate copies it into the field. The country list comes from a
 * string array resource shown through CountryCodeAdapter, and the selected item's text is sent as
 * the code.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.PhoneVerificationActivity;
import com.norvelia.R;
import com.norvelia.adapter.CountryCodeAdapter;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.ActivityHelperImpl;
import com.norvelia.utils.InputUtils;

/**
 * Dialog where an unverified user enters a new phone number with its country code. The number
 * is given to the result delegate before the update request starts, so the delegate can store
 * it once the server answers; the dialog then closes.
 */
public class ChangePhoneNumberDialog extends Dialog {

    /**
     * Counted after trimming the ends only: "123 4567" has 8 characters because the inner space
     * stays, while "123456" (6) is refused.
     */
    private static final int MIN_MOBILE_LENGTH = 7;

    private final Activity activity;
    private final PhoneVerificationActivity.ChangePhoneNumberApiCallResult delegate;
    private final Typeface typeFaceMyriad;
    private EditText etMobile;
    private Spinner spnCountryId;
    /** Number handed in before the views exist */
    private String phoneNumber;

    public ChangePhoneNumberDialog(Activity activity, PhoneVerificationActivity.ChangePhoneNumberApiCallResult delegate) {
        super(activity);
        this.activity = activity;
        this.delegate = delegate;
        typeFaceMyriad = new ActivityHelperImpl(activity).createTypeFace("VarelaRound-Regular.ttf");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_change_phone_number);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        etMobile = (EditText) findViewById(R.id.et_mobile);
        spnCountryId = (Spinner) findViewById(R.id.spn_country_id);
        Button btnOkay = (Button) findViewById(R.id.btn_okay);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        setAllTypeface(findViewById(R.id.lnr_layout_root));

        // Rebuilt from resources each time onCreate runs.
        String[] countryList = activity.getResources().getStringArray(R.array.array_country_code);
        spnCountryId.setAdapter(new CountryCodeAdapter(activity, countryList));
        // Applies a number given before the views existed; setPhoneNumber could not show it then
        // because etMobile was still null.
        if (phoneNumber != null) {
            etMobile.setText(phoneNumber);
        }
        btnOkay.setOnClickListener(new SubmitOnClickListener());
        btnCancel.setOnClickListener(new CancelOnClickListener());
    }

    /**
     * Fills in a number chosen elsewhere (the number input screen answers with it).
     */
    public void setPhoneNumber(String phoneNumber) {
        // Kept even when the view exists, so a later onCreate still shows the same number.
        this.phoneNumber = phoneNumber;
        // Null until onCreate runs; after that the field is updated directly.
        if (etMobile != null) {
            etMobile.setText(phoneNumber);
        }
    }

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

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private class SubmitOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The trimmed text is both what is validated and what is sent.
            String mobile = etMobile.getText().toString().trim();
            if (mobile.isEmpty()) {
                showToast(activity.getString(R.string.msg_empty_mobile));
                etMobile.requestFocus();
            } else if (mobile.length() < MIN_MOBILE_LENGTH) {
                showToast(activity.getString(R.string.invalid_mobile));
                etMobile.requestFocus();
            } else {
                // The text of the selected item, whose entries come from array_country_code.
                String countryCode = spnCountryId.getSelectedItem().toString();
                InputUtils.getInstance().hideKeyboard(activity, etMobile);
                // Called before the request starts, so the delegate already holds the number and
                // code when the reply arrives.
                delegate.setPhoneNumber(mobile, countryCode);
                ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getUpdatePhoneNumberAsyncTask(
                        activity, delegate, mobile, countryCode);
                apiCallAsyncTask.execute(apiCallAsyncTask);
                // Closes at once; the reply goes to the delegate, not to this dialog, so a failed
                // update does not bring the form back.
                dismiss();
            }
        }
    }

    private class CancelOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            InputUtils.getInstance().hideKeyboard(activity, etMobile);
            dismiss();
        }
    }
}
