/*
 * Lists emergency contacts in a dialog and places a phone call to whichever one the user taps. The
 * constructor makes the dialog non-cancelable by back press or outside touch, keeps the contact
 * list and the callback, and builds the font. onCreate inflates the layout, and iniUI styles the
 * text, binds an EmergencyCallListAdapter over the same contactList and wires the listeners. A
 * tapped row is read back from contactList by position, so the list must stay unchanged while the
 * dialog is shown. The dialog dismisses itself through the close icon or just before a call
 * starts.
 */
package com.norvelia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.adapter.EmergencyCallListAdapter;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.delegate.CommunicationInterfaceBoth;
import com.norvelia.model.ContactModel;
import com.norvelia.ui.ActivityHelper;
import com.norvelia.ui.ActivityHelperImpl;

import java.util.ArrayList;

public class EmergencyCallDialog extends Dialog {

    private Activity activity;
    private ArrayList<ContactModel> contactList;
    private RelativeLayout rltLayoutRoot;
    private TextView txtHeader;
    private TextView txtSubHeader;
    private ListView lvContactNumbers;
    private ImageView imgClose;
    private Typeface typeFaceMyriad;
    private ActivityHelper ah;
    private EmergencyCallListAdapter contactNumberListAdapter;
    /**
     * Receives the action passed by sendMessage.
     */
    CommunicationInterfaceBoth communicationInterface;
    private String actionType;

    public EmergencyCallDialog(Activity activity, CommunicationInterfaceBoth communicationInterface, ArrayList<ContactModel> contactList) {
        super(activity);
        this.activity = activity;
        // With both cancel paths off, back press and outside taps do nothing; only the close icon
        // or a started call dismisses the dialog.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.contactList = contactList;
        ah = new ActivityHelperImpl(activity);
        typeFaceMyriad = ah.createTypeFace("VarelaRound-Regular.ttf");
        this.communicationInterface=communicationInterface;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_emergency_call);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        iniUI();
        super.onCreate(savedInstanceState);
    }

    private void iniUI() {

        rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);
        lvContactNumbers = (ListView) findViewById(R.id.lv_contact_numbers);
        imgClose = (ImageView) findViewById(R.id.img_close);
        txtHeader = (TextView) findViewById(R.id.txt_header);
        txtSubHeader = (TextView) findViewById(R.id.txt_sub_header);
        txtHeader.setTypeface(typeFaceMyriad);
        setAllTypeface(rltLayoutRoot);
        // Applied after setAllTypeface, because that walk would replace the typeface and drop the
        // bold style. Passing the current typeface keeps the family and only adds bold.
        txtSubHeader.setTypeface(txtSubHeader.getTypeface(), Typeface.BOLD);
        setAdapter();

        setListeners();
    }

    private void setListeners() {
        lvContactNumbers.setOnItemClickListener(new ListItemClickedListener());
        imgClose.setOnClickListener(new DialogCloseListener());
    }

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

    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String message) {

        }
    }

    /**
     * Forwards an empty message together with actionType to the CommunicationInterfaceBoth given
     * to the constructor.
     */
    public void sendMessage()
    {
        communicationInterface.setCommunication("",actionType);
    }

    private void setAdapter() {
        // The adapter and the item click listener share contactList, so a row position indexes the
        // same ContactModel in both.
        contactNumberListAdapter = new EmergencyCallListAdapter(activity, contactList);
        lvContactNumbers.setAdapter(contactNumberListAdapter);
    }

    private class ListItemClickedListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position comes straight from the ListView, so it stays within contactList only while
            // the adapter's data matches the list.
            ContactModel mcontactModel = contactList.get(position);
            callContact(mcontactModel.getContactNumber());
        }
    }

    private class DialogCloseListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    }


    private void callContact(String number) {
        // A null or empty number does nothing, and the dialog stays open.
        if (!TextUtils.isEmpty(number)) {
            // Dismissed before the call screen starts, so the dialog does not remain over the
            // activity.
            dismiss();
            // ACTION_CALL dials immediately without the dialer's confirmation and needs the
            // CALL_PHONE permission; without it startActivity throws SecurityException.
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            activity.startActivity(callIntent);
        }

    }

}
