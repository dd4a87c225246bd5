/*
 * Shows a dialog where the user confirms or edits an emergency contact's name and mobile number,
 * then reports the result to a ContactConfirmationInterface callback. The constructor stores the
 * prefilled name, the prefilled number and the callback. onCreate inflates the layout and loads
 * the typeface, then iniUI wires the views, fonts, button listeners and country-code spinner.
 * Cancel reports two empty strings and closes the dialog. Add validates the fields, joins the
 * selected country code with a normalised number and reports that pair.
 */
package com.norvelia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.adapter.CountryCodeEmergencyAdapter;
import com.norvelia.delegate.ContactConfirmationInterface;
import com.norvelia.ui.ActivityHelper;
import com.norvelia.ui.ActivityHelperImpl;
import com.norvelia.utils.CommonUtils;

import java.util.Locale;

public class ConfirmEmergencyContactDialog extends Dialog {


    private Activity activity;
    private EditText etName;
    private EditText etMobile;
    private String name;
    private String mobile;
    private String localeCode = "";
    private Typeface typeFaceMyriad;
    private ContactConfirmationInterface contactConfirmationInterface;
    private ActivityHelper ah;
    public Button btnAdd;
    public Button btnCancel;

    private RelativeLayout rltLayoutRoot;
    private Spinner spnCountryId;

    /**
     * The name and mobile passed here only prefill the inputs; either may be null or empty, and
     * then iniUI skips setText for that field.
     */
    public ConfirmEmergencyContactDialog(Activity activity, String uName, String mobile,ContactConfirmationInterface mDialogDelegate) {
        super(activity);
        this.activity = activity;
        this.mobile=mobile;
        this.name=uName;
        this.contactConfirmationInterface =mDialogDelegate;
        ah = new ActivityHelperImpl(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before iniUI, because every view there is looked up with
        // findViewById.
        setContentView(R.layout.dialog_confirm_emergency_contact);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The typeface must exist before iniUI runs, since setAllTypeface applies this field to
        // every text view it finds.
        typeFaceMyriad = ah.createTypeFace("VarelaRound-Regular.ttf");
        iniUI();
        super.onCreate(savedInstanceState);


    }

    private void iniUI() {


        rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);
        btnAdd = (Button) findViewById(R.id.btn_add);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        spnCountryId = (Spinner) findViewById(R.id.spn_country_id);
        etMobile = (EditText) findViewById(R.id.et_mobile);
        etName = (EditText) findViewById(R.id.et_name);

        if (!TextUtils.isEmpty(name)) {
            etName.setText(name);
        }

        if (!TextUtils.isEmpty(mobile))
        {
            etMobile.setText(mobile);
        }
        setAllTypeface(rltLayoutRoot);
        setListeners();
        setCountryCodeToSpinner();
    }

    private void setListeners()
    {
        btnCancel.setOnClickListener(new CancelClickListener());
        btnAdd.setOnClickListener(new AddClickListener());

    }

    /**
     * Walks the view tree depth first and gives every TextView the loaded typeface, including
     * Button and EditText, which extend it. A ViewGroup with no children falls through to the
     * TextView test, fails it and is left unchanged.
     */
    private void setAllTypeface(View v){
        if(v instanceof ViewGroup && ((ViewGroup)v).getChildCount() != 0)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                setAllTypeface(child);
            }
        }
        else if(v instanceof TextView) {
            ((TextView) v).setTypeface(typeFaceMyriad);
        }

    }
    private void setCountryCodeToSpinner()
    {
        // On an Arabic default locale the raw code list goes through CommonUtils before the
        // adapter sees it; the starting selection is the position CommonUtils reports for "+91".
        String[] countryList = activity.getResources().getStringArray(R.array.array_country_code);
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("ar")) {
            countryList = CommonUtils.getInstance().getCountryListInArabic(countryList);
        }
        CountryCodeEmergencyAdapter countryCodeAdapter = new CountryCodeEmergencyAdapter(activity, countryList);
        spnCountryId.setAdapter(countryCodeAdapter);
        spnCountryId.setSelection(CommonUtils.getInstance().getCountryCodePosition("+91",activity));
    }

    /**
     * Forwards the pair unchanged to the callback given in the constructor; a null callback makes
     * this throw NullPointerException.
     */
    public void sendcontactDetails(String name,String mobile) {
        this.contactConfirmationInterface.setContactDetails(name,mobile);
    }

    public class CancelClickListener implements View.OnClickListener {

        public CancelClickListener() {
        }

        @Override
        public void onClick(View v) {
            // The callback is notified before the dialog closes, so the receiver gets a result
            // even when nothing was entered.
            sendcontactDetails("","");
            dismiss();
        }
    }

    public class AddClickListener implements View.OnClickListener {

        public AddClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (areFieldsValid()) {
                // Example: if the selected item reads "+91" and the user typed "09876543210", the
                // stored mobile becomes "+919876543210". Unlike cancel, this path does not call
                // dismiss().
                mobile = spnCountryId.getSelectedItem().toString() + ConfirmEmergencyContactDialog.this.getFormattedContactNumber(etMobile.getText().toString());
                name =etName.getText().toString();
                hideKeyboard();
                sendcontactDetails(name,mobile);

            }

        }
    }

    /**
     * Checks the name first and then the number, and shows a toast only for the first failure. A
     * number shorter than 7 characters also moves focus back to the mobile field. Only length is
     * checked, so non-digit characters pass.
     */
    private boolean areFieldsValid() {

        boolean valid = false;
        String mobileNumber = etMobile.getText().toString();
        String userName =etName.getText().toString();
        if (userName != null && !userName.equalsIgnoreCase("")) {
            if (mobileNumber != null && !mobileNumber.equalsIgnoreCase("")) {
                if (mobileNumber.length() < 7) {
                    showToast(activity.getResources().getString(R.string.invalid_mobile));
                    etMobile.requestFocus();
                } else {
                    valid = true;
                }

            } else {
                showToast(activity.getResources().getString(R.string.msg_empty_mobile));

            }
        } else {
            showToast(activity.getResources().getString(R.string.msg_user_name));
        }

        return valid;
    }

    /**
     * Needs a non-empty string; returns true when its first character is a digit.
     */
    public boolean isMobileNumber(String num) {
        int c = num.charAt(0);
        return Character.isDigit(c);
    }

    public void showToast(String message) {
        Toast toast = Toast.makeText(activity,
                message,
                Toast.LENGTH_SHORT);

        toast.show();
    }

    public class DialogDelegate implements ContactConfirmationInterface {
        @Override
        public void setContactDetails(String contactName, String contactNo) {

        }
    }

    private void hideKeyboard() {
        // Only hide when some view has focus
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Drops a leading "+95" or "+91", then parses with Long.valueOf so leading zeros vanish:
     * "+910987654321" becomes "0987654321" and then "987654321". If parsing fails, for example
     * because of dashes, spaces or more digits than a long holds, only one leading zero is
     * removed, so "098-765" gives "98-765".
     */
    private String getFormattedContactNumber(String number) {

        String contactNumber = number;

        if (number.startsWith("+95") || number.startsWith("+91")) {
            // get numbers after the country code
            contactNumber = number.substring(3, number.length());
        }

        try {
            contactNumber = Long.valueOf(contactNumber).toString();
        } catch (Exception e) {

            if (contactNumber.charAt(0) == '0') {
                // get numbers after 0
                contactNumber = contactNumber.substring(1, contactNumber.length());
            }

        }

        return contactNumber;
    }
}
