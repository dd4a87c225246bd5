/*
 * Lists emergency contacts as rows of name and number, each with a phone button that starts a call
 * to that number. The constructor copies the contacts. getView inflates a row and caches its views
 * in a ViewHolder only when no recycled view is supplied. On every bind it sets both texts and
 * attaches a new PhoneClickListener carrying that row's number.
 */
package com.norvelia.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.model.ContactModel;

import java.util.ArrayList;

public class EmergencyCallListAdapter extends BaseAdapter {

    private ArrayList<ContactModel> contactList = new ArrayList<>();
    private LayoutInflater mLayoutInflater;
    private Activity activity;
    private boolean[] itemChecked;
    private boolean hideSMS;

    public EmergencyCallListAdapter(Activity activity, ArrayList<ContactModel> contactList) {

        this.activity = activity;
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Copies the entries, so later edits to the caller's list do not reach the adapter.
        this.contactList.addAll(contactList);
        itemChecked = new boolean[contactList.size()];
    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public ContactModel getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_emergency_call, null);
            holder = new ViewHolder();
            holder.txtEmergencyName = (TextView) convertView.findViewById(R.id.txt_emergency_name);
            holder.ibtnPhone = (ImageButton) convertView.findViewById(R.id.ibtn_phone);
            holder.txtEmergencyNnumber = (TextView) convertView.findViewById(R.id.txt_emergency_number);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.txtEmergencyName.setText(contactList.get(position).getContactName());
        holder.txtEmergencyNnumber.setText(contactList.get(position).getContactNumber());
        // A new listener is bound on each call, so a recycled button always dials the number of
        // the row it now shows.
        holder.ibtnPhone.setOnClickListener(new PhoneClickListener(contactList.get(position).getContactNumber()));

        return convertView;
    }

    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String newString) {
        }
    }

    /**
     * Shows a CommonInfoDialog with an OK label, the given message and id, and a delegate whose
     * callback does nothing. Cancelability is set after show().
     */
    private void showDialog(String message, String dialogId, boolean cancelable) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, dialogId, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    private static class ViewHolder {
        private TextView txtEmergencyName;
        private ImageButton ibtnPhone;
        private TextView txtEmergencyNnumber;
    }

    /**
     * Captures one contact number when the row is bound; a null number is kept as null.
     */
    private class PhoneClickListener implements View.OnClickListener{
        String contactNumber = "";

        public PhoneClickListener(String contactNumber) {
            this.contactNumber = contactNumber;
        }

        @Override
        public void onClick(View v) {
            // Null or empty numbers are ignored. ACTION_CALL places the call without a dialer
            // confirmation, so the app needs the CALL_PHONE permission granted. Without it
            // startActivity throws a SecurityException.
            if (!TextUtils.isEmpty(contactNumber)){
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactNumber));
                activity.startActivity(intent);
            }
        }
    }


}
