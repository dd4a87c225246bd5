/*
 * Collects an amount and a remark for a driver encash request and checks the amount against the
 * balance given to the constructor. An accepted amount dismisses the dialog and reaches
 * DriverEncashInterface.setCommunication with the action "ENCASH". An empty amount, a non-numeric
 * amount, a non-positive amount or one above the balance shows a toast and keeps the dialog open.
 * Cancel dismisses without calling the interface.
 */
package com.norvelia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.delegate.DriverEncashInterface;

public class ShowDriverEncashDialog extends Dialog {
	private Typeface typeFaceMyriad;
	private Button btnEncash;
	private Activity activity;
	private ImageButton ibtnCancel;
	private EditText etEncashAmount,etEncashRemark;
	private double currentBalance;
	private String actionMessage;
	private TextView txtNotificationMsg;
	DriverEncashInterface driverEncashInterface;
	public ShowDriverEncashDialog(Activity activity, double driverCurrentBalance, DriverEncashInterface driverEncashInterface) {
		super(activity);
		this.activity=activity;
		// The balance is a snapshot taken at construction; the dialog does not update it while
		// open.
		currentBalance=driverCurrentBalance;
		typeFaceMyriad = Typeface.create("VarelaRound-Regular.ttf", Typeface.NORMAL);
		this.driverEncashInterface =driverEncashInterface;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_driver_encash);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		iniUI();
	}
	private void iniUI() {
		btnEncash=(Button)findViewById(R.id.btn_encash);
		ibtnCancel=(ImageButton)findViewById(R.id.ibtn_cancel_dialog);
		etEncashAmount=(EditText)findViewById(R.id.et_encash_amount);
		etEncashRemark=(EditText)findViewById(R.id.et_encash_remark);
		btnEncash.setTypeface(typeFaceMyriad);
		btnEncash.setOnClickListener(new OkayButtonOnClickListener());
		ibtnCancel.setOnClickListener(new CancelButtonOnClickListener());
	}
	private class OkayButtonOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) 
		{
			// Hides the soft keyboard in the activity's window before the input is checked.
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			String encashAmount=etEncashAmount.getText().toString();
			String encashRemark=etEncashRemark.getText().toString();

			// An empty field gets the same prompt as a non-numeric one.
			if (TextUtils.isEmpty(etEncashAmount.getText().toString()))
			{
				Toast.makeText(activity,activity.getResources().getString(R.string.enter_encash_amount),Toast.LENGTH_SHORT).show();
			}
			else
			{

				// This parse only checks the input; its result is dropped and the amount is parsed
				// again in each later comparison.
				try {
					Double.parseDouble(encashAmount);
				} catch (NumberFormatException e) {
					Toast.makeText(activity,activity.getResources().getString(R.string.enter_encash_amount),Toast.LENGTH_SHORT).show();
					return;
				}
				// Non-numeric input such as "." or "abc" is turned away just above, so parseDouble
				// does not throw here.
				if (Double.parseDouble(encashAmount) <= 0) {
					Toast.makeText(activity,activity.getResources().getString(R.string.amount_must_be_greater_than_zero),Toast.LENGTH_SHORT).show();
				} else {
					// An amount equal to the balance is accepted: with a balance of 100, 100
					// passes and 100.01 gets the toast below.
					if (Double.parseDouble(encashAmount) <=currentBalance) {
						ShowDriverEncashDialog.this.dismiss();
						// actionMessage must be set before sendMessage, which reads the field
						// rather than taking it as an argument.
						actionMessage="ENCASH";
						// The amount is re-serialised from the parsed double, so input "50" is
						// sent as "50.0".
						sendMessage(String.valueOf(Double.parseDouble(encashAmount)),encashRemark);
					} else if (Double.parseDouble(encashAmount) >= currentBalance) {
						Toast.makeText(activity,activity.getResources().getString(R.string.amount_must_be_less_than_your_current_balance),Toast.LENGTH_SHORT).show();

					}


				}				
				
			}		
		}
	}

	private class CancelButtonOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) 
		{
			ShowDriverEncashDialog.this.dismiss();

		}
	}
	/**
	 * Forwards whatever actionMessage currently holds, so a direct call before OK sets it passes
	 * null as the action.
	 */
	public void sendMessage(String encashAmount, String encashRemark) 
	{
		driverEncashInterface.setCommunication(actionMessage, encashAmount, encashRemark);
	}
}
