/*
 * Shows a notification dialog telling the driver about a new job, greeted by the first and last
 * name from AppPreferenceManager. The constructor keeps the activity and the job's JSON string.
 * onCreate inflates the layout, clears the window background and calls initUI to find the views,
 * build the message, wire OK and apply the VarelaRound font. OK dismisses the dialog and opens
 * DriverMenuActivity with a new-job flag and the JSON in the Bundle.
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

public class NotificationDialogNewJob extends Dialog{
	private Activity activity;
	private Typeface typeFaceMyriad;
	private Button btnOkey;
	private TextView txtMsg,txtHeading;
	private RelativeLayout rltLayoutRoot;
	private AppPreferenceManager appPreferenceManager;
	/**
	 * The JSON string is never parsed here; it is passed on unchanged as the TOUR_MODEL extra when
	 * OK is pressed.
	 */
	private String tourDataJson;

	public NotificationDialogNewJob(Activity activity,String jsonData) {
		super(activity);
		this.activity=activity;
		appPreferenceManager=new AppPreferenceManager(activity);
		this.tourDataJson=jsonData;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_notification);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// initUI depends on setContentView having run first, so its findViewById calls find the
		// dialog's views.
		initUI();	
	}
	private void initUI() {
		// The root is found through the activity, not the dialog, so the font walk covers the
		// activity's view with this id.
		rltLayoutRoot=(RelativeLayout)activity.findViewById(R.id.rlt_layout_dialog_fare_calculator);
		txtMsg=(TextView)findViewById(R.id.txt_message);
		// The first and last name are joined by single spaces and followed by a newline, so the
		// new-job message begins on its own line below the greeting.
		String msg=activity.getResources().getString(R.string.hi_text)+" "+appPreferenceManager.getFirstName()+" "+appPreferenceManager.getLastName()+"\n";
		msg=msg+activity.getResources().getString(R.string.new_job_dialog_notification_msg);
		txtHeading=(TextView)findViewById(R.id.txt_notification);
		txtMsg.setText(msg);
		btnOkey=(Button)findViewById(R.id.btn_okey);
		setListener();
		setAllTypeface(rltLayoutRoot);
		// Runs after the tree walk so the button and heading get the font explicitly.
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
			// Dismiss comes first so the dialog does not stay above the next screen.
			NotificationDialogNewJob.this.dismiss();
			Bundle bundle=new Bundle();
			bundle.putBoolean("NEW_JOB_NOTIFICATION", true);
			// The same string given to the constructor goes on, so the receiver gets the new job's
			// JSON exactly as it was passed in.
			bundle.putString("TOUR_MODEL", tourDataJson);
			UiUtils.getInstance().goToActivity(activity, DriverMenuActivity.class,bundle);
		}
	}
	// Applies the font to every TextView below the given view
	private void setAllTypeface(View viewObj) {
		// A fresh typeface is created on each recursive visit.
		typeFaceMyriad = UiUtils.getInstance().createTypeFace(activity, "VarelaRound-Regular.ttf");
		// A ViewGroup with no children falls to the else branch, where it is not a TextView and is
		// left unchanged.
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
