/*
 * Shows a message with one button labelled by the caller. A press closes the dialog and then
 * reports the stored action tag to the delegate, if one was given. All text comes from the
 * constructor; onCreate only applies it with the shared font.
 */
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
 * Dialog with a message and one button. The button closes it and hands the action tag it was
 * opened with to the delegate; closing it with back or an outside touch (when cancelable) tells
 * the delegate nothing.
 */
public class CommonInfoDialog extends Dialog {

    private final String okText;
    private final String message;
    private final String action;
    /**
     * May be null; the button then only closes the dialog.
     */
    private final CommunicationInterface communicationInterface;
    private final Typeface typeFaceMyriad;

    public CommonInfoDialog(Activity activity, String okText, String message, String action,
                            CommunicationInterface communicationInterface) {
        super(activity);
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
        setContentView(R.layout.dialog_common_info);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txtMessage = (TextView) findViewById(R.id.txt_common_msg);
        Button btnOkay = (Button) findViewById(R.id.btn_okay);
        // Only the message and the button get the font; any other views keep the font set in the
        // layout.
        txtMessage.setTypeface(typeFaceMyriad);
        btnOkay.setTypeface(typeFaceMyriad);
        txtMessage.setText(message);
        btnOkay.setText(okText);
        btnOkay.setOnClickListener(new OkayButtonOnClickListener());
    }

    private class OkayButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Dismissed first, so the dialog is already closing when the delegate runs.
            dismiss();
            if (communicationInterface != null) {
                communicationInterface.setCommunication(action);
            }
        }
    }
}
