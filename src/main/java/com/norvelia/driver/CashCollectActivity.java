/*
 * Shows the driver the fare breakdown of a finished trip and records that the passenger paid in
 * cash. onCreate rebuilds an EndTripModel from the END_TRIP_JSON extra, fills the amount, invoice,
 * discount, wallet and tax views, and keeps the other extras for the invoice screen. Pressing the
 * button opens a confirm dialog, and its answer reaches DialogCommunicationDelegate, which calls
 * callCashCollectApi. Once the server reports payment status 200, EndTripApiCallResult opens
 * JobHistoryInvoiceActivity and marks the tour ended. The back key does not leave this screen.
 */
package com.norvelia.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonMessageDialog;
import com.norvelia.model.EndTripModel;
import com.norvelia.model.EndTripPaymentModel;
import com.norvelia.model.MessageModel;
import com.norvelia.model.TourDetailModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragmentActivity;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CashCollectActivity extends AbstractFragmentActivity{
    private Button btnCashCollected;
    private EditText etActualAmount;
    private TextView txtCurrencyAmount,txtTotalInvoice,txtRemainingDiscount,txtPromocodeDiscount,txtWalletAdjustment,txtMinusSymbol;
    private TextView txtTotalTaxValue, txtPromocodeDiscountLabel;
    /**
     * Amount due, taken from the trip JSON; it is both the prefilled text and the value sent to
     * the server, whatever is typed into etActualAmount.
     */
    private double amountToCollect;
    private Activity activity;
    private DialogCommunicationDelegate dialogCommunicationDelegate;
    private CommonMessageDialog commonMessageDialog;
    private int invoiceTotal,promoCodeDiscount,remainingPromoDiscount, walletNegative;
    private EndTripModel endTripModel;
    private DecimalFormat decimalFormat;
    private String tripStatus, tourId, userTourId, tripDateTime;
    private String passengerFirstName,passengerLastName;
    private double sLat,sLng,dLat,dLng;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_collect);
        // END_TRIP_JSON must hold an EndTripModel as JSON, and every amount shown below is read
        // from this parsed model.
        String fareJson = getIntent().getStringExtra("END_TRIP_JSON");
        endTripModel = new Gson().fromJson(fareJson, EndTripModel.class);
        activity = CashCollectActivity.this;
        initUI();
        setListeners();
        getValueFromBundle();
        // The click listener passes this delegate to each confirm dialog it builds, so the
        // dialog's answer comes back through it.
        dialogCommunicationDelegate = new DialogCommunicationDelegate();
        // Locale.US symbols with '.' as separator and the pattern "0.00" give every amount two
        // decimals whatever the device locale, e.g. 12.5 becomes "12.50" and 7 becomes "7.00".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');

        decimalFormat = new DecimalFormat("0.00",otherSymbols);
        decimalFormat.setMaximumFractionDigits(2);
        amountToCollect = endTripModel.getAmountToCollect();
        double invoiceTotal = endTripModel.getInvoiceTotal();
        double promoCodeDiscount = endTripModel.getPromoCodeDiscount();
        endTripModel.getUsedCredits().doubleValue();
        double remainingPromoDiscount = endTripModel.getRemainingPromoDiscount();
        double walletAdjustment = endTripModel.getUsedCredits();
        double totalTaxAmount = endTripModel.getTotalTaxAmount();
        txtCurrencyAmount.setText(""+decimalFormat.format(amountToCollect));
        etActualAmount.setText(""+decimalFormat.format(amountToCollect));
        txtTotalInvoice.setText(getString(R.string.currency_name)+" "+decimalFormat.format(invoiceTotal));
        txtRemainingDiscount.setText(getString(R.string.currency_name) + " " + decimalFormat.format(remainingPromoDiscount));
        txtWalletAdjustment.setText(getString(R.string.currency_name) + " " +decimalFormat.format(walletAdjustment));
        txtTotalTaxValue.setText(getString(R.string.currency_name) + " "+decimalFormat.format(totalTaxAmount));

        // The promo code row appears only for a discount above zero; otherwise both its label and
        // value are removed from the layout with GONE.
        if(promoCodeDiscount>0.0)
        {
            txtPromocodeDiscountLabel.setVisibility(View.VISIBLE);
            txtPromocodeDiscount.setVisibility(View.VISIBLE);
            txtPromocodeDiscount.setText(getString(R.string.currency_name)+" "+decimalFormat.format(promoCodeDiscount));

        }else{
            txtPromocodeDiscountLabel.setVisibility(View.GONE);
            txtPromocodeDiscount.setVisibility(View.GONE);
        }
        // Wallet credit is shown as a sign plus an amount: a positive value keeps the text set
        // above behind a "-", a negative value is shown negated behind a "+" (for example -3.5
        // shows "+" and "3.50"), and zero hides the sign while the amount still reads 0.00.
        if(walletAdjustment>0.0)
        {
            txtMinusSymbol.setText("-");
        }else{
            txtMinusSymbol.setText("+");
            if(walletAdjustment!=0.0){
                txtWalletAdjustment.setText(activity.getResources().getString(R.string.currency_name) +" "+decimalFormat.format(-1.0 * walletAdjustment));
            }else{
                txtMinusSymbol.setVisibility(View.INVISIBLE);
            }
        }
        // Stores the amount due back on the model as the cash still to be collected.
        endTripModel.setCashToBeCollected(amountToCollect);
        // Puts the cursor after the prefilled amount so typing continues at its end.
        etActualAmount.setSelection(etActualAmount.getText().length());
        setStatusBar();
    }
    /**
     * Reads the trip extras that are later passed on to the invoice screen; a missing trip_status
     * becomes an empty string and missing coordinates default to 0.0.
     */
    private void getValueFromBundle()
    {
        tourId = getIntent().getStringExtra("tourId");
        userTourId = getIntent().getStringExtra("userTourId");
        tripDateTime = getIntent().getStringExtra("tripDateTime");
        tripStatus = getIntent().getStringExtra("trip_status");
        if(tripStatus == null){
            tripStatus = "";
        }
        passengerFirstName = getIntent().getStringExtra("PASSENGER_FIRST_NAME");
        passengerLastName = getIntent().getStringExtra("PASSENGER_LAST_NAME");
        sLat = getIntent().getDoubleExtra("S_LAT", 0.0);
        sLng = getIntent().getDoubleExtra("S_LNG", 0.0);
        dLat = getIntent().getDoubleExtra("D_LAT", 0.0);
        dLng = getIntent().getDoubleExtra("D_LNG", 0.0);
    }
    private void setListeners()
    {
        btnCashCollected.setOnClickListener(new CashCollectedOnClickListener());
    }
    @Override
    public void initUI() {
        super.initUI();
        txtNotificationCount.setVisibility(View.GONE);
        txtCurrencyAmount = (TextView) findViewById(R.id.txt_currency_amount);
        txtTotalInvoice = (TextView) findViewById(R.id.txt_invoice_total_value);
        txtPromocodeDiscount = (TextView) findViewById(R.id.txt_promocode_discount_value);
        txtWalletAdjustment = (TextView) findViewById(R.id.txt_wallet_deduction_value);
        txtRemainingDiscount = (TextView) findViewById(R.id.txt_remaining_promocode_discount_value);
        txtCurrencyAmount = (TextView) findViewById(R.id.txt_currency_amount);
        btnCashCollected = (Button) findViewById(R.id.btn_cash_collected);
        etActualAmount = (EditText) findViewById(R.id.et_actual_amount);
        txtMinusSymbol = (TextView) findViewById(R.id.txt_minus_synbol_view);
        txtPromocodeDiscountLabel = (TextView) findViewById(R.id.txt_promocode_discount);
        txtTotalTaxValue = (TextView) findViewById(R.id.txt_total_tax_value);
        ibtnLeft.setVisibility(View.GONE);
        txtHeader.setText(R.string.collect_cash);
    }
    /**
     * Sends a new EndTripModel rather than the one from the intent, carrying only the cash fields,
     * tour id, distance and waiting time; the result delegate keeps this request model.
     */
    private void callCashCollectApi()
    {

        EndTripModel endTripTempModel = new EndTripModel();
        endTripTempModel.setCashCollected(amountToCollect);
        endTripTempModel.setCashReceived(true);
        endTripTempModel.setCashToBeCollected(amountToCollect);
        endTripTempModel.setTourId(endTripModel.getTourId());
        endTripTempModel.setDistance(endTripModel.getDistance());
        endTripTempModel.setWaitingTime(endTripModel.getWaitingTime());

        // The task is executed with itself as its parameter, and the response comes back in
        // EndTripApiCallResult.apiCallResult.
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getTripEndApiCallAsyncTask(endTripTempModel, this, new EndTripApiCallResult(endTripTempModel));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }
    private class EndTripApiCallResult implements ApiCallAsyncTaskDelegate {
        private EndTripModel endTripModel;
        public EndTripApiCallResult(EndTripModel endTripModel)
        {
            this.endTripModel = endTripModel;
        }

        @Override
        public void apiCallResult(String result) {

            // A response containing an HTML page header is treated as a server error page: a toast
            // is shown and nothing is parsed.
            if(result.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(CashCollectActivity.this, getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            }else{
                // When responseParser yields no success model the response is ignored; otherwise
                // the same text is parsed again as an EndTripPaymentModel.
                MessageModel messageModel = responseParser.getSuccessModel(result);
                if(messageModel!=null) {
                    EndTripPaymentModel endTripPaymentModel = new Gson().fromJson(result,EndTripPaymentModel.class);

                    // Only payment status 200 moves on: the message is shown, the invoice screen
                    // is opened and the tour's stored status becomes "ended"; any other code
                    // leaves the driver on this screen.
                    if(endTripPaymentModel.getPaymentStatusCode() == 200)
                    {
                        Toast.makeText(CashCollectActivity.this,endTripPaymentModel.getMessage(),Toast.LENGTH_SHORT).show();
                        gotoTourInvoiceActivity(endTripModel);
                        TourDetailModel.updateTourStatus(tourId, "ended");
                    }
                }
            }
        }
    }
    private class CashCollectedOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            // The driver confirms first; the delegate then tells the server the cash was collected.
            commonMessageDialog = new CommonMessageDialog(activity, getString(R.string.no), getString(R.string.yes),
                    getString(R.string.driver_cash_collected_msg), "cash_collect", dialogCommunicationDelegate);
            commonMessageDialog.show();
        }
    }
    /**
     * Builds the invoice screen's bundle from the extras read in getValueFromBundle, with CARD set
     * to false.
     */
    private void gotoTourInvoiceActivity(EndTripModel endTripModel)
    {
        Bundle bundle = new Bundle();
        bundle.putString("tripDateTime",tripDateTime);
        bundle.putString("tourId",tourId);
        bundle.putString("userTourId",userTourId);
        bundle.putString("PASSENGER_FIRST_NAME", passengerFirstName);
        bundle.putString("PASSENGER_LAST_NAME", passengerLastName);
        bundle.putDouble("S_LAT", sLat);
        bundle.putDouble("S_LNG", sLng);
        bundle.putDouble("D_LAT", dLat);
        bundle.putDouble("D_LNG", dLng);
        bundle.putBoolean("CARD", false);
        switchToActivity(CashCollectActivity.this,JobHistoryInvoiceActivity.class,bundle);
    }
    @Override
    public void onBackPressed() {
        Toast.makeText(CashCollectActivity.this,R.string.please_collect_cash_or_not_received_and_end_trip,Toast.LENGTH_SHORT).show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Receives the confirm dialog's answer as a string.
     */
    public class DialogCommunicationDelegate implements CommunicationInterface
    {
        @Override
        public void setCommunication(String result) {
            try {
                // The dialog is dismissed first, whatever the answer.
                if (commonMessageDialog != null && commonMessageDialog.isShowing()) {
                    commonMessageDialog.dismiss();
                }
                // Only the "cash_collect" tag that the click listener gave to the dialog leads on;
                // the amount field is checked for being non-empty, but its text is not what gets
                // sent.
                if (result.equalsIgnoreCase("cash_collect")){
                    if (etActualAmount.getText().toString() != null && etActualAmount.getText().toString().trim().length() > 0) {
                        // Before the call the intent's model is marked paid: nothing left to
                        // collect, the old status code and message cleared, and the cash-received
                        // flag set.
                        endTripModel.setAmountToCollect(0.0);
                        endTripModel.setPaymentStatusCode(null);
                        endTripModel.setMessage(null);
                        endTripModel.setCashToBeCollected(amountToCollect);
                        endTripModel.setCashReceived(true);
                        callCashCollectApi();
                    }
                }
            }catch(Exception e){

            }
        }
    }
}
