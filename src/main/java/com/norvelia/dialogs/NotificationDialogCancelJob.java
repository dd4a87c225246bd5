/*
 * Shows a notification dialog telling the driver that a job was cancelled. The greeting uses the
 * driver's first and last name from AppPreferenceManager. The constructor keeps the activity and
 * builds the preference manager. onCreate inflates the layout, clears the window background and
 * then calls initUI, which finds the views, builds the message, wires the OK button and sets the
 * VarelaRound font. OK dismisses the dialog and opens DriverMenuActivity with a boolean flag in
 * the Bundle.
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
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.UiUtils;

public class NotificationDialogCancelJob extends Dialog{
	private Activity activity;
	private Typeface typeFaceMyriad;
	private Button btnOkey;
	private TextView txtMsg,txtHeading;
	private RelativeLayout rltLayoutRoot;
	private AppPreferenceManager appPreferenceManager;
	public NotificationDialogCancelJob(Activity activity) {
		super(activity);
		this.activity=activity;
		appPreferenceManager=new AppPreferenceManager(activity);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_notification);
		// A transparent window background lets the layout's own shape show instead of the default
		// dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// initUI must run after setContentView, because the dialog's findViewById calls resolve
		// against the inflated layout.
		initUI();	
	}
	private void initUI() {
		// This root is looked up on the activity's view tree, not the dialog's, so setAllTypeface
		// walks whatever the activity holds under this id.
		rltLayoutRoot=(RelativeLayout)activity.findViewById(R.id.rlt_layout_dialog_fare_calculator);
		txtMsg=(TextView)findViewById(R.id.txt_message);
		// The name parts are joined by single spaces and followed by a newline, so first name A
		// and last name B give "<hi_text> A B", then the cancel message on the next line.
		String msg=activity.getResources().getString(R.string.hi_text)+" "+appPreferenceManager.getFirstName()+" "+appPreferenceManager.getLastName()+"\n";
		msg=msg+activity.getResources().getString(R.string.cancel_job_dialog_notification_msg);
		txtHeading=(TextView)findViewById(R.id.txt_notification);
		txtMsg.setText(msg);
		btnOkey=(Button)findViewById(R.id.btn_okey);
		setListener();
		setAllTypeface(rltLayoutRoot);
		// This runs after the tree walk and sets the font on the button and heading directly.
		setTypeFace();
	}
	private void setTypeFace() {
		Typeface typeface = UiUtils.getInstance().createTypeFace(activity, "VarelaRound-Regular.ttf");
		btnOkey.setTypeface(typeface);
		txtHeading.setTypeface(typeface);
	}
	private void setListener() {
		btnOkey.setOnClickListener(new OkayButtonOnClickListener());
	}
	private class OkayButtonOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View view) 
		{
			// The dialog is dismissed before navigation so it is not left over the activity that
			// goToActivity opens.
			NotificationDialogCancelJob.this.dismiss();
			Bundle bundle=new Bundle();
			// Only a boolean flag under this key goes to DriverMenuActivity; no other job data is
			// attached.
			bundle.putBoolean("CANCEL_JOB_BY_PASSENGER_NOTIFICATION", true);
			UiUtils.getInstance().goToActivity(activity, DriverMenuActivity.class,bundle);
		}
	}
	// Applies the font to every TextView below the given view
	private void setAllTypeface(View viewObj) {
		// The typeface is created again on every recursive call, once per visited view.
		typeFaceMyriad = UiUtils.getInstance().createTypeFace(activity, "VarelaRound-Regular.ttf");
		// Only a ViewGroup with children recurses; an empty ViewGroup or a leaf drops to the else
		// branch, where only a TextView or a subclass such as Button gets the font.
		if(viewObj instanceof ViewGroup && ((ViewGroup) viewObj).getChildCount()!=0)
		{
			for(int i=0;i<((ViewGroup) viewObj).getChildCount();i++)
			{
				setAllTypeface(((ViewGroup) viewObj).getChildAt(i));
			}
		}
		else
		{
			if(viewObj instanceof TextView)
			{
				((TextView) viewObj).setTypeface(typeFaceMyriad);  
			}

		}
	}

}
