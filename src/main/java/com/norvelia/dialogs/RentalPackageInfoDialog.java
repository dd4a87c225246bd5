/*
 * Shows the fare details of one rental package from a CarWiseRentalFareModel. It maps the car type
 * id to a vehicle name and shows the package time and distance. The base fare, the per-km extra
 * fare and the per-minute extra fare are each formatted through the formatted_fare string
 * resource. onCreate turns off the title bar before setting the layout, clears the window
 * background and calls initUI. initUI finds the views, wires the close button, sets the label font
 * and fills in the data.
 */
package com.norvelia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.application.ApplicationController;
import com.norvelia.model.CarWiseRentalFareModel;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.utils.AppPreferenceManager;

import java.text.NumberFormat;

public class RentalPackageInfoDialog extends Dialog {
    private Activity activity;
    private ApiCallAsyncTaskDelegate delegate;
    private AppPreferenceManager appPreferenceManager;

    private Typeface typeFaceGeosansLight;
    private TextView txtAddTime, txtAddCharge, txtPkgDes;
    private TextView txtAddTimeVal, txtAddChargeVal, txtPkgDesVal, txtVehicleName;
    private ImageButton ibtnClose;
    private CarWiseRentalFareModel packageResponseModel;
    private double toll = 0.0;
    private double tips = 0.0;
    private NumberFormat formatter;

    public RentalPackageInfoDialog(Activity activity, CarWiseRentalFareModel model) {
        super(activity);

        this.activity = activity;
        this.packageResponseModel = model;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formatter = ApplicationController.getNumberFormatter();
        // requestWindowFeature must be called before setContentView; calling it afterwards throws
        // an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_package_info);
        appPreferenceManager = new AppPreferenceManager(activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        initUI();
    }

    private void initUI() {

        txtAddTime = (TextView) findViewById(R.id.txt_add_time);
        txtAddCharge = (TextView) findViewById(R.id.txt_add_dis);
        txtPkgDes = (TextView) findViewById(R.id.txt_pkg_desc);
        txtAddTimeVal = (TextView) findViewById(R.id.txt_add_time_value);
        txtAddChargeVal = (TextView) findViewById(R.id.txt_add_dis_value);
        txtPkgDesVal = (TextView) findViewById(R.id.txt_pkg_desc_value);
        ibtnClose = (ImageButton) findViewById(R.id.ibtn_close);
        txtVehicleName = (TextView) findViewById(R.id.txt_vehicle_name);

        // The font is loaded from the app's assets and, in setTypeface, is applied only to the
        // three label views, not to the value views.
        typeFaceGeosansLight = Typeface.createFromAsset(activity.getApplicationContext().getAssets(),
                "VarelaRound-Regular.ttf");
        setListener();
        setTypeface();
        // setData runs last so every view it fills has already been found.
        setData();

    }

    private void setData() {
        // An empty or null car type id skips the mapping, and the vehicle name keeps the layout's
        // default text.
        if (!TextUtils.isEmpty(packageResponseModel.getCarTypeId())) {

            // The id is trimmed and compared ignoring case. "5" maps to cartype_1 and "2" to "4"
            // map to the matching resource. Any other id leaves the name unchanged.
            if (packageResponseModel.getCarTypeId().trim().equalsIgnoreCase("5")) {

                txtVehicleName.setText(activity.getString(R.string.cartype_1));

            } else if (packageResponseModel.getCarTypeId().trim().equalsIgnoreCase("2")) {

                txtVehicleName.setText(activity.getString(R.string.cartype_2));

            } else if (packageResponseModel.getCarTypeId().trim().equalsIgnoreCase("3")) {

                txtVehicleName.setText(activity.getString(R.string.cartype_3));

            } else if (packageResponseModel.getCarTypeId().trim().equalsIgnoreCase("4")) {

                txtVehicleName.setText(activity.getString(R.string.cartype_4));

            }
        }

        String rentalHours = packageResponseModel.getPackageTime();
        String rentalKM = packageResponseModel.getPackageDistance();

        // The description is set only when both parts are present; time "4" and distance "40" give
        // "4 40". Otherwise the layout's text stays.
        if (!TextUtils.isEmpty(rentalHours) && !TextUtils.isEmpty(rentalKM)) {
            txtPkgDes.setText(rentalHours + " " + rentalKM);
        }

        // Each fare value is passed as-is into the formatted_fare pattern, so its display depends
        // on that resource's format specifier.
        txtPkgDesVal.setText(String.format(activity.getString(R.string.formatted_fare), packageResponseModel.getBaseFare()));
        txtAddChargeVal.setText(String.format(activity.getString(R.string.formatted_fare), packageResponseModel.getAdditionalPerKmFare()));
        // The label texts come from string resources, not from the model, so they are the same for
        // every package.
        txtAddCharge.setText(R.string.additional_km);
        txtAddTime.setText(R.string.additional_minutes);
        txtAddTimeVal.setText(String.format(activity.getString(R.string.formatted_fare), packageResponseModel.getAdditionalPerMinuteFare()));

    }

    private void setListener() {
        ibtnClose.setOnClickListener(new CancelOnClickListener());
    }

    private class CancelOnClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Dismissing is the only action; the model is not changed.
            dismiss();
        }
    }

    private void setTypeface() {
        txtAddCharge.setTypeface(typeFaceGeosansLight);
        txtAddTime.setTypeface(typeFaceGeosansLight);
        txtPkgDes.setTypeface(typeFaceGeosansLight);
    }
}
