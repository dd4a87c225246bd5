/*
 * Collects a nickname for a favourite place and passes the same AddLocationModel object back to
 * whichever of three booking screens created the dialog. The constructor keeps the activity and
 * model and loads the font once. onCreate builds the view, applies the font to every text view,
 * shows only the add and cancel buttons and fills in the address. The add listener writes the
 * nickname into the shared model before addLocation dispatches it. If the activity is none of the
 * three screens, the nickname is still set on the model but no screen receives it.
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
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.model.AddLocationModel;
import com.norvelia.passenger.ConfirmBookingActivity;
import com.norvelia.passenger.ConfirmLaterBookingActivity;
import com.norvelia.passenger.FareDialogLocationFromMapActivity;
import com.norvelia.ui.ActivityHelperImpl;

/**
 * Dialog that asks for a nickname before a place is saved as a favourite. It shows the address
 * and, once a nickname is given, hands the location to the booking screen that opened it, whose
 * addLocation sends it to the server and marks the place as a favourite.
 * Favourites are only added here ("ADD"); renaming one is UpdateLocationDialog's job.
 */
public class AddUpdateLocationDialog extends Dialog {

    /**
     * Serves as the toast context and, through instanceof, picks the screen that receives the
     * location.
     */
    private final Activity activity;
    /**
     * The caller's own object: the nickname is written into this reference, so the caller sees the
     * change too.
     */
    private final AddLocationModel addLocationModel;
    private final Typeface typeFaceMyriad;
    private EditText etNickName;

    public AddUpdateLocationDialog(Activity activity, String action, AddLocationModel addLocationModel) {
        super(activity);
        this.activity = activity;
        this.addLocationModel = addLocationModel;
        // Loaded once per dialog and reused for every text view by setAllTypeface.
        typeFaceMyriad = new ActivityHelperImpl(activity).createTypeFace("VarelaRound-Regular.ttf");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_add_location);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button btnAdd = (Button) findViewById(R.id.btn_add);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        Button btnUpdate = (Button) findViewById(R.id.btn_update);
        etNickName = (EditText) findViewById(R.id.et_nickname);
        TextView txtAddress = (TextView) findViewById(R.id.txt_address);
        setAllTypeface(findViewById(R.id.rlt_layout_root));

        // The layout also holds an update button, which is hidden so that only adding is offered.
        btnAdd.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
        btnUpdate.setVisibility(View.GONE);
        etNickName.setHint(R.string.fwui_add_nick_name);
        txtAddress.setText(addLocationModel.getFavouriteAddress());

        btnAdd.setOnClickListener(new AddClickListener());
        btnCancel.setOnClickListener(new CancelClickListener());
        super.onCreate(savedInstanceState);
    }

    /**
     * Walks the view tree depth first; containers are only recursed into. Buttons and EditTexts
     * are TextView subclasses, so they get the font too, each keeping its current style.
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
     * Gives the location to the screen that opened the dialog.
     */
    private void addLocation() {
        // Checked in this order; an activity of any other type is skipped silently and the dialog
        // still closes.
        if (activity instanceof ConfirmBookingActivity) {
            ((ConfirmBookingActivity) activity).addLocation(addLocationModel);
        } else if (activity instanceof ConfirmLaterBookingActivity) {
            ((ConfirmLaterBookingActivity) activity).addLocation(addLocationModel);
        } else if (activity instanceof FareDialogLocationFromMapActivity) {
            ((FareDialogLocationFromMapActivity) activity).addLocation(addLocationModel);
        }
    }

    private class AddClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The trim applies only to the check: "  Home " passes and is saved with its spaces,
            // while "   " is refused with a toast and the dialog stays open.
            String nickName = etNickName.getText().toString();
            if (nickName.trim().length() != 0) {
                addLocationModel.setFavouriteNickname(nickName);
                // The nickname is set before this call, so the screen receives the model with it
                // filled in.
                addLocation();
                dismiss();
            } else {
                Toast.makeText(activity, R.string.enter_nickname_msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    }
}
