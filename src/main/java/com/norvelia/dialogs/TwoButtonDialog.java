/*
 * A confirmation dialog with a message and two buttons whose labels are passed in; either button
 * closes the dialog and then tells the callback which one was pressed. The constructor stores the
 * texts and the callback. onCreate inflates the common layout over a transparent background, and
 * iniUI wires up the views. Each click sets actionType to "cancel" or "ok" before calling
 * sendMessage, which passes that value to the callback together with the caller's actionMessage,
 * unchanged.
 */
package com.norvelia.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.delegate.CommunicationInterfaceBoth;

public class TwoButtonDialog extends AlertDialog{
    private Activity activity;
    private String cancelMsg,okayMsg,message,actionMessage;
    private TextView txtNotificationMsg;
    private Button btnCancel,btnOkay;
    private Typeface typeFaceMyriad;
    /**
     * This stays null until a button is clicked; sendMessage reads it, so calling sendMessage
     * before any click passes null as the action type.
     */
    private String actionType;
    CommunicationInterfaceBoth communicationInterface;
    public TwoButtonDialog(Activity activity,String cancelMsg,String okayMsg,String message,String actionMessage,CommunicationInterfaceBoth communicationInterface) {
        super(activity);
        this.activity = activity;
        this.message=message;
        this.okayMsg=okayMsg;
        this.cancelMsg=cancelMsg;
        this.actionMessage=actionMessage;
        typeFaceMyriad = Typeface.create("VarelaRound-Regular.ttf", Typeface.NORMAL);
        this.communicationInterface=communicationInterface;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This must follow setContentView, since iniUI looks up views in the inflated layout.
        iniUI();
    }

    private void iniUI(){
        txtNotificationMsg = (TextView) findViewById(R.id.txt_common_msg);
        btnCancel=(Button) findViewById(R.id.btn_cancel);
        btnOkay=(Button) findViewById(R.id.btn_okay);

        btnOkay.setTypeface(typeFaceMyriad);
        btnCancel.setTypeface(typeFaceMyriad);
        txtNotificationMsg.setTypeface(typeFaceMyriad);

        btnOkay.setOnClickListener(new OkayButtonOnClickListener());
        btnCancel.setOnClickListener(new CancelButtonOnClickListener());


        // The texts are applied exactly as given; a null message or label leaves that view with
        // empty text.
        txtNotificationMsg.setText(message);
        btnOkay.setText(okayMsg);
        btnCancel.setText(cancelMsg);
    }

    public void sendMessage(){
        communicationInterface.setCommunication(actionMessage, actionType);
    }

    private class CancelButtonOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The dialog is dismissed before the callback fires. actionType must be assigned
            // before sendMessage, because sendMessage reads the field rather than taking a
            // parameter.
            dismiss();
            actionType="cancel";
            sendMessage();
        }
    }
    private class OkayButtonOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            dismiss();
            actionType="ok";
            sendMessage();
        }
    }
}
