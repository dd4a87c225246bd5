/*
 * Fills a list with a driver's scheduled ride-later trips, one row per TourDetailModel, and lets
 * the driver accept, reject or cancel them. getView binds each row according to its status string
 * and attaches click listeners. Each listener records the row position and action in shared
 * adapter fields, then opens a yes/no dialog. The dialog's delegate starts an accept or cancel API
 * task for that position. The task's callback removes the row or marks it accepted, refreshes the
 * list and, after removals, reports the remaining count to DriverMenuActivity. The constructor
 * casts the activity to both DriverMenuActivity and SlidingFragmentActivity, so the activity
 * passed in must be both.
 */
package com.norvelia.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonMessageDialog;
import com.norvelia.dialogs.RentalPackageInfoDialog;
import com.norvelia.driver.DriverMenuActivity;
import com.norvelia.model.CarWiseRentalFareModel;
import com.norvelia.model.MessageModel;
import com.norvelia.model.TourDetailModel;
import com.norvelia.model.UserModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.networking.ResponseParser;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.DateUtils;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class AdvanceJobListAdapter extends BaseAdapter implements
        AppConstants {
    private LayoutInflater inflater;
    private Activity activity;
    private Typeface typeFaceMyriad, typeFaceGeosansLight;
    /**
     * The caller's list is kept by reference, not copied, so rows removed or re-statused in the
     * API callbacks change the caller's list too.
     */
    private List<TourDetailModel> jobHistoryList;
    /**
     * Reassigned on every getView call, so it only refers to the row being bound at that moment.
     */
    private ViewHolder holder;
    private ResponseParser responseParser;
    /**
     * Set by CancelTripOnClickListener just before the dialog opens and read by
     * DialogCommunicationDelegate when the dialog answers.
     */
    private String tripAction;
    int selectedPosition;
    private DriverMenuActivity driverMenuActivity;
    private DialogCommunicationDelegate dialogCommunicationDelegate;
    private UserModel userModel;
    private String localeCode;
    private NumberFormat formatter;

    public AdvanceJobListAdapter(Activity activity, List<TourDetailModel> jobHistoryList) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.jobHistoryList = jobHistoryList;
        this.driverMenuActivity = (DriverMenuActivity) activity;
        // Built once here; setAllTypeface applies it to every text view of a new row, and
        // showToast applies it to toast text.
        typeFaceMyriad = ((SlidingFragmentActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
        responseParser = new ResponseParser(activity);
        Gson gson = new Gson();
        this.dialogCommunicationDelegate = new DialogCommunicationDelegate();
        // The stored user data is JSON text, parsed into a UserModel.
        userModel = gson.fromJson(new AppPreferenceManager(activity).getUserData(), UserModel.class);

        formatter = ApplicationController.getNumberFormatter();
    }

    @Override
    public int getCount() {
        return jobHistoryList.size();
    }

    @Override
    public Object getItem(int pos) {
        return jobHistoryList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids shift whenever a row is removed.
        return pos;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        boolean createNew = false;
        holder = new ViewHolder();
        // A null view means no recycled row is available: a new one is inflated, its views are
        // looked up once and cached in a ViewHolder kept as the view's tag.
        createNew = (view == null);

        if (createNew) {
            view = inflater.inflate(R.layout.item_advance_job, null);
            // Runs before the three setTypeface calls below, so the car type label and the accept
            // and reject buttons end up with the lighter face instead of the Myriad one.
            setAllTypeface(view);
            holder.txtTripId = (TextView) view.findViewById(R.id.txt_trip_id);
            holder.txtDateAndTime = (TextView) view.findViewById(R.id.txt_time);
            holder.txtName = (TextView) view.findViewById(R.id.txt_name);
            holder.txtPickUp = (TextView) view.findViewById(R.id.txt_source);
            holder.txtDestination = (TextView) view.findViewById(R.id.txt_destination);
            holder.txtCharges = (TextView) view.findViewById(R.id.txt_amount);
            holder.txtStatus = (TextView) view.findViewById(R.id.txt_status);
            holder.btnReject = (Button) view.findViewById(R.id.btn_reject);
            holder.btnCancel = (Button) view.findViewById(R.id.btn_cancel);
            holder.btnAccept = (Button) view.findViewById(R.id.btn_accept);

            typeFaceGeosansLight = Typeface.createFromAsset(activity.getApplicationContext().getAssets(), "Varela-Regular.ttf");
            holder.txtCarType = (TextView) view.findViewById(R.id.txt_car_type);
            holder.ivCarType = (ImageView) view.findViewById(R.id.iv_car_type);
            holder.txtRentalBooking=(TextView)view.findViewById(R.id.txt_rental_booking);
            holder.imgDestination=(ImageView)view.findViewById(R.id.img_destination);

            holder.txtCarType.setTypeface(typeFaceGeosansLight);
            holder.btnAccept.setTypeface(typeFaceGeosansLight);
            holder.btnReject.setTypeface(typeFaceGeosansLight);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The raw server status is set first; the recognised statuses below replace it with a
        // localised label, while "expired" and unknown statuses keep the raw value.
        holder.txtStatus.setText(jobHistoryList.get(pos).getStatus());

        // US symbols force a dot as the decimal separator whatever the device locale, and "0.00"
        // always gives two decimals: a charge of "12.5" shows as "12.50" and "7" as "7.00". The
        // charge must be a string Double.parseDouble can read.
        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        final DecimalFormat decimalFormat = new DecimalFormat("0.00", otherSymbols);


        holder.txtCharges.setText(activity.getString(R.string.currency_name)
                + " " + decimalFormat.format(Double.parseDouble(jobHistoryList.get(pos).getCharges())));
        // The pickup time is a long, shown as day/month/year followed by a 12-hour clock time with
        // an AM/PM marker.
        String dateTime = DateUtils.getInstance().getDateFromLong(jobHistoryList.get(pos).getRideLaterPickupTime(), "dd/MM/yyyy, hh:mm aa");
        String destinationAddress=jobHistoryList.get(pos).getDestinationAddress();
        boolean isRentalBooking=jobHistoryList.get(pos).isRentalBooking();

        holder.txtDateAndTime.setText("" + dateTime);
        holder.txtPickUp.setText(jobHistoryList.get(pos).getSourceAddress());
        // TextUtils.isEmpty is true for both null and "", so a trip without a destination hides
        // the address and its marker icon together.
        if(!TextUtils.isEmpty(destinationAddress)){
            holder.txtDestination.setText(destinationAddress);
            holder.txtDestination.setVisibility(View.VISIBLE);
            holder.imgDestination.setVisibility(View.VISIBLE);
        }else{
            holder.txtDestination.setVisibility(View.GONE);
            holder.imgDestination.setVisibility(View.GONE);
        }
        if(isRentalBooking){
            holder.txtRentalBooking.setVisibility(View.VISIBLE);
            holder.txtRentalBooking.setOnClickListener(new RentalPackageInfoOnClickListener(jobHistoryList.get(pos).
                    getRentalPackageDetails()));
        }
        else {
            // INVISIBLE rather than GONE keeps the label's space, so rental and non-rental rows
            // keep the same layout.
            holder.txtRentalBooking.setVisibility(View.INVISIBLE);
        }
        // A name is shown only when the first name is non-null and non-empty; the last name is
        // then appended as it is.
        if (jobHistoryList.get(pos).getFirstName() != null && !jobHistoryList.get(pos).getFirstName().equalsIgnoreCase("")) {
            holder.txtName.setText(jobHistoryList.get(pos).getFirstName() + " "
                    + jobHistoryList.get(pos).getLastName());
        } else {
            holder.txtName.setText("----");
        }
        holder.txtTripId.setText(activity.getString(R.string.trip_id)+" "+jobHistoryList.get(pos).getUserTourId());

        // The trimmed id picks the icon and label: "5" maps to the first vehicle image and
        // cartype_1, while "2", "3" and "4" map to the images and strings with the same number.
        // Any other id changes neither view.
        if (!TextUtils.isEmpty(jobHistoryList.get(pos).getCarTypeId())) {
            if (jobHistoryList.get(pos).getCarTypeId().trim().equals("5")) {
                holder.ivCarType.setImageResource(R.drawable.img_advance_booking_vehicle_1);
                holder.txtCarType.setText(activity.getResources().getString(R.string.cartype_1));
            } else if (jobHistoryList.get(pos).getCarTypeId().trim().equals("2")) {
                holder.ivCarType.setImageResource(R.drawable.img_advance_booking_vehicle_2);
                holder.txtCarType.setText(activity.getResources().getString(R.string.cartype_2));
            } else if (jobHistoryList.get(pos).getCarTypeId().trim().equals("3")) {
                holder.ivCarType.setImageResource(R.drawable.img_advance_booking_vehicle_3);
                holder.txtCarType.setText(activity.getResources().getString(R.string.cartype_3));
            } else if (jobHistoryList.get(pos).getCarTypeId().trim().equals("4")) {
                holder.ivCarType.setImageResource(R.drawable.img_advance_booking_vehicle_4);
                holder.txtCarType.setText(activity.getResources().getString(R.string.cartype_4));
            }
        }

        // Status strings are compared ignoring case. Unlisted statuses other than these hide all
        // buttons, and the status text stays as the raw server value.
        if (jobHistoryList.get(pos).getStatus().equalsIgnoreCase("rl-new")) {
            // A new trip shows accept and reject. Reject carries the cancel action string, so
            // confirming it goes through the cancel API, just like the cancel button.
            holder.txtStatus.setText(R.string.pending);
            holder.btnCancel.setVisibility(View.GONE);
            // Recycled rows may have these hidden from an accepted or expired trip
            holder.btnAccept.setVisibility(View.VISIBLE);
            holder.btnReject.setVisibility(View.VISIBLE);
            holder.btnReject.setOnClickListener(new CancelTripOnClickListener(pos,
                    activity.getString(R.string.cancel), activity.getString(R.string.trip_cancel_msg)));
            holder.btnAccept.setOnClickListener(new CancelTripOnClickListener(pos,
                    activity.getString(R.string.accept), activity.getString(R.string.trip_accept_msg)));
        } else if (jobHistoryList.get(pos).getStatus().equalsIgnoreCase("rl-assigned") || jobHistoryList.get(pos).getStatus().equalsIgnoreCase("rl-reassigned")) {
            // Assigned and reassigned trips are bound identically: accept and reject are shown,
            // cancel is hidden.
            holder.txtStatus.setText(R.string.assigned_to_you);
            holder.btnCancel.setVisibility(View.GONE);
            holder.btnAccept.setVisibility(View.VISIBLE);
            holder.btnReject.setVisibility(View.VISIBLE);
            holder.btnAccept.setOnClickListener(new CancelTripOnClickListener(pos,
                    activity.getString(R.string.accept), activity.getString(R.string.trip_accept_msg)));
            holder.btnReject.setOnClickListener(new CancelTripOnClickListener(pos,
                    activity.getString(R.string.cancel), activity.getString(R.string.trip_cancel_msg)));
        } else if (jobHistoryList.get(pos).getStatus().equalsIgnoreCase("rl-accepted")) {
            // Once accepted, only cancel stays available; AcceptTripApiCallResult moves a row into
            // this state after a successful accept.
            holder.txtStatus.setText(R.string.accepted_by_you);
            holder.btnAccept.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);
            holder.btnCancel.setVisibility(View.VISIBLE);
            holder.btnCancel.setOnClickListener(new CancelTripOnClickListener(pos,
                    activity.getString(R.string.cancel), activity.getString(R.string.trip_cancel_msg)));
        } else if (jobHistoryList.get(pos).getStatus().equalsIgnoreCase("expired")) {
            // Expired trips offer no actions, and the passenger name is blanked with dashes even
            // when one was set above.
            holder.btnAccept.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);
            holder.btnCancel.setVisibility(View.GONE);
            holder.txtName.setText("----");
        } else {
            holder.btnAccept.setVisibility(View.GONE);
            holder.btnReject.setVisibility(View.GONE);
            holder.btnCancel.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Walks the view tree depth first. A view that is not a group, or is a group with no children,
     * is a leaf and gets the typeface if it is a TextView (Buttons are TextViews, so they get it
     * too). Any other group recurses into each child.
     */
    private void setAllTypeface(View view) {
        if (!(view instanceof ViewGroup) || ((ViewGroup) view).getChildCount() == 0) {
            if (view instanceof TextView)
                ((TextView) view).setTypeface(typeFaceMyriad);
            return;
        } else
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                setAllTypeface(child);
            }
    }

    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String response) {
        }
    }

    /**
     * Answers the confirmation dialog. The cancel branch is chosen from the tripAction field that
     * the click stored, while the accept branch compares the response string the dialog passes
     * back. Either branch starts the API task for selectedPosition and refreshes the list without
     * waiting for the result.
     */
    public class DialogCommunicationDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String response) {
            if (tripAction.equalsIgnoreCase(activity.getString(R.string.cancel))) {
                cancelTripDelegate(selectedPosition);
                notifyDataSetChanged();
            } else if (response.equalsIgnoreCase(activity.getString(R.string.accept))) {
                acceptTripDelegate(selectedPosition);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The position passed in is stored, and the removal below uses it.
     */
    private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate {
        /**
         * The row index as it was when the request started; the callback uses this index to remove
         * or update the row.
         */
        int position;

        public CancelTripApiCallResult(int position) {
            this.position = position;
        }

        @Override
        public void apiCallResult(String response) {
            // Turns on the parser's error dialog before the response is parsed.
            responseParser.setToShowErrorDailog(true);
            MessageModel messageModel = responseParser.getSuccessModel(response);
            // No success model means the response is an error. Only status code 400 changes the
            // list; any other error leaves the row in place.
            if (messageModel == null) {
                if (responseParser.getErrorModel(response).getStatusCode() == 400) {
                    // A 400 error response still removes the row at position, so a trip
                    // the server rejects disappears from the list just as a successful cancel
                    // would.
                    jobHistoryList.remove(position);
                    notifyDataSetChanged();
                    if (driverMenuActivity != null) {
                        // The activity gets the count left after the removal; for example, 3 trips
                        // before a successful cancel gives 2.
                        driverMenuActivity.showAdvanceTripMessage(jobHistoryList.size());
                    }
                }
            } else {
                // The type is matched ignoring case. Only a SUCCESS message removes the row and
                // shows its first message as a toast.
                if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    jobHistoryList.remove(position);
                    showToast(messageModel.getMessages()[0]);
                    notifyDataSetChanged();
                    if (driverMenuActivity != null) {
                        driverMenuActivity.showAdvanceTripMessage(jobHistoryList.size());
                    }
                }
            }
        }
    }

    private class AcceptTripApiCallResult implements ApiCallAsyncTaskDelegate {
        int position;

        public AcceptTripApiCallResult(int position) {
            this.position = position;
        }

        @Override
        public void apiCallResult(String response) {
            responseParser.setToShowErrorDailog(true);
            MessageModel messageModel = responseParser.getSuccessModel(response);
            if (messageModel == null) {
                // As with cancel, a 400 error on accept removes the row from the list.
                if (responseParser.getErrorModel(response).getStatusCode() == 400) {
                    jobHistoryList.remove(position);
                    notifyDataSetChanged();
                    if (driverMenuActivity != null) {
                        driverMenuActivity.showAdvanceTripMessage(jobHistoryList.size());
                    }
                }
            } else {
                if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                    // A successful accept keeps the row but sets its status to rl-accepted, so the
                    // next getView shows only the cancel button for it.
                    jobHistoryList.get(position).setStatus("rl-accepted");
                    showToast(messageModel.getMessages()[0]);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One listener type serves the accept, reject and cancel buttons: status holds the action
     * label later stored in tripAction and passed to the dialog, and message is the dialog text.
     */
    private class CancelTripOnClickListener implements View.OnClickListener {
        private int position;
        private String message, status;

        public CancelTripOnClickListener(int position, String status, String message) {
            this.position = position;
            this.status = status;
            this.message = message;
        }

        @Override
        public void onClick(View view) {
            // selectedPosition and tripAction are shared adapter fields rather than per-row state;
            // the dialog delegate reads whichever row was clicked last.
            selectedPosition = position;
            tripAction = status;
            // Negative and positive labels come first, then the text and action; the dialog
            // reports back through the shared dialogCommunicationDelegate.
            CommonMessageDialog commonMessageDialog = new CommonMessageDialog(activity, activity.getResources().getString(R.string.no),
                    activity.getResources().getString(R.string.yes), message, status, dialogCommunicationDelegate);
            commonMessageDialog.show();
        }
    }

    public void cancelTripDelegate(int position) {
        // The tour id is read at call time from the row at position, and the callback receives
        // that same position.
        ApiCallAsyncTask cancelTripApiCallAsyncTask = AsyncTaskForRequest.getCancelRideLaterTripDriverApiTask(jobHistoryList.get(position).getTourId(),
                activity, new CancelTripApiCallResult(position));
        // The task is passed to its own execute call as the parameter.
        cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
    }

    public void acceptTripDelegate(int position) {
        ApiCallAsyncTask cancelTripApiCallAsyncTask = AsyncTaskForRequest.getAcceptRidelaterApiTask(jobHistoryList.get(position).getTourId(),
                activity, new AcceptTripApiCallResult(position));
        cancelTripApiCallAsyncTask.execute(cancelTripApiCallAsyncTask);
    }

    /**
     * Caches the row's views so a recycled row skips repeated findViewById lookups.
     */
    class ViewHolder {
        TextView txtDateAndTime, txtName, txtPickUp, txtDestination, txtCharges, txtTripId,
                txtStatus, txtCarType,txtRentalBooking;
        Button btnReject, btnCancel, btnAccept;
        ImageView ivCarType,imgDestination;
    }

    public void showToast(String str) {
        // Uses the short duration and the activity as context.
        Toast toast = Toast.makeText(activity, str, Toast.LENGTH_SHORT);
        // The default toast view is a LinearLayout whose first child is the text view, so the
        // custom typeface can be applied; apps targeting API 30 and above get no view (the system
        // draws text toasts), and the toast shows plain.
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        if (toastLayout != null) {
            TextView toastTV = (TextView) toastLayout.getChildAt(0);
            toastTV.setTypeface(typeFaceMyriad);
        }
        toast.show();
    }
    /**
     * Opens the rental package details for a rental-booking row; the package model is captured
     * when the row is bound.
     */
    private class RentalPackageInfoOnClickListener implements View.OnClickListener{

        private CarWiseRentalFareModel carWiseRentalFareModel;

        public RentalPackageInfoOnClickListener(CarWiseRentalFareModel carWiseRentalFareModel){
            this.carWiseRentalFareModel=carWiseRentalFareModel;
        }
        @Override
        public void onClick(View v) {
            // A rental trip without package details ignores the tap instead of opening an empty
            // dialog.
            if(carWiseRentalFareModel!=null)
                showRentalPackageInfoDialog(carWiseRentalFareModel);
        }
    }
    private void showRentalPackageInfoDialog(CarWiseRentalFareModel carWiseRentalFareModel){
        RentalPackageInfoDialog packageInfoDialog = new RentalPackageInfoDialog(activity,carWiseRentalFareModel);
        packageInfoDialog.show();
        // Called after show; the back key and touches outside no longer close the dialog.
        packageInfoDialog.setCancelable(false);
    }
}
