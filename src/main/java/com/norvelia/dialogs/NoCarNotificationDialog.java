/*
 * Tells the passenger that no car is available, with the stored passenger name inserted into the
 * message, and opens PassengerMenuActivity when OK is pressed. The constructor only keeps the
 * activity. onCreate inflates the layout and clears the window background. initUI then fills the
 * message, sets the button font and listener, and last walks the view tree with setAllTypeface
 * using typeFaceMyriad.
 */
package com.norvelia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.UiUtils;

public class NoCarNotificationDialog extends Dialog {

    private TextView txtMessage;
    private Activity activity;
    private RelativeLayout rltLayoutRoot;
    private Button btnOkey;
    private Typeface typeFaceMyriad;

    public NoCarNotificationDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notification);

        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        initUI();

    }

    private void initUI() {
        rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);

        txtMessage = (TextView) findViewById(R.id.txt_message);
        String passengerName = new AppPreferenceManager(activity).getFirstName() + " " + new AppPreferenceManager(activity).getLastName();
        String message = activity.getResources().getString(R.string.no_car_notification_msg);
        // replace substitutes every occurrence of the {passenger_name} token; a message without
        // the token is shown unchanged. The name is the stored first and last name joined by one
        // space.
        txtMessage.setText(message.replace("{passenger_name}", passengerName));

        btnOkey = (Button) findViewById(R.id.btn_okey);
        // The button's font is built here through UiUtils rather than in the constructor.
        btnOkey.setTypeface(UiUtils.getInstance().createTypeFace(activity, "VarelaRound-Regular.ttf"));
        btnOkey.setOnClickListener(new OkeyButtonOnClickListener());
        setAllTypeface(rltLayoutRoot);

    }

    /**
     * Depth-first walk that sets typeFaceMyriad on each leaf TextView, Buttons included; empty
     * ViewGroups and non-text views are skipped.
     */
    private void setAllTypeface(View v) {
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() != 0) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                setAllTypeface(child);
            }

        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeFaceMyriad);
        }
    }

    private class OkeyButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The dialog is dismissed before navigating, then UiUtils.goToActivity opens
            // PassengerMenuActivity with null as its third argument.
            dismiss();
            UiUtils.getInstance().goToActivity(activity, PassengerMenuActivity.class, null);
        }
    }
}
