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
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.ui.ActivityHelperImpl;

/**
 * Dialog with a message and two choices stacked one above the other, whose click listeners come
 * from the caller. The close icon only closes it, so the dialog can be left without choosing
 * even when it is not cancelable.
 */
public class TwoButtonDialogVertical extends Dialog {

    private final String firstText;
    private final String secondText;
    private final String message;
    private final View.OnClickListener firstListener;
    private final View.OnClickListener secondListener;
    private final Typeface typeFaceMyriad;

    public TwoButtonDialogVertical(Activity activity, String firstText, String secondText, String message,
                                   View.OnClickListener firstListener, View.OnClickListener secondListener) {
        super(activity);
        this.firstText = firstText;
        this.secondText = secondText;
        this.message = message;
        this.firstListener = firstListener;
        this.secondListener = secondListener;
        typeFaceMyriad = new ActivityHelperImpl(activity).createTypeFace("VarelaRound-Regular.ttf");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_two_button_vertical);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txtMessage = (TextView) findViewById(R.id.txt_common_msg);
        Button btnFirst = (Button) findViewById(R.id.btn_first);
        Button btnSecond = (Button) findViewById(R.id.btn_second);
        ImageButton ibtnClose = (ImageButton) findViewById(R.id.ibtn_close);
        txtMessage.setTypeface(typeFaceMyriad);
        btnFirst.setTypeface(typeFaceMyriad);
        btnSecond.setTypeface(typeFaceMyriad);
        txtMessage.setText(message);
        btnFirst.setText(firstText);
        btnSecond.setText(secondText);
        btnFirst.setOnClickListener(firstListener);
        btnSecond.setOnClickListener(secondListener);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
