/*
 * Shows emergency contacts as rows of name and number, read straight from the list passed to the
 * constructor. The adapter keeps that list by reference and never changes or refreshes it. When
 * the caller changes the list, it must call notifyDataSetChanged before the rows show the change.
 */
package com.norvelia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.model.ContactModel;

import java.util.ArrayList;

/**
 * Rows of the passenger's emergency contacts: name and number. The list is the caller's own, so
 * the adapter always shows what the caller last received from the server.
 */
public class EmergencyListAdapter extends BaseAdapter {

	private ArrayList<ContactModel> contactList;
	private LayoutInflater inflater;

	/**
	 * The list must not be null, because getCount reads its size as soon as the list lays out.
	 */
	public EmergencyListAdapter(Activity activity, ArrayList<ContactModel> contactList) {
		this.contactList = contactList;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return contactList.size();
	}

	@Override
	public ContactModel getItem(int position) {
		return contactList.get(position);
	}

	/**
	 * The id is just the position, so an id does not stay with its contact when the list is
	 * reordered.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row keeps its holder in the tag, so a recycled row skips the view lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_emergency_contact, parent, false);
			holder = new ViewHolder();
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_emergency_contact_name);
			holder.txtNumber = (TextView) convertView.findViewById(R.id.txt_emergency_contact_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContactModel contact = contactList.get(position);
		holder.txtName.setText(contact.getContactName());
		holder.txtNumber.setText(contact.getContactNumber());
		return convertView;
	}

	private static class ViewHolder {
		TextView txtName;
		TextView txtNumber;
	}
}
