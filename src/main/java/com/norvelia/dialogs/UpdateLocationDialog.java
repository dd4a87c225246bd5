/*
 * Edits the nickname of one saved favourite location. It reuses the add-location layout, hiding
 * the Add button and showing Update and Cancel. The constructor requires the activity to be a
 * PassengerMenuActivity, since that activity supplies the typeface and receives the update. Update
 * checks that the text is not blank, writes it into the given AddLocationModel, passes the model
 * and its list position back to the activity, and closes the dialog. Blank input keeps the dialog
 * open and shows a toast.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.model.AddLocationModel;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.utils.AppConstants;

/**
 * This class is used to display dialog when user wants to update the nickname of one of his favorite locations.
 */
public class UpdateLocationDialog extends Dialog implements AppConstants{
    private Button btnAdd,btnCancel,btnUpdate;
    private EditText etNickName;
    private PassengerMenuActivity mActivity;
    //related views
    private RelativeLayout rltLayoutRoot;
    private Typeface typeFaceMyriad;
    private TextView txtAddress;
    private AddLocationModel addLocationModel;
    private String action;
    private int position;
    public UpdateLocationDialog(Activity activity,String action,AddLocationModel addLocationModel,int position) {
        super(activity);
        // The cast throws ClassCastException if the dialog is opened from any other activity.
        mActivity = (PassengerMenuActivity) activity;
        this.action=action;
        this.position=position;
        this.addLocationModel=addLocationModel;
        // The activity's helper creates the typeface once here, and setAllTypeface applies it to
        // every text view in the layout.
        typeFaceMyriad = ((PassengerMenuActivity)activity).createTypeFace("VarelaRound-Regular.ttf");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        setContentView(R.layout.dialog_add_location);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // iniUI runs right after setContentView so that findViewById can find the views of
        // dialog_add_location.
        iniUI();
        super.onCreate(bundle);
    }
    /**
     * This method is used to initialize UI components.
     */
    private void iniUI() {
        rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);
        btnAdd = (Button) findViewById(R.id.btn_add);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnUpdate=(Button) findViewById(R.id.btn_update);
        etNickName = (EditText) findViewById(R.id.et_nickname);
        txtAddress= (TextView) findViewById(R.id.txt_address);
        // Walking the whole root gives the typeface to every TextView, including Buttons and
        // EditTexts, without listing each one.
        setAllTypeface(rltLayoutRoot);
        //set visibility
        btnUpdate.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
        btnAdd.setVisibility(View.GONE);
        etNickName.setHint(R.string.update_nick_name);
        // The address is taken from the model for display; only the nickname is read back from
        // input.
        txtAddress.setText(addLocationModel.getFavouriteAddress());
        setListeners();
    }
    /**
     * Sets the typeface on all text views under the given view.
     *
     * @param view
     */
    private void setAllTypeface(View view) {
        // The method recurses into groups that have children. An empty ViewGroup falls through to
        // the TextView check, fails it and is skipped. Leaf views that are TextViews get the
        // typeface.
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() != 0) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setAllTypeface(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeFaceMyriad);
        }
    }
    /**
     * This method is used to set click listeners for both button.
     */
    private void setListeners(){
        btnUpdate.setOnClickListener(new updateClickListener());
        btnCancel.setOnClickListener(new cancelClickListener());
    }
    /**
     * Nested class to update location
     */
    private class updateClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // Whitespace-only input counts as empty: "   " trims to length 0 and shows the toast,
            // while "  Home " passes and is saved with its spaces kept.
            if(etNickName.getText().toString()!=null && etNickName.getText().toString().trim().length()!=0) {
                // The model passed in is changed in place, so the caller's object already holds
                // the new nickname before the activity is called.
                addLocationModel.setFavouriteNickname(etNickName.getText().toString());
                // position comes unchanged from the constructor and tells the activity which saved
                // favourite to replace.
                mActivity.updateDeleteLocation(addLocationModel, position);
                dismiss();
            }else{
                Toast.makeText(mActivity,R.string.enter_nickname_msg,Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Nested class to close the dialog
     */
    private class cancelClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            dismiss();
        }
    }
}
