/*
 * Builds a message dialog on a given layout, fills in the message and both button labels in one
 * font, and attaches the two listeners supplied by the caller. The public constructor fixes the
 * common message layout and its btn_okay and btn_cancel ids. The protected one lets subclasses
 * supply another layout and other button ids while reusing onCreate. Neither button closes the
 * dialog on its own.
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
import com.norvelia.ui.ActivityHelperImpl;

/**
 * Dialog with a message and two buttons whose click listeners come from the caller; the
 * listeners decide what happens, closing the dialog included.
 */
public class TwoButtonActionDialog extends Dialog {

    /**
     * These three ids are used only in onCreate; the layout must contain txt_common_msg and both
     * buttons, or findViewById returns null there.
     */
    private final int layoutResId;
    private final int okButtonId;
    private final int cancelButtonId;
    private final String okText;
    private final String cancelText;
    private final String message;
    /**
     * Either listener may be null, which leaves its button with no click handler.
     * CommonMessageDialog passes null and sets its own listeners after super.onCreate.
     */
    private final View.OnClickListener okListener;
    private final View.OnClickListener cancelListener;
    private final Typeface typeFaceMyriad;

    public TwoButtonActionDialog(Activity activity, String okText, String cancelText, String message,
                                 View.OnClickListener okListener, View.OnClickListener cancelListener) {
        this(activity, R.layout.dialog_common_message, R.id.btn_okay, R.id.btn_cancel, okText, cancelText, message,
                okListener, cancelListener);
    }

    /**
     * The same dialog on another layout, whose message is txt_common_msg and whose two buttons are
     * okButtonId and cancelButtonId.
     */
    protected TwoButtonActionDialog(Activity activity, int layoutResId, int okButtonId, int cancelButtonId,
                                    String okText, String cancelText, String message,
                                    View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(activity);
        this.layoutResId = layoutResId;
        this.okButtonId = okButtonId;
        this.cancelButtonId = cancelButtonId;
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
        setContentView(layoutResId);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txtMessage = (TextView) findViewById(R.id.txt_common_msg);
        Button btnCancel = (Button) findViewById(cancelButtonId);
        Button btnOkay = (Button) findViewById(okButtonId);
        txtMessage.setTypeface(typeFaceMyriad);
        btnCancel.setTypeface(typeFaceMyriad);
        btnOkay.setTypeface(typeFaceMyriad);
        txtMessage.setText(message);
        btnOkay.setText(okText);
        btnCancel.setText(cancelText);
        // Assigned last in onCreate, so a subclass can set its own listeners after calling
        // super.onCreate without them being replaced.
        btnOkay.setOnClickListener(okListener);
        btnCancel.setOnClickListener(cancelListener);
    }
}
