/*
 * Shows the passenger's emergency contacts in a swipe list, loaded from the server when the view
 * is created. Swiping a row reveals a delete item whose click calls the delete API; the add button
 * or the whole layout checks the contacts permission, the network and the contact limit, then
 * opens the contact picker. The header's right button opens a call dialog, and a contact picked
 * there triggers the SMS location API. The initial fetch, a successful delete and a returned
 * picker result each store their raw JSON in emergencyJson and pass the parsed model to setData,
 * which rebuilds contactList and the adapter.
 */
package com.norvelia.fragment.passenger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.norvelia.R;
import com.norvelia.FavoriteSwipeListView.SwipeMenu;
import com.norvelia.FavoriteSwipeListView.SwipeMenuCreator;
import com.norvelia.FavoriteSwipeListView.SwipeMenuItem;
import com.norvelia.FavoriteSwipeListView.SwipeMenuListView;
import com.norvelia.adapter.EmergencyListAdapter;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.delegate.CommunicationInterfaceBoth;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.EmergencyCallDialog;
import com.norvelia.model.ContactModel;
import com.norvelia.model.EmergencyModel;
import com.norvelia.model.MessageModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.passenger.SelectContactActivity;
import com.norvelia.permissions.PermissionUtil;
import com.norvelia.ui.AbstractFragment;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.Logger;
import com.norvelia.utils.NetworkUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

public class EmergencyFragment extends AbstractFragment {

    private ImageButton ibtnAddContact;
    private SwipeMenuListView lvEmergencyContact;
    /**
     * Trimmed track-me value from the last model that had a non-empty one; stays empty until then.
     */
    private String trackMe = "";
    /**
     * Replaced by reference in setData rather than merged; its size drives the add limit and its
     * order must match the list rows for swipe deletion.
     */
    private ArrayList<ContactModel> contactList = new ArrayList<>();
    private EmergencyListAdapter emergencyListAdapter;
    private RelativeLayout rltLayoutEmergency;
    private AppPreferenceManager appPreferenceManager;
    private PassengerMenuActivity activity;
    /**
     * Row index of the last delete request, set in deleteEmergencyContact; the delete result
     * rebuilds the list from the response instead of using it.
     */
    private int position;
    /**
     * Used both to look up the permission name from PermissionUtil and as the request code for
     * asking it.
     */
    public static final int PERMISSION_REQUEST_READ_CONTACTS=123;
    private PermissionUtil permissionUtil;
    private View view;
    /**
     * Raw JSON of the last server or picker response, forwarded to SelectContactActivity so the
     * picker sees the current contacts.
     */
    private String emergencyJson;

    @Override

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,

            @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.fragment_emergency, null);
        // The cast requires the host to be PassengerMenuActivity; any other host throws
        // ClassCastException here.
        activity = (PassengerMenuActivity) getActivity();
        permissionUtil=new PermissionUtil();
        // Order matters: setListener needs the views found in initView, and the fetch goes last so
        // the list view exists when its result arrives.
        initView(view);
        setListener();
        getEmergencyDetails();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    public void initView(View view){
        // Base setup from AbstractFragment runs first; txtHeader here and ibtnRight in setListener
        // are inherited fields.
        super.initUI(view);
        txtHeader.setText(getResources().getString(R.string.menu_emergency));
        appPreferenceManager = new AppPreferenceManager(activity);
        ibtnAddContact = (ImageButton)view.findViewById(R.id.ibtn_add_contact);
        lvEmergencyContact = (SwipeMenuListView)view.findViewById(R.id.lv_emergency_contact);
        rltLayoutEmergency = (RelativeLayout)view.findViewById(R.id.rlt_layout_emergency);

        lvEmergencyContact.setSwipeDirection(1);
        // create context menu
        SwipeMenuCreator creator =new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xC6, 0x05, 0x15)));
                // Width in pixels depends on screen density; for example, at density 2.0, 100 dp
                // becomes 200 px.
                deleteItem.setWidth(dp2px(100));
                deleteItem.setIcon(R.drawable.icon_trash);
                menu.addMenuItem(deleteItem);
            }
        };

        lvEmergencyContact.setMenuCreator(creator);
        lvEmergencyContact.setOnMenuItemClickListener(new MenuItemClickListener());
        lvEmergencyContact.setOverScrollMode(View.OVER_SCROLL_NEVER);

    }


    @Override
    public void onResume() {
        super.onResume();
        hideKeyboardIfAny();
    }

    private void setListener() {
        // Both the add button and the whole layout start the same permission-then-picker flow.
        ibtnAddContact.setOnClickListener(new AddContactClickListener());
        rltLayoutEmergency.setOnClickListener(new AddContactClickListener());
        // The header's right button opens the emergency call list of the contacts.
        ibtnRight.setImageResource(R.drawable.img_emergency_icon);
        ibtnRight.setOnClickListener(new EmergencyCallClickListener());
    }

    private class EmergencyCallClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The dialog gets the current contactList reference, so it lists whatever setData last
            // loaded.
            new EmergencyCallDialog(activity, new EmergencyCallDelegate(), contactList).show();
        }
    }

    /**
     * A message asked for from the call list sends the passenger's location to the contact by SMS.
     */
    private class EmergencyCallDelegate implements CommunicationInterfaceBoth {
        @Override
        public void setCommunication(String contactId, String actionType) {
            // The action type is ignored; only the contact id is sent to the SMS API.
            shareLocation(contactId);
        }
    }

    private class AddContactClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Runtime permission checks apply from API 23; on older versions the permission is
            // granted at install, so the picker flow runs directly.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(activity,
                        permissionUtil.getPermissionName(PERMISSION_REQUEST_READ_CONTACTS))
                        != PackageManager.PERMISSION_GRANTED) {
                    // On this path the click only requests the permission and does not reach
                    // setContactPermission.
                    permissionUtil.checkSelfPermission(activity,permissionUtil.getPermissionName(PERMISSION_REQUEST_READ_CONTACTS),PERMISSION_REQUEST_READ_CONTACTS);
                } else {
                    setContactPermission();
                }
            }else{
                setContactPermission();
            }
        }
    }


    /**
     * Returns how many more emergency contacts can be added (at most two in total).
     */
    private int getCurrentEmergencyContact() {
        int availableContacts = 0;
         if(contactList==null || contactList.size()==0){
             availableContacts = AppConstants.EMERGENCY_CONTACT_MAX_COUNT;
         }else{
            availableContacts = AppConstants.EMERGENCY_CONTACT_MAX_COUNT - contactList.size();
        }
        return availableContacts;
    }


    private int dp2px(int dp) {
        // Uses the display density to convert dp to pixels; the cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }


    /**
     * This method is used to call the emergency call api to get all details of the
     * emergency contacts and display them.
     */
    private void getEmergencyDetails() {
        // The task is built with its result delegate, and execute receives the task itself as its
        // parameter.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest
                .getEmergencyCallAsyncTask(getActivity(), new
                    EmergencyApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * This Class is used as Api Call Result delegate to set the result given by the server for
     * emergency api call
     */
    private class EmergencyApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String apiCallResult) {
            // An HTML page instead of JSON means the server answered with an error page, so only a
            // generic toast is shown.
            if(apiCallResult.contains("<!DOCTYPE html><html><head>")){
                displayToastMessage(getActivity().getResources().getString(R.string.something_went_wrong));
            }else{
                Gson gson = new Gson();
                // The same text is parsed first as a MessageModel to detect an error envelope,
                // whose type is matched without regard to case.
                MessageModel messageModel = gson.fromJson(apiCallResult, MessageModel.class);
                if(messageModel!=null && messageModel.getType()!=null && (messageModel.getType().equalsIgnoreCase("error") || messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS"))){
                    // Messages are joined with commas and the trailing comma is cut, so ["A","B"]
                    // becomes "A,B," and then "A,B"; a null or empty array leaves an empty dialog
                    // text.
                    String messageToShow="";
                    if(messageModel.getMessages()!=null) {
                        for (String messageToBeShown : messageModel.getMessages()) {
                            messageToShow = messageToShow + messageToBeShown + ",";
                        }
                    }
                    if(messageToShow.lastIndexOf(',')!=-1){
                        messageToShow = messageToShow.substring(0,messageToShow.lastIndexOf(','));
                    }
                    // The error dialog cannot be cancelled, so it has to be dismissed with its OK
                    // button.
                    showDialog(messageToShow,"",false);
                    }else{
                        // The raw JSON is kept so the next picker launch receives the server's own
                        // version of the list.
                        emergencyJson = apiCallResult;
                        EmergencyModel emergencyModel = gson.fromJson(emergencyJson,EmergencyModel.class);
                        setData(emergencyModel);
                    }
            }
        }
    }

    /**
     * This method is used to set data to the UI based on the result of api call
     * @param emergencyModel
     */
    private void setData(EmergencyModel emergencyModel) {
        // A null model leaves trackMe, contactList and the adapter unchanged.
        if(emergencyModel!=null) {
            if(!TextUtils.isEmpty(emergencyModel.getTrackMe())){
                trackMe = emergencyModel.getTrackMe().trim();
            }
            if(emergencyModel.getmContactModel()!=null) {
                /**
                 * method is used to set contact list models in contactArray.
                 */
                contactList = emergencyModel.getmContactModel();
                /**
                 * used to set list in adapter
                 */
                setContactAdapter();
            }
        }
    }

    /**
     * status is passed through to the dialog, and role decides whether it can be cancelled;
     * cancelability is set after show.
     */
    private void showDialog(String messageText, final String status, final boolean role) {
        CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity,
                activity.getResources().getString(R.string.ok), messageText, status,new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(role);
    }

    /**
     * Dismissing the dialog triggers no further action.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String someValue) {
        }
    }


    private void setContactAdapter() {
        // A fresh adapter is built on each call; an empty or null list hides the ListView, while
        // the add layout stays visible.
        if(contactList!=null && contactList.size()>0) {
            lvEmergencyContact.setVisibility(View.VISIBLE);
            emergencyListAdapter = new EmergencyListAdapter(activity, contactList);
            lvEmergencyContact.setAdapter(emergencyListAdapter);
        }else{
            lvEmergencyContact.setVisibility(View.GONE);
        }
    }

    class MenuItemClickListener implements SwipeMenuListView.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            switch (index) {
                case 0:
                    // position indexes contactList directly, which relies on the adapter showing
                    // that same list in the same order.
                    ContactModel selectedContact = contactList.get(position);
                    if(selectedContact!=null) {
                        String contactId = selectedContact.getEmergencyNumberPersonalId();
                        deleteEmergencyContact(contactId,position);
                    }
                    break;

            }
            return false;
        }
    }


    /**
     * This method is used to call the emergency contact api and delete the contact.
     * @param contactId
     * @param lvIndex
     */
    private void deleteEmergencyContact(String contactId, int lvIndex) {
        // The index is stored before the request; the success path reloads the whole list from the
        // response.
        position = lvIndex;
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.deleteEmergencyContactApiTask(getActivity(), contactId, new EmergencyContactDeleteApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * This Class is used as Api Call Result delegate to set the result given by the server for
     * delete emergency contact api call
     */
    private class EmergencyContactDeleteApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String apiCallResult) {
            /**
             *  method is called to check response after deleting contact.
             */
            Logger.info("deleteapiresult"+apiCallResult);
            // Same error-page and error-envelope handling as the initial fetch.
            if(apiCallResult.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(getActivity().getResources().getString(R.string.something_went_wrong));
            }else{
                Gson gson = new Gson();
                MessageModel messageModel = gson.fromJson(apiCallResult, MessageModel.class);
                if(messageModel!=null && messageModel.getType()!=null && (messageModel.getType().equalsIgnoreCase("error") || messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS"))){
                    String messageToShow="";
                    if(messageModel.getMessages()!=null) {
                        for (String messageToBeShown : messageModel.getMessages()) {
                            messageToShow = messageToShow + messageToBeShown + ",";
                        }
                    }
                    if(messageToShow.lastIndexOf(',')!=-1){
                        messageToShow = messageToShow.substring(0,messageToShow.lastIndexOf(','));
                    }
                    showDialog(messageToShow,"",false);
                }else {
                    // On success the response is treated as the updated emergency model, so the
                    // list is rebuilt from the remaining contacts it returns.
                    displayToastMessage(activity.getResources().getString(R.string.contact_delete_success));
                    EmergencyModel emergencyModel = gson.fromJson(apiCallResult, EmergencyModel.class);
                    emergencyJson = apiCallResult;
                    setData(emergencyModel);
                }
            }
        }
    }

    /**
     * This method is used to call the send sms api.
     */
    private void shareLocation(String contactId) {
        // Sends the chosen contact id to the SMS API; the reply is handled in
        // ShareLocationApiCallResult.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.sendSMSApiTask(getActivity(),
                contactId, new ShareLocationApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * This callback is used to set result of SHARE LOCATION given by the server.
     */
    private class ShareLocationApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String apiCallResult) {
            // Returns early so the HTML page is never passed to Gson.
            if(apiCallResult.contains("<!DOCTYPE html><html><head>")){
                displayToastMessage(getActivity().getResources().getString(R.string.something_went_wrong));
                return;
            }
            Gson gson = new Gson();
            MessageModel messageModel = gson.fromJson(apiCallResult, MessageModel.class);
            if(messageModel!=null && messageModel.getType()!=null && (messageModel.getType().equalsIgnoreCase("error") || messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS"))){
                String messageToShow="";
                if(messageModel.getMessages()!=null) {
                    for (String messageToBeShown : messageModel.getMessages()) {
                        messageToShow = messageToShow + messageToBeShown + ",";
                    }
                }
                if(messageToShow.lastIndexOf(',')!=-1){
                    messageToShow = messageToShow.substring(0,messageToShow.lastIndexOf(','));
                }
                showDialog(messageToShow,"",false);
            }else if(messageModel!=null && messageModel.getMessages()!=null && messageModel.getMessages().length>0){
                // On a non-error type, the first message is shown when the server sends one.
                showDialog(messageModel.getMessages()[0],"",false);
            }
        }
    }

    /**
     * hide keyboard on screen open.
     */
    private void hideKeyboardIfAny() {
        // Runs on every resume, and only while the fragment is attached to an activity.
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    public void setContactPermission() {
        // Checks run in order: network first, then the contact limit, and only then the picker
        // launch.
        if (!NetworkUtils.getInstance().isNetworkAvailable(activity)){
            displayToastMessage(activity.getResources().getString(R.string.internet_connection_slow));
        }else if(contactList!=null && contactList.size()>=AppConstants.EMERGENCY_CONTACT_MAX_COUNT) {
            if (activity != null) {
                displayLongToastMessage(getActivity().getResources().getString(R.string.remove_emergency_contact));
            }
        }else {
            // With no stored JSON yet (the fetch is pending or failed), the current contactList is
            // serialized instead, which produces a plain JSON array rather than the server's model
            // shape.
            if(TextUtils.isEmpty(emergencyJson)) {
                Gson gson = new Gson();
                emergencyJson = gson.toJson(contactList);
            }
            Intent intent = new Intent(getActivity(), SelectContactActivity.class);
            // The picker receives how many contacts can still be added plus the current contacts
            // as JSON.
            intent.putExtra("EMERGENCY_CONTACT_COUNT", getCurrentEmergencyContact());
            intent.putExtra("emergencyJson", emergencyJson);
            // The host activity starts the picker, so the result reaches the activity's
            // onActivityResult, and this fragment's method runs only if the activity passes it on.
            activity.startActivityForResult(intent, AppConstants.CONTACT_SUCCESS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; any result with this request code and non-null data is
        // processed.
        if(requestCode == AppConstants.CONTACT_SUCCESS && data != null){

            String emergencyModelJson = data.getStringExtra("Emergency");
            Logger.info("emergencyModelJson"+emergencyModelJson);
                // A missing or empty "Emergency" extra leaves the current list untouched.
                if (!TextUtils.isEmpty(emergencyModelJson)){
                    Gson gson = new Gson();
                    EmergencyModel emergencyModel = gson.fromJson(emergencyModelJson,EmergencyModel.class);
                    emergencyJson = emergencyModelJson;
                    setData(emergencyModel);
                }
        }
    }

}
