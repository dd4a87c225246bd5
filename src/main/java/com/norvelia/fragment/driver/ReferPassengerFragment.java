/*
 * Shows a driver the referral code and the passenger and driver rewards fetched from the credit
 * API, and lets them share an invitation. onCreateView inflates the layout, binds the views in
 * initView, then starts the credit request. That request's callback stores the parsed CreditModel,
 * which the share button reads later. Until a parseable response arrives, creditModel is null and
 * tapping the share button does nothing.
 */
package com.norvelia.fragment.driver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.model.CreditModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragment;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ReferPassengerFragment extends AbstractFragment {

    private View view;
    private TextView txtReferString;
    private TextView txtReferCode;
    private TextView txtReferStringPassenger;
    private Button btnReferNow;
    /**
     * Set only by the credit API callback; it is null until a parseable response arrives, and the
     * share button reads it afterwards.
     */
    private CreditModel creditModel;
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.fragment_referral_passenger, null);
        // Cached here because the API callback and the click handler use it to reach resources and
        // start activities.
        activity = getActivity();

        initView(view);
        // Runs after initView, so the TextViews that the callback writes to are already bound.
        creditApiCall();
        return view;
    }

    public void initView(View view) {

        super.initUI(view);

        txtHeader.setText(getResources().getString(R.string.menu_refer_passenger));
        btnReferNow = (Button) view.findViewById(R.id.btn_refer_now);
        txtReferString = (TextView) view.findViewById(R.id.txt_refer_string);
        txtReferCode = (TextView) view.findViewById(R.id.txt_refer_code);
        txtReferStringPassenger = (TextView) view.findViewById(R.id.txt_refer_string_passenger);
        ibtnRefresh.setVisibility(View.GONE);
        btnReferNow.setOnClickListener(new onReferNowClick());

    }

    public void goToPlayStore() {
        String packageName = activity.getPackageName();
        Uri uri = Uri.parse("market://details?id=" + packageName);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void referApp(String shareContent) {

    }

    private class onReferNowClick implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Sharing needs the referral code, so the click is ignored until the credit model and
            // its code are loaded.
            if (creditModel != null && creditModel.getReferralCode() != null) {
                String packageName = activity.getPackageName();
                String url = "https://play.google.com/store/apps/details?id=" + packageName;
                // Replaces the literal word referralCode in the string resource with the code,
                // then appends the receiver benefit and the store link. Html.fromHtml returns a
                // Spanned, which concatenation turns back into plain text.
                String shareContent = getString(R.string.refer_text).replace("referralCode", creditModel.getReferralCode()) + " " + creditModel.getReceiverBenefit() + "\n\n" + Html.fromHtml(url);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                sendIntent.setType("text/plain");
                // Sent as plain text with ACTION_SEND, so the system lets the user pick any app
                // that accepts shared text.
                activity.startActivity(sendIntent);
            }
        }
    }

    private class ReferCreditApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            // An HTML page instead of JSON is treated as a server error. Only a toast is shown,
            // and creditModel keeps its previous value.
            if (result.contains("<!DOCTYPE html><html><head>")) {
                displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
            } else {
                Gson gson = new Gson();
                creditModel = gson.fromJson(result, CreditModel.class);
                if (creditModel != null) {
                    txtReferCode.setText(creditModel.getReferralCode());
                    // Fills the two placeholders of driver_refer_pass_msg in order: the receiver
                    // benefit, then the sender benefit followed by a percent sign. Both are
                    // rounded to whole numbers.
                    txtReferString.setText(String.format(activity.getString(R.string.driver_refer_pass_msg), formatWholeNumber(creditModel.getReceiverBenefit()), formatWholeNumber(creditModel.getSenderBenefit()) + "%"));

                }
            }
        }
    }

    private void creditApiCall() {

        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new ReferCreditApiResult());
        apiCallAsyncTask.setProgressBarMessage(activity.getString(R.string.please_wait));
        apiCallAsyncTask.setProgressBarVisible(true);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Rounds to a whole number, using US symbols so the digits do not depend on
     * the device locale, e.g. 12.6 gives "13".
     */
    public String formatWholeNumber(double figureToFormat) {
        Locale current = Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        // The #0 pattern keeps no fraction digits, and DecimalFormat rounds half-even by default,
        // so 12.5 gives "12" and 13.5 gives "14".
        DecimalFormat myFormatter = new DecimalFormat("#0", otherSymbols);
        return myFormatter.format(figureToFormat);
    }
}
