package com.norvelia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.ui.ActivityHelperImpl;

/**
 * Confirm dialog: a message, a cancel button and an ok button with the caller's labels (e.g.
 * "No" and "Yes"). Both close it; only the ok button hands the action tag to the delegate.
 */
public class CommonMessageDialog extends Dialog {

    private final String cancelText;
    private final String okText;
    private final String message;
    private final String action;
    private final CommunicationInterface communicationInterface;
    private final Typeface typeFaceMyriad;

    public CommonMessageDialog(Activity activity, String cancelText, String okText, String message,
                               String action, CommunicationInterface communicationInterface) {
        super(activity);
        this.cancelText = cancelText;
        this.okText = okText;
        this.message = message;
        this.action = action;
        this.communicationInterface = communicationInterface;
        typeFaceMyriad = new ActivityHelperImpl(activity).createTypeFace("VarelaRound-Regular.ttf");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_message);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txtMessage = (TextView) findViewById(R.id.txt_common_msg);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        Button btnOkay = (Button) findViewById(R.id.btn_okay);
        txtMessage.setTypeface(typeFaceMyriad);
        btnCancel.setTypeface(typeFaceMyriad);
        btnOkay.setTypeface(typeFaceMyriad);
        txtMessage.setText(message);
        btnCancel.setText(cancelText);
        btnOkay.setText(okText);
        btnCancel.setOnClickListener(new CancelButtonOnClickListener());
        btnOkay.setOnClickListener(new OkayButtonOnClickListener());
    }

    private class CancelButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    }

    private class OkayButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dismiss();
            if (communicationInterface != null) {
                communicationInterface.setCommunication(action);
            }
        }
    }
}
