package com.norvelia.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.norvelia.R;
import com.norvelia.delegate.CommunicationInterface;

/**
 * Confirm dialog: a message, a cancel button and an ok button with the caller's labels (e.g.
 * "No" and "Yes"). Both close it; only the ok button hands the action tag to the delegate.
 */
public class CommonMessageDialog extends TwoButtonActionDialog {

    private final String action;
    private final CommunicationInterface communicationInterface;

    public CommonMessageDialog(Activity activity, String cancelText, String okText, String message,
                               String action, CommunicationInterface communicationInterface) {
        // The parent takes okText before cancelText. Its listeners are null here and set in
        // onCreate, because inner listeners need this instance, which cannot be used before super
        // returns.
        super(activity, okText, cancelText, message, null, null);
        this.action = action;
        this.communicationInterface = communicationInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate, which creates the views and sets the null listeners these
        // replace.
        findViewById(R.id.btn_cancel).setOnClickListener(new CancelButtonOnClickListener());
        findViewById(R.id.btn_okay).setOnClickListener(new OkayButtonOnClickListener());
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
