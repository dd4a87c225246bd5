/*
 * Shows a trip fare message in a dialog with a transparent window background and a single Okay
 * button that only closes it. The constructor stores the activity, the fare text and a callback.
 * onCreate inflates the layout, and iniUI then looks up the views, applies one typeface to them
 * and fills in the fare field. The fare text is read only when the dialog is first created, so it
 * has to be supplied at construction.
 */
package com.norvelia.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.delegate.CommunicationInterface;

public class ShowTripFareDialog extends AlertDialog{
    private Activity activity;
    private TextView txtNotificationMsg,txtTripFare;
    private Button btnOkay;
    private Typeface typeFaceMyriad;
    private String actionMessage;
    private String msgTripFare;
    CommunicationInterface communicationInterface;
    public ShowTripFareDialog(Activity activity,String msgTripFare,CommunicationInterface communicationInterface) {
        super(activity);
        this.activity = activity;
        // The typeface is created once here and then applied to all three views in iniUI.
        typeFaceMyriad = Typeface.create("VarelaRound-Regular.ttf", Typeface.NORMAL);
        this.msgTripFare=msgTripFare;
        this.communicationInterface=communicationInterface;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_show_trip_fare);
        // Replacing the window background with a transparent drawable means only the inflated
        // layout's own background is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // iniUI has to run after setContentView, because findViewById searches the inflated
        // layout.
        iniUI();
    }

    private void iniUI(){
        txtNotificationMsg = (TextView) findViewById(R.id.txt_common_msg);
        btnOkay=(Button) findViewById(R.id.btn_okay);
        txtTripFare= (TextView) findViewById(R.id.txt_trip_fare);

        btnOkay.setTypeface(typeFaceMyriad);
        txtNotificationMsg.setTypeface(typeFaceMyriad);
        txtTripFare.setTypeface(typeFaceMyriad);

        btnOkay.setOnClickListener(new OkayButtonOnClickListener());
        // A null or empty fare falls back to the blank_space string resource, so the field is
        // always set explicitly.
        if (!TextUtils.isEmpty(msgTripFare)){
        txtTripFare.setText(msgTripFare);
        }else{
            txtTripFare.setText(activity.getString(R.string.blank_space));
        }
    }

    /**
     * Forwards actionMessage to the callback that was passed to the constructor.
     */
    public void sendMessage(){
        communicationInterface.setCommunication(actionMessage);
    }

    private class CancelButtonOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            dismiss();
        }
    }

    private class OkayButtonOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            dismiss();
        }
    }
}
