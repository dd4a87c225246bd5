/*
 * Shows one of four text pages chosen by the SCREEN_NAME extra: privacy policy, about us, refund
 * policy, or terms and conditions for any other value. The same name sets the header title and is
 * sent to the content API, and the result handler loads the matching field of the parsed response
 * into a WebView as HTML. When the parser reports an error, its dialog's OK button closes the
 * activity.
 */
package com.norvelia;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.norvelia.model.MixResponseModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.networking.ResponseParser;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.AlertDialogMessage;

public class TermsOfServiceActivity extends AbstractFragmentActivity {

private WebView mWebView;
/**
 * Page key from the SCREEN_NAME extra; it selects the header title, the API request and the
 * response field, and stays null when the extra is absent.
 */
private String screenName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        if(getIntent().hasExtra("SCREEN_NAME")) {
            screenName = getIntent().getStringExtra("SCREEN_NAME");
        }
        initUI();
        setStatusBar();
    }

    @Override
    public void initUI() {
        super.initUI();
        ibtnRight.setVisibility(View.INVISIBLE);
        txtNotificationCount.setVisibility(View.GONE);
        setHeaderTypeface();
        loadWebView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void loadWebView(){
        mWebView = (WebView) findViewById(R.id.wv_terms_of_use);
        // Enabled so scripts inside the returned HTML can run.
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Values are compared ignoring case, and anything unmatched falls through to the terms
        // title, mirroring the branch chosen in ApiCallResult.
        if(screenName.equalsIgnoreCase("PRIVACY_POLICY")) {
            txtHeader.setText(getResources().getString(R.string.privacy_policy));
        }else if(screenName.equalsIgnoreCase("ABOUT_US")) {
            txtHeader.setText(getResources().getString(R.string.about_us));

        }else if(screenName.equalsIgnoreCase("REFUND_POLICY")) {
            txtHeader.setText(getResources().getString(R.string.refund_policy));
        } else {
            txtHeader.setText(getResources().getString(R.string.terms_condition));
        }
        callApi();
    }

    private void callApi(){
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getAboutUsAsyncTaskModel(this, screenName, new ApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class ApiCallResult implements ApiCallAsyncTaskDelegate
    {

        @Override
        public void apiCallResult(String json) {

            ResponseParser responseParser = new ResponseParser(TermsOfServiceActivity.this);
            // Set before parsing so any error dialog the parser raises finishes this activity when
            // its OK button is pressed.
            responseParser.setAlertDialogListener(new ErrorAlertDialogListener());
            MixResponseModel tempModel = responseParser.getResponseModel(json);
            // A null model leaves the WebView empty.
            if(tempModel != null)
            {
                if(screenName.equalsIgnoreCase("PRIVACY_POLICY")) {
                    // Content is loaded as inline HTML with a UTF-8 encoding and no base URL,
                    // so the text is used as-is rather than base64.
                    mWebView.loadDataWithBaseURL(null, tempModel.getPrivacyPolicy(), "text/html", "UTF-8", null);
                }else if(screenName.equalsIgnoreCase("ABOUT_US")) {
                    mWebView.loadDataWithBaseURL(null, tempModel.getAboutUs(), "text/html", "UTF-8", null);
                }else if(screenName.equalsIgnoreCase("REFUND_POLICY")) {
                    mWebView.loadDataWithBaseURL(null, tempModel.getRefundPolicy(), "text/html", "UTF-8", null);
                }else {
                    mWebView.loadDataWithBaseURL(null, tempModel.getTermsConditions(), "text/html", "UTF-8", null);
                }
            }
        }
    }


    private class ErrorAlertDialogListener implements AlertDialogMessage.AlertDialogListener
    {

        @Override
        public void onAlertDialogOkButtonListener() {
            finish();
        }
    }
}
