/*
 * Binds a list of TourDetailModel entries to the rows of a driver's job history list. getView
 * inflates a row or reuses a recycled one, caches its child views in a ViewHolder, and fills each
 * row from the item at that position: passenger name, photo, date, addresses, amount, trip id and
 * a status label. Visibility is set in several passes, and later status checks override earlier
 * choices, so the order of the blocks decides what is shown. Confirmation dialogs work in two
 * steps. A click listener stores the row in selectedPosition and opens a CommonMessageDialog with
 * a tag string. When the dialog returns that tag, DialogCommunicationDelegate calls the matching
 * fragment delegate with selectedPosition and asks the list to redraw.
 */
package com.norvelia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.CommonMessageDialog;
import com.norvelia.fragment.driver.JobHistoryListFragment;
import com.norvelia.model.TourDetailModel;
import com.norvelia.model.UserModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.utils.AlertDialogMessage;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.DateUtils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * <h1>JobHistoryListAdapter</h1>
 * List adapter for the driver's job history.
 */
public class JobHistoryListAdapter extends BaseAdapter {
    /**
     * Parsed once in the constructor from the user JSON kept in app preferences.
     */
    private final UserModel userModel;
    /**
     * Row index saved by a click listener just before it opens a confirmation dialog, and read by
     * DialogCommunicationDelegate when the dialog answers. There is one shared field, so a second
     * dialog opened before the first answers overwrites the first row.
     */
    int selectedPosition;
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Created once from bundled font files through the host activity. typeFaceMyriad goes onto
     * every TextView of each newly inflated row.
     */
    private Typeface typeFaceMyriad, typeFaceGeosans;
    private DialogDelegate dialogDelegate;
    private NumberFormat formatter;
    /**
     * Uses the "0.00" pattern with US symbols, so the decimal separator is always a dot whatever
     * the device locale. For example, charges "12.5" display as "12.50".
     */
    private final DecimalFormat decimalFormat;
    /**
     * List which holds the job history data.
     */
    private List<TourDetailModel> driverJobHistoryList;
    /**
     * Fragment callbacks that act on a row once the driver confirms in a dialog.
     */
    private JobHistoryListFragment.PassengerUnavailableDelegate passengerUnavailableDelegate;
    private JobHistoryListFragment.DriverCancelTripDelegate cancelTripDelegate;
    private DialogCommunicationDelegate dialogCommunicationDelegate;

    /**
     * The activity must be a SlidingFragmentActivity, because the typeface calls cast it and a
     * ClassCastException is thrown otherwise. The list argument must be non-null, since getCount
     * reads its size.
     */
    public JobHistoryListAdapter(Activity activity, List<TourDetailModel> passengerBookingHistoryList, JobHistoryListFragment.DriverCancelTripDelegate cancelTripDelegate, JobHistoryListFragment.PassengerUnavailableDelegate passengerUnavailableDelegate) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.driverJobHistoryList = passengerBookingHistoryList;
        this.passengerUnavailableDelegate = passengerUnavailableDelegate;
        this.cancelTripDelegate = cancelTripDelegate;
        dialogCommunicationDelegate = new DialogCommunicationDelegate();
        typeFaceMyriad = ((SlidingFragmentActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
        typeFaceGeosans = ((SlidingFragmentActivity) activity).createTypeFace("Varela-Regular.ttf");
        dialogDelegate = new DialogDelegate();
        Gson gson = new Gson();
        userModel = gson.fromJson(new AppPreferenceManager(activity).getUserData(), UserModel.class);
        formatter = ApplicationController.getNumberFormatter();
        // US symbols are used so that formatted amounts do not pick up a comma separator from
        // locales such as German or French.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        decimalFormat = new DecimalFormat("0.00", otherSymbols);
        decimalFormat.setMaximumFractionDigits(2);
    }

    @Override

    public int getCount() {
        // Sets how many rows the list asks getView for. A null list throws NullPointerException
        // here.
        return driverJobHistoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return driverJobHistoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when items are inserted or removed.
        return position;
    }

    /**
     * View For bookingHistoryList layout file
     *
     * @param position
     * @param convertView
     * @param parent
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The new holder is thrown away and replaced by the tagged one whenever a recycled row is
        // passed in.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_my_job_history_list, null);
            // Fonts are applied only when a row is first inflated, and recycled rows keep them.
            // The bold Myriad set on the amount afterwards overrides the plain face this call gave
            // it.
            setAllTypeface(convertView);
            holder.txtDateAndTime = (TextView) convertView.findViewById(R.id.txt_datetime_value);
            holder.txtPassengerName = (TextView) convertView.findViewById(R.id.txt_driver_name);
            holder.driverImage = (ImageView) convertView.findViewById(R.id.img_profile_pic_passenger);
            holder.txtPickUp = (TextView) convertView.findViewById(R.id.txt_pickup_value);
            holder.txtDestination = (TextView) convertView.findViewById(R.id.txt_destination_value);
            holder.txtTripId = (TextView) convertView.findViewById(R.id.txt_trip_id_driver);
            holder.txtTripIdValue = (TextView) convertView.findViewById(R.id.txt_trip_id_value);
            holder.txtAmount = (TextView) convertView.findViewById(R.id.txt_actual_amount);
            holder.txtAmount.setTypeface(typeFaceMyriad, Typeface.BOLD);
            holder.txtStatus = (TextView) convertView.findViewById(R.id.txt_status_cancel);
            holder.txtRentalBooking = (TextView) convertView.findViewById(R.id.txt_rental_booking);
            // Storing the holder as the tag lets recycled rows skip the findViewById lookups in
            // the else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null or empty first name shows the placeholder "----" instead.
        if (!TextUtils.isEmpty(driverJobHistoryList.get(position).getFirstName())) {
            holder.txtPassengerName.setText(driverJobHistoryList.get(position).getFirstName());
        } else {
            holder.txtPassengerName.setText("----");
        }

        // The amount is shown for invoiced jobs and hidden otherwise; later status branches hide
        // it again for some statuses. Charges must parse as a double or getView throws
        // NumberFormatException, and null charges throw NullPointerException.
        if (driverJobHistoryList.get(position).isInvoice()) {
            holder.txtAmount.setVisibility(View.VISIBLE);
            holder.txtAmount.setText(activity.getResources().getString(R.string.currency_name) + decimalFormat.format(Double.parseDouble(driverJobHistoryList.get(position).getCharges())));
        } else {
            holder.txtAmount.setVisibility(View.GONE);
            holder.txtAmount.setText(R.string.blank_space);
        }

        // INVISIBLE keeps the destination's space in the row layout, while the rental label takes
        // its place visually. Non-rental rows restore both, because a recycled view may carry the
        // other state.
        if (driverJobHistoryList.get(position).isRentalBooking()) {
            holder.txtRentalBooking.setVisibility(View.VISIBLE);
            holder.txtDestination.setVisibility(View.INVISIBLE);
        } else {
            holder.txtRentalBooking.setVisibility(View.GONE);
            holder.txtDestination.setVisibility(View.VISIBLE);
        }

        // Both branches set the image, so a recycled row never keeps the previous passenger's
        // photo.
        if (driverJobHistoryList.get(position).getPhotoUrl() != null && !driverJobHistoryList.get(position).getPhotoUrl().isEmpty()) {
            loadPassengerImage(driverJobHistoryList.get(position).getPhotoUrl(), holder.driverImage);
        } else {
            holder.driverImage.setImageResource(R.drawable.img_profile_pic);
        }
        // getDateTime must hold a numeric string. Long.valueOf throws NumberFormatException on
        // anything else. The pattern gives a day/month/year date and a 12-hour time with an AM/PM
        // marker.
        holder.txtDateAndTime.setText("" + DateUtils.getInstance().getDateFromLong(Long.valueOf(driverJobHistoryList.get(position).getDateTime()), "dd/MM/yyyy, hh:mm aa"));
        // A coordinate that is exactly 0.0 in either latitude or longitude is treated as no
        // destination, and the not_defined text is shown instead of the address.
        if (driverJobHistoryList.get(position).getDestinationLatitude() == 0.0 || driverJobHistoryList.get(position).getDestinationLongitude() == 0.0) {
            holder.txtDestination.setText(activity.getResources().getString(R.string.not_defined));
        } else {
            holder.txtDestination.setText(driverJobHistoryList.get(position).getDestinationAddress());
        }
        holder.txtPickUp.setText(driverJobHistoryList.get(position).getSourceAddress());
        // For statuses outside these five, the trip id value is shown. For the five, the label
        // stays but the value is blanked. The status chain below then refills the id for
        // "cancelled by passenger", "cancelled by driver", "passenger unavailable" and "ended", so
        // only "expired" keeps it blank. A null status throws NullPointerException here.
        if (!driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("ended") && !driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("passenger unavailable") && !driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("cancelled by passenger") && !driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("cancelled by driver") && !driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("expired")) {
            holder.txtTripId.setVisibility(View.VISIBLE);
            holder.txtTripIdValue.setVisibility(View.VISIBLE);
            holder.txtTripIdValue.setText(driverJobHistoryList.get(position).getUserTourId());
        } else {
            holder.txtTripId.setVisibility(View.VISIBLE);
            holder.txtTripIdValue.setText(R.string.blank_space);
        }
        // Each recognised status sets its own label text and refills the trip id. "accepted",
        // "arrived & waiting" and "cancelled by driver" also hide the amount shown by the invoice
        // block. All comparisons ignore case.
        if (driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("cancelled by passenger")) {
            holder.txtStatus.setVisibility(View.VISIBLE);
            holder.txtStatus.setText(activity.getResources().getString(R.string.passenger_cancel));
            if (driverJobHistoryList.get(position).getUserTourId() != null && driverJobHistoryList.get(position).getUserTourId() != "") {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(driverJobHistoryList.get(position).getUserTourId());
            } else {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
            }
        } else if (driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("accepted")) {
            holder.txtStatus.setVisibility(View.VISIBLE);
            holder.txtStatus.setText(activity.getResources().getString(R.string.driver_accept_trip_txt));
            holder.txtAmount.setVisibility(View.GONE);
            if (driverJobHistoryList.get(position).getUserTourId() != null && driverJobHistoryList.get(position).getUserTourId() != "") {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(driverJobHistoryList.get(position).getUserTourId());
            } else {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
            }
        } else if (driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("arrived & waiting")) {
            holder.txtStatus.setVisibility(View.VISIBLE);
            holder.txtStatus.setText(activity.getResources().getString(R.string.driver_status__arrived_and_waiting));
            holder.txtAmount.setVisibility(View.GONE);
            if (driverJobHistoryList.get(position).getUserTourId() != null && driverJobHistoryList.get(position).getUserTourId() != "") {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(driverJobHistoryList.get(position).getUserTourId());
            } else {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
            }
        } else if (driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("cancelled by driver")) {
            holder.txtStatus.setVisibility(View.VISIBLE);
            holder.txtStatus.setText(activity.getResources().getString(R.string.you_cancel));
            holder.txtAmount.setVisibility(View.GONE);
            if (driverJobHistoryList.get(position).getUserTourId() != null && driverJobHistoryList.get(position).getUserTourId() != "") {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(driverJobHistoryList.get(position).getUserTourId());
            } else {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
            }
        } else if (driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("passenger unavailable")) {
            holder.txtStatus.setVisibility(View.VISIBLE);
            holder.txtStatus.setText(activity.getResources().getString(R.string.cancel_passenger_absence));
            if (driverJobHistoryList.get(position).getUserTourId() != null && driverJobHistoryList.get(position).getUserTourId() != "") {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(driverJobHistoryList.get(position).getUserTourId());
            } else {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
            }
        } else if (driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("started")) {
            holder.txtStatus.setVisibility(View.VISIBLE);
            holder.txtStatus.setText(activity.getResources().getString(R.string.trip_progress));
            if (driverJobHistoryList.get(position).getUserTourId() != null && driverJobHistoryList.get(position).getUserTourId() != "") {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(driverJobHistoryList.get(position).getUserTourId());
            } else {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
            }
        } else if (driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("ended")) {
            holder.txtStatus.setVisibility(View.VISIBLE);
            holder.txtStatus.setText(activity.getResources().getString(R.string.invoice_generated));
            if (driverJobHistoryList.get(position).getUserTourId() != null && driverJobHistoryList.get(position).getUserTourId() != "") {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(driverJobHistoryList.get(position).getUserTourId());
            } else {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
            }
        } else {
            holder.txtStatus.setVisibility(View.GONE);
            holder.txtAmount.setText(R.string.blank_space);
        }

        // "assigned" falls into the else branch above, which does not touch the trip id. This
        // block sets it again, after the chain has run.
        if (driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("assigned")) {
            if (driverJobHistoryList.get(position).getUserTourId() != null && driverJobHistoryList.get(position).getUserTourId() != "") {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(driverJobHistoryList.get(position).getUserTourId());
            } else {
                holder.txtTripIdValue.setVisibility(View.VISIBLE);
                holder.txtTripIdValue.setText(activity.getResources().getString(R.string.blank_space));
            }
        }
        // This check runs last, so it wins for pre-trip statuses. Destination and amount become
        // INVISIBLE regardless of the rental and invoice settings above. For example, an invoiced
        // "accepted" job gets its amount shown, then GONE in the accepted branch, and finally
        // INVISIBLE here.
        if (driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("accepted") || driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("assigned") || driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("new") || driverJobHistoryList.get(position).getStatus().equalsIgnoreCase("arrived & waiting")) {
            holder.txtDestination.setVisibility(View.INVISIBLE);
            holder.txtAmount.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Builds the full URL by joining the server base address, the project name and the relative
     * path from the item. Picasso shows an animated placeholder while loading, scales the image to
     * fit the ImageView, and falls back to the default profile picture on error.
     */
    private void loadPassengerImage(String imageUrl, ImageView imgPassenger) {
        String photoUrl = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + imageUrl;
        if (!TextUtils.isEmpty(imageUrl)) {
            String imageName = photoUrl;
            Picasso.with(activity).load(imageName).placeholder(R.drawable.progress_animation).fit().error(R.drawable.img_profile_pic).into(imgPassenger);
        }
    }

    /**
     * Walks the view tree depth first. Groups that have children are recursed into, and each
     * TextView leaf gets the Myriad face. Buttons are TextView subclasses, so they are included,
     * while an empty ViewGroup matches neither branch.
     */
    private void setAllTypeface(View v) {
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() != 0) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                setAllTypeface(((ViewGroup) v).getChildAt(i));
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeFaceMyriad);
        }
    }

    /**
     * Callback handed to the info dialog. It ignores the result, so closing that dialog triggers
     * nothing further.
     */
    public class DialogDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String result) {
        }
    }

    /**
     * Click handler bound to one phone number.
     */
    private class CallDriverOnClickListener implements View.OnClickListener {

        private String telNum;

        public CallDriverOnClickListener(String telNum) {
            this.telNum = telNum;
        }

        @Override
        public void onClick(View v) {
            // A null or empty number opens a cancelable info dialog saying the passenger's number
            // is unavailable.
            if (telNum != null && !telNum.equalsIgnoreCase("")) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + telNum));
            } else {
                final CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok),
                        activity.getResources().getString(R.string.passenger_number_unavailable), "", dialogDelegate);
                commonInfoDialog.show();
                commonInfoDialog.setCancelable(true);
            }
        }
    }

    /**
     * Opens a yes/no dialog tagged "UNAVAILABLE". That tag must match the string
     * DialogCommunicationDelegate checks, or the confirmation does nothing.
     */
    private class PassengerUnavailableOnClickListener implements View.OnClickListener {

        int position;

        public PassengerUnavailableOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Saved before the dialog opens, because the dialog reports back only its tag and the
            // delegate needs this field to know the row.
            selectedPosition = position;
            final CommonMessageDialog commonMessageDialog = new CommonMessageDialog(activity, activity.getResources().getString(R.string.no),
                    activity.getResources().getString(R.string.yes), activity.getResources().getString(R.string.passenger_unavailable_msg), "UNAVAILABLE", dialogCommunicationDelegate);
            commonMessageDialog.show();
        }
    }

    /**
     * Alert-dialog route for the same action, using the position captured here rather than the
     * shared selectedPosition.
     */
    private class PassengerUnavailableOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        private int position;

        public PassengerUnavailableOkButtonListener(int position) {
            this.position = position;
        }

        @Override
        public void onAlertDialogOkButtonListener() {
            passengerUnavailableDelegate.passengerUnavailableDelegate(position);
            // Redraws the rows after the delegate has handled the row, so a changed item shows its
            // new state.
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the row and status. The LinearLayout argument is not kept.
     */
    private class CancelTripOnClickListener implements View.OnClickListener {

        private int position;
        private String status;

        public CancelTripOnClickListener(int position, LinearLayout rltJobHistoryButtons, String status) {
            this.position = position;
            this.status = status;
        }

        @Override
        public void onClick(View v) {
            selectedPosition = position;
            // Tag "TRIP_ACTION" ties this dialog to the cancel branch of
            // DialogCommunicationDelegate.
            final CommonMessageDialog commonMessageDialog = new CommonMessageDialog(activity, activity.getResources().getString(R.string.no),
                    activity.getResources().getString(R.string.yes), activity.getResources().getString(R.string.cancel_trip_msg), "TRIP_ACTION", dialogCommunicationDelegate);
            commonMessageDialog.show();
        }
    }

    /**
     * Routes a dialog's returned tag to the matching fragment delegate, comparing it
     * case-insensitively. Any other string is ignored, and a null result throws
     * NullPointerException. The row used is whatever selectedPosition holds when the answer
     * arrives.
     */
    public class DialogCommunicationDelegate implements CommunicationInterface {

        @Override
        public void setCommunication(String result) {
            if (result.equalsIgnoreCase("TRIP_ACTION")) {
                cancelTripDelegate.cancelTripDelegate(selectedPosition);
                notifyDataSetChanged();
            } else if (result.equalsIgnoreCase("UNAVAILABLE")) {
                passengerUnavailableDelegate.passengerUnavailableDelegate(selectedPosition);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Alert-dialog route for trip cancellation, using its own captured position instead of
     * selectedPosition.
     */
    private class CancelTripOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        private int position;

        public CancelTripOkButtonListener(int position) {
            this.position = position;
        }

        @Override
        public void onAlertDialogOkButtonListener() {
            cancelTripDelegate.cancelTripDelegate(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Caches row views so recycled rows avoid repeated findViewById calls. getView assigns only
     * the fields it reads, and the rest stay null.
     */
    class ViewHolder {
        TextView txtPassengerName, txtDateAndTime, txtPickUp, txtTripId, txtDestination, txtPassenger, txtPassengerNo, txtChargesCharges, txtChargesValue, txtDestinationValue,
                txtPassengerNoValue, txtTripIdValue, txtAmount, carName, txtStatus, txtRentalBooking;
        ImageView carImage, driverImage;
        LinearLayout rltLayoutJobHistoryItemButton;
        Button btnCallDriver, btnCancelTrip, btnPassengerUnavailable;
    }
}
