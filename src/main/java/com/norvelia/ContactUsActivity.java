package com.norvelia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.norvelia.model.ContactUsModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragmentActivity;

/**
 * Shows the operator's contact details that the server gives (phone, email, address), opened from
 * the settings screen. Tapping the phone number opens the dialler and tapping the email address
 * opens a mail app to write to it.
 */
public class ContactUsActivity extends AbstractFragmentActivity {

	private Activity activity;
	private TextView txtPhone;
	private TextView txtEmail;
	private TextView txtAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_us);
		activity = this;
		initUI();
		setStatusBar();
		callContactUsApi();
	}

	@Override
	public void initUI() {
		super.initUI();
		txtHeader.setText(getResources().getString(R.string.widgets_contact_us));
		txtPhone = (TextView) findViewById(R.id.txt_contact_phone);
		txtEmail = (TextView) findViewById(R.id.txt_contact_email);
		txtAddress = (TextView) findViewById(R.id.txt_contact_address);
		txtPhone.setOnClickListener(new PhoneClickListener());
		txtEmail.setOnClickListener(new EmailClickListener());
		// Nothing to dial or write to until the server's details arrive.
		txtPhone.setEnabled(false);
		txtEmail.setEnabled(false);
	}

	private void callContactUsApi() {
		ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getContactApiTask(activity, new ContactUsApiCallResult());
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.setProgressBarMessage(getResources().getString(R.string.please_wait));
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	private class ContactUsApiCallResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String json) {
			// The server sent an HTML error page instead of JSON.
			if (json.contains("<!DOCTYPE html><html><head>")) {
				displayToastMessage(getResources().getString(R.string.something_went_wrong));
				return;
			}
			// An error answer has already been shown by the parser and gives null.
			ContactUsModel contactUsModel = responseParser.getContactUsModel(json);
			if (contactUsModel != null) {
				setData(contactUsModel);
			}
		}
	}

	private void setData(ContactUsModel contactUsModel) {
		setDetail(txtPhone, contactUsModel.getPhoneNo());
		setDetail(txtEmail, contactUsModel.getEmail());
		setDetail(txtAddress, contactUsModel.getAddress());
	}

	private void setDetail(TextView textView, String value) {
		// An empty value shows "-" and disables the view, so the click listeners only ever see
		// real details. Shown values are trimmed.
		textView.setText(TextUtils.isEmpty(value) ? "-" : value.trim());
		textView.setEnabled(!TextUtils.isEmpty(value));
	}

	/**
	 * Opens the given intent when some app can take it; a device without one ignores the tap.
	 */
	private void openIfHandled(Intent intent) {
		// resolveActivity is null when no app can take the intent; starting it anyway would throw
		// ActivityNotFoundException.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	private class PhoneClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// This is the trimmed text setDetail put there, never "-", because the view is
			// disabled then.
			String phone = txtPhone.getText().toString();
			// The dialler only shows the number; the user decides to call.
			openIfHandled(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))));
		}
	}

	private class EmailClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String email = txtEmail.getText().toString();
			// ACTION_SENDTO with a mailto: URI limits the choice to mail apps.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			openIfHandled(intent);
		}
	}
}
