/*
 * Shows the notice that a driver has accepted the passenger's trip, filling a fixed layout from
 * the BookingStatusResponseModel passed to the constructor. The constructor only stores the
 * activity and the model and builds the font. onCreate inflates the layout, then iniUI looks up
 * every view, applies the font across the view tree and finally calls setData. setData fills the
 * message, driver and car details, rating and photo. setData writes into the fields that iniUI
 * assigns, so it has to run after those lookups. The OK button only dismisses the dialog.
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
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.model.BookingStatusResponseModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.utils.AppPreferenceManager;
import com.squareup.picasso.Picasso;

/**
 * this dialog will popup when a driver accepts the trip, showing driver and car details.
 */
public class DriverOnRouteNotificationDialog extends Dialog {

    /**
     * Supplies resources, the preference store and the Picasso context.
     */
    private Activity activity;
    private RelativeLayout rltLayoutRoot;
    private TextView txtNotificationMsg;
    private ImageView imgDriver;
    private TextView txtDriverName;
    private TextView txtCarType;
    private ImageView imgCarType;
    private TextView txtCarColor;
    private TextView txtCarName;
    private TextView txtCarNo;
    /**
     * Source of every value shown; the car type id and the rating arrive as strings and are
     * compared or parsed in setData.
     */
    private BookingStatusResponseModel bookingStatusResponseModel;
    /**
     * Built once in the constructor and set on each TextView by setAllTypeface.
     */
    private Typeface typeFaceMyriad;
    /**
     * Made INVISIBLE only for car type "5".
     */
    private RelativeLayout rltLayoutCarDetails;
    private Button btnOkey;
    private RatingBar rbDriver;
    /**
     * Shown in place of the rating bar when the parsed rating is not above zero.
     */
    private TextView txtNoRatingAvailable;

    public DriverOnRouteNotificationDialog(Activity activity, BookingStatusResponseModel bookingStatusResponseModel) {
        super(activity);
        this.activity = activity;
        this.bookingStatusResponseModel = bookingStatusResponseModel;

        // The cast requires the activity to be a SlidingFragmentActivity; any other Activity
        // throws ClassCastException here, before the dialog is shown.
        typeFaceMyriad = ((SlidingFragmentActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_car_route_notification);

        // A transparent window background leaves only the layout's own drawing visible behind the
        // content, instead of the default dialog panel.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Runs after setContentView because findViewById only finds views once the layout is
        // inflated.
        iniUI();
    }

    private void iniUI() {
        rltLayoutRoot = (RelativeLayout) findViewById(R.id.rlt_layout_root);
        txtNotificationMsg = (TextView) findViewById(R.id.txt_notification_message);
        imgDriver = (ImageView) findViewById(R.id.img_driver);
        txtDriverName = (TextView) findViewById(R.id.txt_driver_name);

        // Forced visible on every showing; no field keeps a reference to it.
        ImageView imgHoloDriver = (ImageView) findViewById(R.id.img_holo_driver_image);
        imgHoloDriver.setVisibility(View.VISIBLE);

        txtCarType = (TextView) findViewById(R.id.txt_car_type);
        imgCarType = (ImageView) findViewById(R.id.img_car_type);
        txtCarColor = (TextView) findViewById(R.id.txt_car_color);
        txtCarName = (TextView) findViewById(R.id.txt_car_name);
        txtCarNo = (TextView) findViewById(R.id.txt_car_number);
        rbDriver = (RatingBar) findViewById(R.id.rb_driver1);
        btnOkey = (Button) findViewById(R.id.btn_okey);
        rltLayoutCarDetails = (RelativeLayout) findViewById(R.id.rlt_layout_car_details);

        btnOkey.setOnClickListener(new OkeyButtonOnClickListener());
        txtNoRatingAvailable = (TextView) findViewById(R.id.txt_no_rating_available);
        setAllTypeface(rltLayoutRoot);
        // Called last because it writes into the view fields assigned just above.
        setData();


    }

    private void setData() {
        // First and last name from the preference store are joined with one space.
        String passengerName = new AppPreferenceManager(activity).getFirstName() + " " + new AppPreferenceManager(activity).getLastName();
        activity.getResources().getString(R.string.driver_accept_trip_msg);
        // Type "5" puts the cartype_1 label into the message as the vehicle word; every other id
        // uses the lowercased "car" string. Either way the format gets the passenger name first
        // and the vehicle word second. getCarTypeId() must not return null, or equalsIgnoreCase
        // throws NullPointerException.
        if (bookingStatusResponseModel.getCarTypeId().equalsIgnoreCase("5")) {
            txtNotificationMsg.setText(String.format(activity.getResources().getString(R.string.driver_accept_trip_msg), passengerName, activity.getResources().getString(R.string.cartype_1)));
        } else {
            txtNotificationMsg.setText(String.format(activity.getResources().getString(R.string.driver_accept_trip_msg), passengerName, activity.getResources().getString(R.string.car).toLowerCase()));
        }
        txtDriverName.setText(bookingStatusResponseModel.getFullName());
        txtCarColor.setText(bookingStatusResponseModel.getCarColor());
        txtCarName.setText(bookingStatusResponseModel.getModelName());
        txtCarNo.setText(bookingStatusResponseModel.getCarPlateNo());
        // Maps id "5" to vehicle icon and label 1, and ids "2", "3" and "4" to icons and labels 2
        // to 4. Any other id leaves whatever icon and label the layout defines.
        if (bookingStatusResponseModel.getCarTypeId().equalsIgnoreCase("5")) {
            imgCarType.setImageResource(R.drawable.img_vehicle_type_1_clicked);
            txtCarType.setText(R.string.cartype_1);
            // INVISIBLE rather than GONE keeps the space, so the surrounding layout does not
            // shift.
            rltLayoutCarDetails.setVisibility(View.INVISIBLE);
        } else if (bookingStatusResponseModel.getCarTypeId().equalsIgnoreCase("2")) {
            imgCarType.setImageResource(R.drawable.img_vehicle_type_2_clicked);
            txtCarType.setText(R.string.cartype_2);
        } else if (bookingStatusResponseModel.getCarTypeId().equalsIgnoreCase("3")) {
            imgCarType.setImageResource(R.drawable.img_vehicle_type_3_clicked);
            txtCarType.setText(R.string.cartype_3);
        } else if (bookingStatusResponseModel.getCarTypeId().equalsIgnoreCase("4")) {
            imgCarType.setImageResource(R.drawable.img_vehicle_type_4_clicked);
            txtCarType.setText(R.string.cartype_4);
        }
        // getRating() must be a numeric string: "4.5" shows the bar at 4.5, while "0" or "-1"
        // shows the no-rating text. A non-numeric value throws NumberFormatException and null
        // throws NullPointerException.
        Float rating = Float.parseFloat(bookingStatusResponseModel.getRating());
        if (rating > 0) {
            txtNoRatingAvailable.setVisibility(View.GONE);
            rbDriver.setVisibility(View.VISIBLE);
            rbDriver.setRating(rating);
        } else {
            txtNoRatingAvailable.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the bar's space so the text takes its place without moving other
            // views.
            rbDriver.setVisibility(View.INVISIBLE);
        }

        String imageUrl = bookingStatusResponseModel.getdPhotoUrl();
        loadDriverImage(imageUrl);
    }

    private void loadDriverImage(String imageUrl) {
        // The model gives a path relative to the server project, which is appended to the base IP
        // and project name.
        String photoUrl = AbstractApiModel.SERVER_BASE_IP+AbstractApiModel.SERVER_BASE_PROJECT_NAME+imageUrl;
        if (photoUrl != null && !photoUrl.equals("")) {

            String imageName = photoUrl;
            // Picasso loads asynchronously and shows img_driver both while loading and if the load
            // fails.
            Picasso.with(activity).load(imageName).error(R.drawable.img_driver)
                    .placeholder(R.drawable.img_driver)
                    .into(imgDriver);
        }
    }

    /**
     * Depth-first walk: ViewGroups with children recurse into each child, and leaf TextViews
     * (which includes Buttons and EditTexts) get the font. Empty ViewGroups and other views are
     * left alone.
     */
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

    /**
     * Closes the dialog and does nothing else.
     */
    private class OkeyButtonOnClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismiss();
        }


    }
}
