package com.norvelia.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.norvelia.R;

/**
 * Dialog with a message and two choices stacked one above the other, whose click listeners come
 * from the caller. The close icon only closes it, so the dialog can be left without choosing
 * even when it is not cancelable.
 */
public class TwoButtonDialogVertical extends TwoButtonActionDialog {

    public TwoButtonDialogVertical(Activity activity, String firstText, String secondText, String message,
                                   View.OnClickListener firstListener, View.OnClickListener secondListener) {
        // btn_first takes the ok role and btn_second the cancel role; texts and listeners map in
        // that order.
        super(activity, R.layout.dialog_two_button_vertical, R.id.btn_first, R.id.btn_second, firstText,
                secondText, message, firstListener, secondListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain ibtn_close; it dismisses without calling either listener.
        ImageButton ibtnClose = (ImageButton) findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
