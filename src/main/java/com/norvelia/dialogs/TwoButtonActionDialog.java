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
import com.norvelia.ui.ActivityHelperImpl;

/**
 * Dialog with a message and two buttons whose click listeners come from the caller; the
 * listeners decide what happens, closing the dialog included.
 */
public class TwoButtonActionDialog extends Dialog {

    private final String okText;
    private final String cancelText;
    private final String message;
    private final View.OnClickListener okListener;
    private final View.OnClickListener cancelListener;
    private final Typeface typeFaceMyriad;

    public TwoButtonActionDialog(Activity activity, String okText, String cancelText, String message,
                                 View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(activity);
        this.okText = okText;
        this.cancelText = cancelText;
        this.message = message;
        this.okListener = okListener;
        this.cancelListener = cancelListener;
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
        btnOkay.setText(okText);
        btnCancel.setText(cancelText);
        btnOkay.setOnClickListener(okListener);
        btnCancel.setOnClickListener(cancelListener);
    }
}
