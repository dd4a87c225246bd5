/*
 * Shows an unpaid trip from the invoice JSON passed in the TRIP_INVOICE_DATA extra. On Pay now it
 * asks the server for an RSA key for that trip before opening the payment web view. onCreate
 * builds the views, then the listeners, then reads the intent, because setData writes into the
 * views and ibtnLeft comes from the base initUI. Only a key reply with a non-empty key reaches
 * goToPayment, which passes the raw reply and the invoice JSON on.
 */
package com.norvelia.passenger;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvelia.CCAvenuePayment.CCAvenueWebViewActivity;
import com.norvelia.R;
import com.norvelia.model.RSAResponseModel;
import com.norvelia.model.TripInvoiceModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.DateUtils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class PendingPaymentActivity extends AbstractFragmentActivity {

    private TextView txtTripIdValue, txtPickupValue, txtAmountToPayValue, txtDestinationValue, txtPickupTime;
    private Button btnPayNow;
    private Activity activity;
    private ImageView imgDriver;
    private Bundle bundle;
    /**
     * tourId comes from the invoice and is sent as the order id with the key request. invoiceData
     * is the raw JSON forwarded to the payment screen.
     */
    private String tourId, invoiceData;
    private Float finalAmountCollected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_payments);
        activity = this;
        initUI();
        setStatusBar();
        setListeners();
        getIntentData();
    }

    @Override
    public void initUI() {
        super.initUI();
        txtTripIdValue = (TextView) findViewById(R.id.txt_trip_id_title);
        txtPickupValue = (TextView) findViewById(R.id.txt_pickup_value);
        txtAmountToPayValue = (TextView) findViewById(R.id.txt_amount_to_pay_value);
        txtDestinationValue = (TextView) findViewById(R.id.txt_destination_value);
        btnPayNow = (Button) findViewById(R.id.btn_pay_now);
        imgDriver = (ImageView) findViewById(R.id.img_driver);
        txtPickupTime = (TextView) findViewById(R.id.txt_pickup_time);
        // The header views come from super.initUI and are guarded against null.
        if (txtHeader != null)
            txtHeader.setText(activity.getResources().getString(R.string.pending_payment));
        if (txtNotificationCount != null)
            txtNotificationCount.setVisibility(View.GONE);
    }

    private void setListeners() {
        btnPayNow.setOnClickListener(new PayNowClickListener());
        ibtnLeft.setOnClickListener(new onBackClickListener());
    }

    private void setData(TripInvoiceModel invoiceModel) {
        if (!TextUtils.isEmpty(invoiceModel.getUserTourId())) {
            // The trip line is hidden entirely when the invoice has no user trip id. Empty
            // addresses leave the layout's own text in place.
            txtTripIdValue.setText(String.format(activity.getResources().getString(R.string.trip_id_msg), invoiceModel.getUserTourId()));
        } else {
            txtTripIdValue.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(invoiceModel.getSourceAddress())) {
            txtPickupValue.setText(invoiceModel.getSourceAddress());
        }
        if (!TextUtils.isEmpty(invoiceModel.getDestinationAddress())) {
            txtDestinationValue.setText(invoiceModel.getDestinationAddress());
        }
        // The amount text is the currency name, a space, and then the figure from
        // formatFigureToTwoPlaces.
        txtAmountToPayValue.setText(activity.getResources().getString(R.string.currency_name) + " " + CommonUtils.formatFigureToTwoPlaces(invoiceModel.getFinalAmountCollected()));
        // A zero or negative time counts as unset and leaves the time text as it is. Otherwise the
        // time is formatted as day/month/year with 12-hour time and AM/PM.
        if (invoiceModel.getDateTime() > 0)
            txtPickupTime.setText(DateUtils.getInstance().getDateFromLong(invoiceModel.getDateTime(), "dd/MM/yyyy, hh:mm aa"));
        loadDriverImage(invoiceModel.getdPhotoUrl());
    }

    private class PayNowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Without a tour id the tap does nothing. The tour id is passed as the order id, with
            // the mode set to LIVE.
            if (!TextUtils.isEmpty(tourId)){
                callGetRSAKeyApiTask("YOUR_CCAVENUE_ACCESS_CODE",tourId,"LIVE");
            }
        }
    }

    private void goToPayment(String result) {
        Bundle b = new Bundle();
        b.putString("access_code", "YOUR_CCAVENUE_ACCESS_CODE");
        b.putString("merchant_id", "YOUR_CCAVENUE_MERCHANT_ID");
        b.putString("currency", activity.getResources().getString(R.string.currency_ccavenue));
        b.putString("redirect_url", AbstractApiModel.CCAVENUE_REDIRECTION_URL);
        // Redirect and cancel share one URL, so the web view gets the same address for both
        // outcomes.
        b.putString("cancel_url", AbstractApiModel.CCAVENUE_REDIRECTION_URL);
        b.putString("rsa_key_url", AbstractApiModel.CCAVENUE_RSA_KEY_URL);
        // The raw key reply goes on unparsed, together with the invoice JSON.
        b.putString("rsa_response", result);
        b.putString("TRIP_INVOICE_DATA", invoiceData);
        goToActivity(activity, CCAvenueWebViewActivity.class, b);
    }

    private void getIntentData() {
        bundle = getIntent().getExtras();
        // getExtras is null when the intent carries no extras, so this line needs a bundle. A
        // missing or empty invoice leaves the screen unfilled and tourId null, so Pay now does
        // nothing.
        invoiceData = bundle.getString("TRIP_INVOICE_DATA");
        if (!TextUtils.isEmpty(invoiceData)) {
            TripInvoiceModel invoiceModel = new Gson().fromJson(invoiceData, TripInvoiceModel.class);
            tourId = invoiceModel.getTourId();
            finalAmountCollected = invoiceModel.getFinalAmountCollected();
            setData(invoiceModel);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * load image
     */
    private void loadDriverImage(String imgUrl) {
        // The path from the invoice is appended to the server base address and project name. An
        // empty path skips loading and keeps the layout's image.
        String photoUrl = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + imgUrl;
        if (!TextUtils.isEmpty(imgUrl)) {
            Picasso.with(activity).load(photoUrl).fit().error(R.drawable.img_profile_pic).placeholder(R.drawable.progress_animation).into(imgDriver);
        }
    }

    public void callGetRSAKeyApiTask(String accessCode, String orderId, String test_live_id) {
        ApiCallAsyncTask pendingPaymentApiCallAsyncTask = AsyncTaskForRequest.getCCAVENUERSAKey(activity, new GetRSAKeyApiCallResult(), accessCode, orderId, test_live_id);
        // A progress bar is shown while the request runs, and the reply arrives in
        // GetRSAKeyApiCallResult.
        pendingPaymentApiCallAsyncTask.setProgressBarVisible(true);
        pendingPaymentApiCallAsyncTask.execute(pendingPaymentApiCallAsyncTask);
    }

    private class GetRSAKeyApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String result) {
            // A reply containing an HTML page header is treated as a server error page, not a key
            // response.
            if (result.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            } else {
                RSAResponseModel rSAResponseModel = responseParser.getRSAResponseModel(result);
                // A null parse result shows nothing and an empty key shows a try-later message.
                // Only a non-empty key continues to the payment screen.
                if (rSAResponseModel != null) {
                    if (TextUtils.isEmpty(rSAResponseModel.getRsaKey())) {
                        displayToastMessage(activity.getResources().getString(R.string.try_after_sometime));
                    } else {
                        goToPayment(result);
                    }
                }
            }
        }
    }

    public class onBackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

}
