/*
 * Shows the user's referral code and the rewards for referrer and friend, and shares an invitation
 * text with a store link. The screen first reads cached credit details from preferences so the
 * share button can work at once, then asks the server for fresh details. A successful reply
 * replaces the in-memory model, rewrites the cached JSON and the rounded credit balance that the
 * menu header reads, and fills the reward and code texts.
 */
package com.norvelia.fragment.passenger;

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

public class ReferFriendsFragment extends AbstractFragment{
    private Activity activity;
    private View view;
    private Button btnReferNow;
    private TextView txtReferString,txtReferCode;
    private CreditModel creditModel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view=inflater.inflate(R.layout.fragment_referral,null);
        activity=getActivity();
        initView(view);
        String referModel= appPreferenceManager.getCreditDetailsData();
        // Cached details give the share button a referral code before the server replies; with no
        // cached data the model stays null and the button does nothing.
        creditModel=new Gson().fromJson(referModel,CreditModel.class);
        creditApiCall();
        return view;
    }

    public void initView(View view){
    super.initUI(view);
    txtHeader.setText(getResources().getString(R.string.menu_refer_friends));
    btnReferNow=(Button)view.findViewById(R.id.btn_refer_now);
    txtReferString=(TextView)view.findViewById(R.id.txt_refer_string);
    txtReferCode=(TextView)view.findViewById(R.id.txt_refer_code);

    ibtnRefresh.setVisibility(View.GONE);
    btnReferNow.setOnClickListener(new onReferNowClick());
    }
    private class onReferNowClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The share only happens once a referral code is known, from the cache or from the API
            // reply.
            if (creditModel!=null&&creditModel.getReferralCode()!=null)
            {
                final String appPackageName = activity.getPackageName();
                String referalApplicationLink = "https://play.google.com/store/apps/details?id=" + appPackageName;
                // The literal token "referralCode" in the string resource is swapped for the
                // user's code, then the friend's benefit and, after a blank line, the store link
                // are appended.
                String referText   = getString(R.string.refer_text).replace("referralCode",creditModel.getReferralCode());
                String referedUserCredit=creditModel.getReceiverBenefit()+"";
                referText=referText+" "+referedUserCredit;
                referText=referText+"\n\n"+Html.fromHtml(referalApplicationLink);
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/plain");
                email.putExtra(Intent.EXTRA_TEXT, referText);
                activity.startActivity(email);
            }


        }
    }

    public void goToPlayStore() {
        String packageName = activity.getPackageName();
        // The market scheme hands the package id to an installed store app.
        Uri playStore = Uri.parse("market://details?id=" + packageName);
        Intent goToPlayStore = new Intent(Intent.ACTION_VIEW, playStore);
        startActivity(goToPlayStore);
    }

    private void referApp(String message) {

    }
    private void creditApiCall(){
        ApiCallAsyncTask apiTask = AsyncTaskForRequest.getCreditBalanceApiTask(activity, new ReferCreditApiResult());
        apiTask.setProgressBarMessage(activity.getString(R.string.please_wait));
        apiTask.setProgressBarVisible(true);
        // The task is passed as its own execute argument; the delegate receives the raw response
        // string.
        apiTask.execute(apiTask);
    }
    private class ReferCreditApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {

            CreditModel creditModel=new Gson().fromJson(result,CreditModel.class);
            // A reply that parses to null leaves the cached data, balance and texts untouched.
            if (creditModel!=null)
            {
                ReferFriendsFragment.this.creditModel=creditModel;
                appPreferenceManager.setCreditDetailsData(result);
                // The balance is rounded to the nearest whole number before it is cached, so 12.6
                // becomes "13" in preferences.
                int creditScore=(int)Math.round(creditModel.getCredit());
                appPreferenceManager.setCreditBalance(""+creditScore);
                // Replaces "myAmount" with currency plus sender benefit, with no space, and
                // "friendAmount" with currency, a space and the receiver benefit; both amounts go
                // through formatWholeNumber.
                txtReferString.setText(activity.getResources().getString(R.string.refer_string).replace("myAmount",activity.getResources().getString(R.string.currency_name)+formatWholeNumber(creditModel.getSenderBenefit())).replace("friendAmount",activity.getResources().getString(R.string.currency_name)+" "+formatWholeNumber(creditModel.getReceiverBenefit())));
                txtReferCode.setText(creditModel.getReferralCode());
            }


            }

    }

    /**
     * Pattern "#0" keeps no decimals and rounds half-even: 12.5 gives "12", 13.5
     * gives "14". Locale.US symbols keep the output free of locale-specific digits.
     */
    public String formatWholeNumber(double toBeTruncated) {
        String truncatedVal;

        Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("#0", otherSymbols);

        truncatedVal = myFormatter.format(toBeTruncated);

        return truncatedVal;
    }
}
