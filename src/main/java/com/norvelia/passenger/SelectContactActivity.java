package com.norvelia.passenger;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.delegate.ContactConfirmationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.ConfirmEmergencyContactDialog;
import com.norvelia.model.ContactModel;
import com.norvelia.model.EmergencyModel;
import com.norvelia.model.MessageModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the phone's contacts that have a number. The picked one is checked and completed in
 * ConfirmEmergencyContactDialog (name, country code, number) and added on the server as an
 * emergency contact; the passenger's updated emergency contacts, as the server's EmergencyModel
 * JSON, go back to the caller in the "Emergency" extra of the result.
 *
 * Extras in: "EMERGENCY_CONTACT_COUNT", how many contacts may still be added, and
 * "emergencyJson", the caller's current emergency contacts (a server answer, or a bare list).
 */
public class SelectContactActivity extends AbstractFragmentActivity {

	private Activity activity;
	private ListView lvContacts;
	private TextView txtNoContacts;
	private ArrayList<ContactModel> phoneContacts = new ArrayList<>();
	private ArrayList<ContactModel> emergencyContacts = new ArrayList<>();
	private int contactsLeftToAdd;
	private ConfirmEmergencyContactDialog confirmDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_contact);
		activity = this;
		getIntentData();
		initUI();
		setStatusBar();
		// Checked after the layout is set, so the toast shows and the screen finishes before any
		// contact is read. Zero and negative counts both leave.
		if (contactsLeftToAdd <= 0) {
			displayLongToastMessage(getResources().getString(R.string.remove_emergency_contact));
			finish();
			return;
		}
		loadPhoneContacts();
	}

	@Override
	public void initUI() {
		super.initUI();
		txtHeader.setText(getResources().getString(R.string.widgets_select_contact));
		lvContacts = (ListView) findViewById(R.id.lv_phone_contacts);
		txtNoContacts = (TextView) findViewById(R.id.txt_no_contacts);
		lvContacts.setOnItemClickListener(new ContactClickListener());
	}

	private void getIntentData() {
		Intent intent = getIntent();
		// Without the extra, the whole list of two may be filled.
		contactsLeftToAdd = intent.getIntExtra("EMERGENCY_CONTACT_COUNT", 2);
		String emergencyJson = intent.getStringExtra("emergencyJson");
		if (!TextUtils.isEmpty(emergencyJson)) {
			// Leading whitespace is ignored: "[" marks a bare list, and anything else is read as a
			// server answer.
			try {
				// The caller sends a server answer, or its bare contact list when it has none.
				if (emergencyJson.trim().startsWith("[")) {
					ArrayList<ContactModel> list = new Gson().fromJson(emergencyJson,
							new TypeToken<ArrayList<ContactModel>>() {
							}.getType());
					// Gson gives null for a "null" body; the empty list is kept then.
					if (list != null) {
						emergencyContacts = list;
					}
				} else {
					EmergencyModel emergencyModel = new Gson().fromJson(emergencyJson, EmergencyModel.class);
					if (emergencyModel != null && emergencyModel.getmContactModel() != null) {
						emergencyContacts = emergencyModel.getmContactModel();
					}
				}
			} catch (JsonParseException e) {
				// Unreadable contacts leave the list empty, so duplicates are left for the server
				// to reject.
				Logger.error("Unreadable emergency contacts: " + e.getMessage());
			}
		}
	}

	/**
	 * Reads every phone number of the contacts, sorted by name. Without the contacts permission
	 * the list stays empty.
	 */
	private void loadPhoneContacts() {
		phoneContacts.clear();
		String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER};
		Cursor cursor = null;
		try {
			// A contact with several numbers gives one row per number; names sort ignoring case.
			cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection, null, null,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");
			if (cursor != null) {
				int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				while (cursor.moveToNext()) {
					String number = cursor.getString(numberColumn);
					// Rows without a number are skipped; a row without a name shows its number as
					// the name.
					if (TextUtils.isEmpty(number)) {
						continue;
					}
					String name = cursor.getString(nameColumn);
					ContactModel contact = new ContactModel();
					contact.setContactName(TextUtils.isEmpty(name) ? number : name);
					contact.setContactNumber(number);
					phoneContacts.add(contact);
				}
			}
		} catch (SecurityException e) {
			// Thrown without the contacts permission; the list stays empty and the "no contacts"
			// text shows.
			Logger.error("Contacts cannot be read: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		lvContacts.setAdapter(new PhoneContactAdapter());
		txtNoContacts.setVisibility(phoneContacts.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Keeps the digits and a leading "+", so "+91 98765-43210" becomes "+919876543210".
	 */
	private static String cleanNumber(String number) {
		StringBuilder cleaned = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			// A "+" is kept only before any other kept character, so "0+12" gives "012"; a number
			// without digits gives "".
			if (Character.isDigit(c) || (c == '+' && cleaned.length() == 0)) {
				cleaned.append(c);
			}
		}
		return cleaned.toString();
	}

	/**
	 * Whether the number is already an emergency contact; numbers are compared on their last ten
	 * digits so that country codes and leading zeros do not matter.
	 */
	private boolean isEmergencyContact(String number) {
		String digits = lastDigits(number);
		for (ContactModel contact : emergencyContacts) {
			// An empty digit string never matches, so a number without digits is never a
			// duplicate.
			if (contact.getContactNumber() != null && !digits.isEmpty()
					&& digits.equals(lastDigits(contact.getContactNumber()))) {
				return true;
			}
		}
		return false;
	}

	private static String lastDigits(String number) {
		String digits = cleanNumber(number).replace("+", "");
		// "+91 98765 43210" gives 12 digits and keeps "9876543210"; "09876543210" has 11 and keeps
		// the same, so the two match.
		return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
	}

	private class ContactClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter reads the same list, so the row position indexes it directly.
			ContactModel contact = phoneContacts.get(position);
			confirmDialog = new ConfirmEmergencyContactDialog(activity, contact.getContactName(),
					cleanNumber(contact.getContactNumber()), new ContactConfirmedDelegate());
			confirmDialog.show();
		}
	}

	/**
	 * Told by the dialog: two empty strings when it was cancelled (it closes itself then), else
	 * the checked name and the number with its country code.
	 */
	private class ContactConfirmedDelegate implements ContactConfirmationInterface {
		@Override
		public void setContactDetails(String contactName, String contactNo) {
			if (TextUtils.isEmpty(contactName) && TextUtils.isEmpty(contactNo)) {
				return;
			}
			// A duplicate leaves the dialog open for another number.
			if (isEmergencyContact(contactNo)) {
				displayToastMessage(getResources().getString(R.string.widgets_contact_already_added));
				return;
			}
			// The dialog closes only once the contact is about to be sent.
			if (confirmDialog != null && confirmDialog.isShowing()) {
				confirmDialog.dismiss();
			}
			addEmergencyContact(contactName, contactNo);
		}
	}

	/**
	 * Posts the new contact; its fields carry ContactModel's JSON names.
	 */
	private void addEmergencyContact(String name, String number) {
		HashMap<String, Object> contact = new HashMap<>();
		contact.put("name", name);
		contact.put("phoneNo", number);
		List<HashMap<String, Object>> contactList = new ArrayList<>();
		contactList.add(contact);
		ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.addEmergencyContactApiTask(activity,
				contactList, new AddEmergencyContactApiCallResult());
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	private class AddEmergencyContactApiCallResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String apiCallResult) {
			// An HTML error page is caught here, before Gson tries to read it.
			if (apiCallResult.contains("<!DOCTYPE html><html><head>")) {
				displayToastMessage(getResources().getString(R.string.something_went_wrong));
				return;
			}
			MessageModel messageModel = null;
			try {
				messageModel = new Gson().fromJson(apiCallResult, MessageModel.class);
			} catch (JsonParseException e) {
				Logger.error("Unreadable answer: " + e.getMessage());
			}
			// Both error types are shown in a dialog and the picker stays open; the type strings
			// are matched as the server sends them, ignoring case.
			if (messageModel != null && messageModel.getType() != null
					&& (messageModel.getType().equalsIgnoreCase("error")
					|| messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS"))) {
				showDialog(joinMessages(messageModel.getMessages()));
			} else {
				// A success message, if any, is shown before the list is handed back or fetched.
				if (messageModel != null && messageModel.getMessages() != null
						&& messageModel.getMessages().length > 0) {
					displayToastMessage(messageModel.getMessages()[0]);
				}
				if (holdsContactList(apiCallResult)) {
					returnEmergencyContacts(apiCallResult);
				} else {
					// The answer was only a message: the updated list is asked for, so the caller
					// gets it in the same form as the server's list answer.
					ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getEmergencyCallAsyncTask(activity,
							new EmergencyListApiCallResult());
					apiCallAsyncTask.execute(apiCallAsyncTask);
				}
			}
		}
	}

	private class EmergencyListApiCallResult implements ApiCallAsyncTaskDelegate {
		@Override
		public void apiCallResult(String apiCallResult) {
			if (holdsContactList(apiCallResult)) {
				returnEmergencyContacts(apiCallResult);
			} else {
				// The contact was added; the caller keeps its list, as after any failed refresh.
				finish();
			}
		}
	}

	private static boolean holdsContactList(String json) {
		try {
			// An answer holding only a message parses but has no list; an empty string gives null.
			// Both return false.
			EmergencyModel emergencyModel = new Gson().fromJson(json, EmergencyModel.class);
			return emergencyModel != null && emergencyModel.getmContactModel() != null;
		} catch (JsonParseException e) {
			return false;
		}
	}

	/**
	 * Hands the passenger's emergency contacts (EmergencyModel JSON) back in the "Emergency"
	 * extra, which the caller shows.
	 */
	private void returnEmergencyContacts(String emergencyJson) {
		Intent intent = new Intent();
		intent.putExtra("Emergency", emergencyJson);
		// Only a list answer gives RESULT_OK; a plain finish gives the caller RESULT_CANCELED.
		setResult(RESULT_OK, intent);
		finish();
	}

	private static String joinMessages(String[] messages) {
		if (messages == null) {
			return "";
		}
		// Joined with a bare comma, e.g. "a,b".
		return TextUtils.join(",", messages);
	}

	private void showDialog(String message) {
		CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity,
				getResources().getString(R.string.ok), message, "", new DialogDelegate());
		commonInfoDialog.show();
		// Not cancelable: only OK closes it, DialogDelegate does nothing, and the picker stays
		// open.
		commonInfoDialog.setCancelable(false);
	}

	public class DialogDelegate implements CommunicationInterface {
		@Override
		public void setCommunication(String message) {
		}
	}

	private class PhoneContactAdapter extends BaseAdapter {

		private final LayoutInflater inflater = LayoutInflater.from(activity);

		@Override
		public int getCount() {
			return phoneContacts.size();
		}

		@Override
		public ContactModel getItem(int position) {
			return phoneContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, matching phoneContacts' order.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused as the list scrolls, so each row gets its texts set again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_phone_contact, parent, false);
			}
			ContactModel contact = phoneContacts.get(position);
			((TextView) convertView.findViewById(R.id.txt_phone_contact_name)).setText(contact.getContactName());
			((TextView) convertView.findViewById(R.id.txt_phone_contact_number)).setText(contact.getContactNumber());
			return convertView;
		}
	}
}
