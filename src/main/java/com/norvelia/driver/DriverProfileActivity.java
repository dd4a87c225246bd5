/*
 * Shows the driver's profile: onCreate binds the views, then getDriverInfo requests the user info
 * from the server with a progress message. GetDriverProfileApiCallResult fills the fields from the
 * response and caches it in appPreferenceManager, or falls back to the cached JSON when the
 * response cannot be parsed. setData then fills the text fields, loads the photo and selects the
 * country code, so the spinner gets its adapter only once data is available.
 */
package com.norvelia.driver;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.norvelia.R;
import com.norvelia.adapter.CountryCodeAdapter;
import com.norvelia.model.UserModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class DriverProfileActivity extends AbstractFragmentActivity {
    private EditText etFirstName,etLastName,etMobile,etEmailProfile;
    private ImageView imgProfilePic;
    private Spinner spnCountryCode;
    private ApiCallAsyncTask driveProfileApiCallAsyncTask;
    private Activity activity;
    private UserModel userModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_driver_profile);
        initUI();
        getDriverInfo();
    }
    @Override
    public void initUI() {
        super.initUI();
        activity = this;
        txtNotificationCount.setVisibility(View.GONE);
        txtHeader.setText(activity.getResources().getString(R.string.profile));
        ibtnRight.setImageResource(R.drawable.icon_edit_profile);
        ibtnRight.setVisibility(View.GONE);
        imgProfilePic =(ImageView) findViewById(R.id.img_profile_pic);
        etFirstName = (EditText) findViewById(R.id.et_firstname);
        etLastName = (EditText) findViewById(R.id.et_lastname);
        etEmailProfile = (EditText) findViewById(R.id.et_email_profile);
        etMobile = (EditText) findViewById(R.id.et_mobile);
        spnCountryCode = (Spinner) findViewById(R.id.spn_country_code);
        // The country code spinner is disabled and not clickable, so it only displays the code
        // chosen in setCountryCodeToSpinner.
        spnCountryCode.setEnabled(false);
        spnCountryCode.setClickable(false);
        // An empty model keeps userModel non-null until the server response replaces it.
        userModel = new UserModel();
        setHeaderTypeface();
        setStatusBar();
    }
    private void setCountryCodeToSpinner()
    {
        String []countryList = getResources().getStringArray(R.array.array_country_code);
        CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(activity, countryList);
        spnCountryCode.setAdapter(countryCodeAdapter);
        // Selects the row whose position CommonUtils finds for the model's phone code.
        spnCountryCode.setSelection(CommonUtils.getInstance().getCountryCodePosition(userModel.getPhoneNoCode(),activity));
    }
    private void getDriverInfo()
    {
        driveProfileApiCallAsyncTask = AsyncTaskForRequest.getUserInfoAsyncTask(activity, new GetDriverProfileApiCallResult());
        // The task is told to show a progress bar with the wait message while the request runs.
        driveProfileApiCallAsyncTask.setProgressBarVisible(true);
        driveProfileApiCallAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.user_details_wait));
        driveProfileApiCallAsyncTask.execute(driveProfileApiCallAsyncTask);
    }
    private class GetDriverProfileApiCallResult implements ApiCallAsyncTaskDelegate
    {
        @Override
        public void apiCallResult(String result) {
            // A null model from responseParser means the response could not be used, and the
            // cached copy is tried next.
            userModel = responseParser.getUserModel(result);
            Logger.debug("user Details--->> " + result);
            if(userModel == null) {
                String  userModelJson = appPreferenceManager.getUserData();
                // On a first launch with no cached copy, the stored data may be absent, and
                // the fields are then left empty.
                userModel = new Gson().fromJson(userModelJson,UserModel.class);
                if(userModel != null) {
                    setData(userModel);
                }
            }else{
                // Only a parsed response is cached, as raw text, so the fallback above reads the
                // last response that parsed.
                appPreferenceManager.setUserData(result);
                setData(userModel);
            }
        }
    }
    private void setData(UserModel userModel)
    {
        etFirstName.setText(userModel.getFirstName());
        etLastName.setText(userModel.getLastName());
        etEmailProfile.setText(userModel.getEmail());
        etMobile.setText(userModel.getPhoneNo());
        loadDriverImage(userModel.getPhotoUrl());
        setCountryCodeToSpinner();
    }
    private void loadDriverImage(String imageUrl)
    {
        // The model's photo path is appended to the server base IP and project name; the image is
        // loaded only when that path is non-empty, and Picasso shows the progress animation until
        // it arrives.
        String photoUrl = AbstractApiModel.SERVER_BASE_IP+AbstractApiModel.SERVER_BASE_PROJECT_NAME+imageUrl;
        if(!TextUtils.isEmpty(imageUrl))
        {
            String imageName = photoUrl;
            Picasso.with(activity)
                    .load(imageName)
                    .placeholder(R.drawable.progress_animation)
                    .into(imgProfilePic);
        }
    }
}
