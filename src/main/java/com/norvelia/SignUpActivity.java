/*
 * Registers a new user. onCreate builds the form, wires the listeners and fills the country-code
 * spinner. Tapping sign up checks the network and validates the fields, then either uploads a
 * chosen profile picture first or calls the sign-up API directly. A picture is picked through a
 * dialog, a runtime permission check, a camera or gallery intent and then the cropper, whose
 * output file path is kept in profileImagePath. A successful sign-up stores the returned user in
 * preferences and switches to phone verification or the passenger menu. The form values,
 * cameraImageUri, profileImagePath and profileImageUrl are fields shared across these asynchronous
 * steps.
 */
package com.norvelia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.adapter.CountryCodeAdapter;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.fileupload.FileUploadApiDelegate;
import com.norvelia.fileupload.ProfileImageUploadAsyncTask;
import com.norvelia.model.UserModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.permissions.PermissionDialog;
import com.norvelia.permissions.PermissionUtil;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.AlertDialogMessage;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.Logger;
import com.norvelia.utils.NetworkUtils;
import com.norvelia.utils.ValidationRule;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;

/**
 * This activity is used to sign up new users
 */
@SuppressLint("SetJavaScriptEnabled")
public class SignUpActivity extends AbstractFragmentActivity implements
		AppConstants,
		ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * The activity itself, set in initUI and used as the Context for resources, dialogs and
	 * intents; it is null until initUI runs.
	 */
	private Activity activity;

	private TextView txtPrivacyTerms;
	private Button btnAddCard, btnChangeCard;
	/**
	 * The four pieces of the privacy and terms sentence and their concatenation; the spans are
	 * placed by finding each piece with indexOf in the complete string.
	 */
	private String spannableCompleteString, spannableFirstString,
			spannableSecondString, spannableThirdString,
			spannableForthString;

	private Button btnSignUp;
	/**
	 * Filled by validationsForSigningUp and read by signUp; after a successful sign-up the name,
	 * email and mobile fields are overwritten with the values the server returned.
	 */
	private String firstName, lastName, email, mobile, password, cardNumber,
			cardExpirationDate, cardCVV, countryCode;
	private String creditCardNo;
	/**
	 * Copy of the validated mobile number, which signUp copies back into mobile before it builds
	 * the request.
	 */
	private String phoneNumber;
	private EditText etFirstName, etLastName, etEmail, etMobile, etPassword,
			etConfirmPassword, etReferralCode;
	private Spinner spnCountryId;
	private UserModel userModel;
	private String sessionKey;
	private String userId;
	private String userRole;
	private RelativeLayout rltLayoutCardDetails;
	private String resultDisplayStr = "";
	private String notificationSent;
	private String tipValue;
	private NumberFormat formatter;
	private ImageView imgIconConfirmPassword, imgProfilePic, imgPickPicture,
			imgPickPictureEdit;
    private static final int BRAIN_TREE_GATEWAY_REQUEST_CODE = 8976;
	/**
	 * Request codes that route results in onActivityResult; the camera code also becomes part of
	 * the camera temp file name.
	 */
	private static final int REQUEST_PROFILE_PIC_CROP = 203;
	private static final int REQUEST_PROFILE_PIC_GALLERY = 1002;
	private static final int REQUEST_PROFILE_PIC_CAMERA = 1001;
	/**
	 * Output URI handed to the camera app, kept in a field because the camera result intent is not
	 * read for it; it is also saved in onSaveInstanceState and is the fallback when the cropper
	 * returns no URI.
	 */
	private Uri cameraImageUri;
	private Uri profileGalleryUri;
	/**
	 * Path of the cropped picture; a non-empty value puts the picker dialog into edit mode and
	 * makes sign-up upload the picture first.
	 */
	private String profileImagePath;
	/**
	 * Permission request codes, turned into permission names by PermissionUtil.getPermissionName
	 * and matched again in onRequestPermissionsResult.
	 */
	public static final int PERMISSION_REQUEST_STORAGE = 109;
	public static final int PERMISSION_REQUEST_CAMERA = 102;
	private PermissionDialog permissionDialog;
	private PermissionUtil permissionUtil;
	/**
	 * Request codes remembered when a pick starts, so the same pick can resume after the
	 * permission is granted.
	 */
	private int galleryCode;
	private int cameraCode;
	/**
	 * The Loader task is built from the activity alone and only drives the progress dialog; the
	 * other task performs the upload and reports to ProfileImageUploadResult.
	 */
	private ProfileImageUploadAsyncTask profileImageUploadAsyncTask,
			profileImageUploadAsyncTaskLoader;
	/**
	 * URL of the uploaded picture, sent in the sign-up request; it stays null unless an upload set
	 * it.
	 */
	private String profileImageUrl;
	private ApiCallAsyncTask apiCallAsyncTask;
	private ProgressDialog progressDialog;

	// Life cycle method
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		formatter = ApplicationController.getNumberFormatter();
		// permissionUtil must exist before any picker listener wired in initUI can be tapped.
		permissionUtil = new PermissionUtil();
		initUI();
		setStatusBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Overrides initUI to init the layout
	 */
	@Override
	public void initUI() {
		// super.initUI runs first; txtHeader, ibtnRight and txtNotificationCount used below are
		// inherited fields.
		super.initUI();
		// activity must be set before spannableStringBuilderForPrivacyTerms, which reads resources
		// through it.
		activity = this;
		txtHeader.setText(activity.getResources()
				.getString(R.string.registration));
		ibtnRight.setVisibility(View.INVISIBLE);
		txtPrivacyTerms = (TextView) findViewById(R.id.txt_privacy_terms);
		// Runs after txtPrivacyTerms is found, since it sets that view's text and movement method.
		spannableStringBuilderForPrivacyTerms();
		btnSignUp = (Button) findViewById(R.id.btn_signup_profile);
		etReferralCode = (EditText) findViewById(R.id.et_referral);
		spnCountryId = (Spinner) findViewById(R.id.spn_country_id);
		etFirstName = (EditText) findViewById(R.id.et_firstname);
		etLastName = (EditText) findViewById(R.id.et_lastname);
		etEmail = (EditText) findViewById(R.id.et_email_profile);
		etMobile = (EditText) findViewById(R.id.et_mobile);
		etPassword = (EditText) findViewById(R.id.et_password_profile);
		etConfirmPassword = (EditText) findViewById(R.id.et_confirm_profile);
		btnAddCard = (Button) findViewById(R.id.btn_add_card);
		imgIconConfirmPassword = (ImageView) findViewById(R.id.img_icon_confirm_profile);
		rltLayoutCardDetails = (RelativeLayout) findViewById(R.id.rlt_layout_cardetails);
		txtNotificationCount.setVisibility(View.INVISIBLE);
		rltLayoutCardDetails = (RelativeLayout) findViewById(R.id.rlt_added_card);
		btnChangeCard = (Button) findViewById(R.id.btn_change_card);
		// The view found last, rlt_added_card, is the one hidden here.
		rltLayoutCardDetails.setVisibility(View.GONE);

		imgProfilePic = (ImageView) findViewById(R.id.img_profile_pic);
		imgPickPicture = (ImageView) findViewById(R.id.img_pick_picture);
		imgPickPictureEdit = (ImageView) findViewById(R.id.img_pick_picture_edit);

		// These three run after every findViewById call because they use the views found above.
		setTypeFace();
		setListeners();
		setCountryCodeToSpinner();
	}

	private void setListeners() {
		btnSignUp.setOnClickListener(new SignUpOnClickListener());
		etConfirmPassword.addTextChangedListener(new ConfirmPasswordTextWatcher());
		etPassword.addTextChangedListener(new PasswordTextWatcher());
		// All three image views open the same camera/gallery picker.
		imgProfilePic.setOnClickListener(new UploadProfileImageOnClickListener());
		imgPickPicture.setOnClickListener(new UploadProfileImageOnClickListener());
		imgPickPictureEdit.setOnClickListener(new UploadProfileImageOnClickListener());
		etMobile.addTextChangedListener(new MobileNumberTextWatcher());
	}

	/**
	 * called when result come in activity result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled, so a cancelled camera, gallery or crop leaves the
		// current picture unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_PROFILE_PIC_GALLERY:
					// The picked content URI goes straight to the cropper, which writes its output
					// to the "profile_image" temp file.
					profileGalleryUri = data.getData();
					sendToCropper(profileGalleryUri, "profile_image");
					break;
		
				case REQUEST_PROFILE_PIC_CAMERA:
					// The camera wrote its picture to cameraImageUri, passed as EXTRA_OUTPUT, so
					// the result intent is not read.
					sendToCropper(cameraImageUri, "profile_image");
					break;
		
				case REQUEST_PROFILE_PIC_CROP:
					// The cropper's result; its URI is the output URI set in sendToCropper.
					CropImage.ActivityResult result = CropImage
							.getActivityResult(data);
					Uri profileImageUri = result.getUri();
					if (profileImageUri == null) {
						// Falls back to the camera file when the cropper reports no URI.
						profileImageUri = cameraImageUri;
					}
					// The profile image is only set when the chosen URI has a non-empty path.
					// From Android 7 the Uri is the FileProvider's content:// one, whose path is no
					// file path: the picture is in the temp file of that name.
					if (!TextUtils.isEmpty(profileImageUri.getPath())) {
						// The last path segment is the file name, for example "profile_image", so
						// getTempFile rebuilds the cache path of that same file for either URI
						// scheme.
						setProfileImagePath(getTempFile(profileImageUri.getLastPathSegment()).getPath());
					}
					break;
		
				// Only the "PHONE_NUMBER" extra is read, and an empty string is used when the data
				// or the extra is null.
				case CUSTOM_KEYBOARD_NUMBER_INPUT:
					etMobile.setText(data != null
							&& data.getStringExtra("PHONE_NUMBER") != null ? data
							.getStringExtra("PHONE_NUMBER") : "");
					break;
			}
		}
	}

	/**
	 * Set type face to the views
	 */
	private void setTypeFace() {
		// One typeface instance is shared by the inputs and the terms text; the button gets a
		// second instance created from the same font file.
		Typeface myriadProRegular = createTypeFace("VarelaRound-Regular.ttf");

		etFirstName.setTypeface(myriadProRegular);
		etLastName.setTypeface(myriadProRegular);
		etEmail.setTypeface(myriadProRegular);
		etMobile.setTypeface(myriadProRegular);
		etPassword.setTypeface(myriadProRegular);
		txtPrivacyTerms.setTypeface(myriadProRegular);
		btnSignUp.setTypeface(createTypeFace("VarelaRound-Regular.ttf"));

	}

	/**
	 * 
	 * show privacy policy and terms and condition and provide on clicking event
	 * on privacy policy & terms and condition view
	 */
	private void spannableStringBuilderForPrivacyTerms() {
		// The sentence is intro plus a line break, the privacy label, " and " and the terms label.
		// With pieces "Intro \n", "Privacy", " and " and "Terms", the privacy spans cover 7 to 14
		// (up to where " and " starts) and the terms spans cover 19 to 24, the end. indexOf
		// returns the first match, so the intro text must not itself contain a label or the
		// separator.
		spannableFirstString = activity.getResources().getString(
				R.string.sign_up_screen_privacy_policy)
				+ " \n";
		spannableSecondString = activity
				.getResources()
				.getString(R.string.privacy_policy);
		spannableThirdString = " "
				+ activity.getResources().getString(R.string.and)
				+ " ";
		spannableForthString = activity
				.getResources()
				.getString(R.string.terms_condition);
		spannableCompleteString = spannableFirstString + spannableSecondString
				+ spannableThirdString + spannableForthString;
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
				spannableCompleteString);

		stringBuilder.setSpan(new StyleSpan(Typeface.BOLD),
				spannableCompleteString.indexOf(spannableSecondString),
				spannableCompleteString.indexOf(spannableThirdString),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		stringBuilder.setSpan(new ForegroundColorSpan(
				getResources().getColor(R.color.color_btn)),
				spannableCompleteString.indexOf(spannableSecondString),
				spannableCompleteString.indexOf(spannableThirdString),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		stringBuilder.setSpan(new StyleSpan(Typeface.BOLD),
				spannableCompleteString.indexOf(spannableForthString),
				spannableCompleteString.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		stringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.color_btn)), spannableCompleteString
				.indexOf(spannableForthString), spannableCompleteString
				.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		ClickableSpan privacyClickableSpan = new TermsAndPrivacyClickableSpan(
				true);
		stringBuilder.setSpan(privacyClickableSpan,
				spannableCompleteString.indexOf(spannableSecondString),
				spannableCompleteString.indexOf(spannableThirdString),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		ClickableSpan termsClickableSpan = new TermsAndPrivacyClickableSpan(
				false);
		stringBuilder.setSpan(termsClickableSpan,
				spannableCompleteString.indexOf(spannableForthString),
				spannableCompleteString.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		txtPrivacyTerms.setText(stringBuilder);
		// LinkMovementMethod is what makes taps on the ClickableSpans reach their onClick.
		txtPrivacyTerms.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * 
	 * This class used for on click event on privacy policy & terms and
	 * condition view
	 */
	private class TermsAndPrivacyClickableSpan extends ClickableSpan {

		/**
		 * True opens the privacy policy screen, false the terms and conditions screen.
		 */
		private boolean isPrivacyPolicy;

		/**
		 * 
		 * @param isPrivacyPolicy
		 */
		public TermsAndPrivacyClickableSpan(boolean isPrivacyPolicy) {
			this.isPrivacyPolicy = isPrivacyPolicy;
		}

		@Override
		public void updateDrawState(TextPaint paint) {
			// The link colour is set before super, because ClickableSpan.updateDrawState paints
			// the text with paint.linkColor and underlines it.
			paint.linkColor = getResources().getColor(R.color.privacy_color);
			super.updateDrawState(paint);
		}

		@Override
		public void onClick(View widget) {
			// The SCREEN_NAME extra tells TermsOfServiceActivity which page to show.
			Bundle bundle = new Bundle();
			if (isPrivacyPolicy) {
				bundle.putString("SCREEN_NAME", "PRIVACY_POLICY");
			} else {
				bundle.putString("SCREEN_NAME", "TERMS_AND_CONDITION");
			}
			goToActivity(activity, TermsOfServiceActivity.class, bundle);

		}

	}

	/**
	 * 
	 * @param url
	 */
	private void goToUrl(String url) {
		// Opens the URL in whatever app handles ACTION_VIEW for it.
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);
	}

	/**
	 * 
	 * This method used for get formatted card number
	 */
	private void getFormattedCardNo() {
		// Masks the card number in place, keeping its last two characters: "4111111111111111"
		// becomes "xxxx xxxx xxxx 11"; null or shorter values are left as they are.
		if (cardNumber != null && cardNumber.length() >= 2) {
			cardNumber = "xxxx xxxx xxxx "
					+ cardNumber.substring(cardNumber.length() - 2,
							cardNumber.length());
		}
	}

	/**
	 * 
	 * validations for UI fields of sign up
	 */
	private boolean validationsForSigningUp() {
		// The checks run in a fixed order and only the first failure's message is shown; the
		// method returns true only when every check passes, and as a side effect it fills the form
		// fields used by signUp.
		boolean isValid = false;

		firstName = etFirstName.getText().toString().trim();
		lastName = etLastName.getText().toString().trim();
		email = etEmail.getText().toString().trim();
		mobile = etMobile.getText().toString().trim();
		// The password is not trimmed, so leading and trailing spaces count.
		password = etPassword.getText().toString();

		// Collapses runs of spaces: "Ann   Marie" with three spaces becomes "Ann  Marie" after one
		// pass and "Ann Marie" after the next.
		while (firstName.contains("  ")) {
			firstName = firstName.replace("  ", " ");
		}

		while (lastName.contains("  ")) {
			lastName = lastName.replace("  ", " ");
		}

		ValidationRule validationRule = new ValidationRule();
		AlertDialogMessage alertDialogMessage = new AlertDialogMessage();

		if (firstName.equalsIgnoreCase("")) {
			showDialog(
					activity.getResources().getString(R.string.msg_first_name),
					"", true);

		} else if (!validationRule.isValidFullName(firstName)) {
			showDialog(
					activity.getResources().getString(
							R.string.invalid_first_name), "", true);

		} else if (lastName.equalsIgnoreCase("")) {
			showDialog(
					activity.getResources().getString(R.string.msg_last_name),
					"", true);
		} else if (!validationRule.isValidFullName(lastName)) {
			showDialog(
					activity.getResources()
							.getString(R.string.invalid_last_name), "",
					true);

		} else if (email.equalsIgnoreCase("")) {
			showDialog(
					activity.getResources().getString(R.string.msg_email),
					"", true);
		} else if (!validationRule.isValidEmail(email)) {
			showDialog(
					activity.getResources().getString(R.string.invalid_email),
					"", true);
		} else if (email.contains(" ")){
			showDialog(activity.getResources().getString(R.string.invalid_email),
					"", true);
			
		} else if (mobile.equalsIgnoreCase("")) {
			showDialog(
					activity.getResources().getString(R.string.msg_mobile),
					"", true);

		} else if (mobile.length() != 10) {
			showDialog(
					activity.getResources()
							.getString(R.string.invalid_mobile), "",
					true);
		} else if (password.equalsIgnoreCase("")) {
			showDialog(
					activity.getResources()
							.getString(R.string.msg_password), "", true);
		} else if (!validationRule.isPasswordLengthValid(password)) {
			showDialog(activity.getResources().getString(
					R.string.invalid_password_lenght), "", true);

		} else {

			// The confirm field is compared with the case-sensitive equals, so "Abc" and "abc"
			// differ.
			String confirmPassword = etConfirmPassword.getText().toString();
			if (confirmPassword.equalsIgnoreCase("")) {
				showDialog(activity.getResources().getString(
						R.string.msg_confirm_password), "", true);
			} else if (!password.equals(confirmPassword)) {
				showDialog(activity.getResources().getString(
						R.string.invalid_confirm_password), "", true);
			} else {
				// The country code is the selected spinner item's text, captured only once every
				// check has passed.
				countryCode = spnCountryId.getSelectedItem().toString();
				phoneNumber = mobile;
				isValid = true;
			}
		}

		return isValid;
	}

	/**
	 * Return Uri for provided path
	 * 
	 * @param temp
	 *            - name of temp file
	 * @return - uri for provided file
	 */
	private Uri getTempUri(String temp) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri
			.fromFile(getTempFile(temp)) : CommonUtils.getFileUriForNougat(activity, getTempFile(temp));
	}

	/**
	 * This function returns a temp file in the app's cache directory
	 * 
	 * @param temp
	 *            - name of the file
	 * @return temp file, or null if external storage is not mounted
	 */
	private File getTempFile(String temp) {
		// Prefers the external cache directory and falls back to the internal one. It returns null
		// when external storage is not mounted. createNewFile leaves an existing file as it is, so
		// the same name always maps to the same file.
		File path = null;
		// If Sd card is mounted
		if (isSDCARDMounted()) {

			File f = null;
			if (getExternalCacheDir() != null) {
				f = new File(getExternalCacheDir(), temp);
			} else {
				f = new File(getCacheDir(), temp);
			}

			try {
				f.createNewFile();
			} catch (IOException e) {
				// the file is returned even if it could not be created
			} finally {
				path = f;
			}
		}
		return path;
	}

	/**
	 * This function checks whether SD card is mounted or not
	 * 
	 * @return true if SD card is mounted else return false
	 */
	private boolean isSDCARDMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	private void setCountryCodeToSpinner() {
		// get string array from resource---
		String[] countryList = getResources().getStringArray(
				R.array.array_country_code);
		// set adapter to spinner--
		CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(
				activity, countryList);
		spnCountryId.setAdapter(countryCodeAdapter);
		// set selection by country code---

		spnCountryId.setSelection(CommonUtils.getInstance()
				.getCountryCodePosition("+91", activity));
	}

	/**
	 * This function to show any alert dialog
	 * 
	 * @param message
	 *            - message to show
	 * @param action
	 *            - for when dialog dismiss broadcast custom action .
	 * @param isCancelable
	 *            - either dialog could be cancelable or not
	 */

	private void showDialog(String message, String action, boolean isCancelable) {
		// Shows a single-OK dialog whose callback DialogDelegate ignores; the cancelable flag is
		// applied after show.
		CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity,
				activity.getResources().getString(R.string.ok), message, action,
				new DialogDelegate());
		commonInfoDialog.show();
		commonInfoDialog.setCancelable(isCancelable);
	}

	/**
	 * This inner class use to do the nothing
	 */
	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String message) {

		}

	}

	/**
	 * Updates the confirm password icon when the confirm password changes
	 */
	private class ConfirmPasswordTextWatcher implements TextWatcher {

		/**
		 * Mirrors PasswordTextWatcher so the icon reflects a match whichever field changes; a
		 * match needs both fields non-empty and exactly equal.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String password = etPassword.getText().toString();
			if (s.toString().equals(password)
					&& !s.toString().equalsIgnoreCase("")) {
				imgIconConfirmPassword
						.setImageResource(R.drawable.img_confirm_password_matched);
			} else {
				imgIconConfirmPassword
						.setImageResource(R.drawable.icon_confirm_password_profile);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

	/**
	 * Updates the confirm password icon when the password changes
	 */
	private class PasswordTextWatcher implements TextWatcher {

		/**
		 * Compares the new password with the confirm field, the reverse of
		 * ConfirmPasswordTextWatcher.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String password = etConfirmPassword.getText().toString();
			if (s.toString().equals(password)
					&& !s.toString().equalsIgnoreCase("")) {
				imgIconConfirmPassword
						.setImageResource(R.drawable.img_confirm_password_matched);
			} else {
				imgIconConfirmPassword
						.setImageResource(R.drawable.icon_confirm_password_profile);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

	// sign up api result
	private class SignUpApiCallResult implements ApiCallAsyncTaskDelegate {

		SignUpApiCallResult() {
		}

		@Override
		public void apiCallResult(String data) {
			// A null model means the response did not parse as a user, and the screen is left as
			// it is.
			userModel = responseParser.getUserModel(data);

			if (userModel != null) {
				// Dismisses the upload's progress dialog if it is still showing.
				if (profileImageUploadAsyncTaskLoader != null
						&& profileImageUploadAsyncTaskLoader
								.isProgressDialogVisible())
					profileImageUploadAsyncTaskLoader.dismissProgressDailog();

				appPreferenceManager.setUserData(data);

				Logger.debug("Login Response received");

				sessionKey = userModel.getApiSessionKey();
				// userRole is fixed to "5" here, so the IS_PASSENGER extra below is always true.
				userRole = "5";
				userId = userModel.getUserId();
				firstName = userModel.getFirstName();
				lastName = userModel.getLastName();
				email = userModel.getEmail();
				mobile = userModel.getPhoneNo();
				profileImageUrl = userModel.getPhotoUrl();
				notificationSent = userModel.getNotificationStatus();
				tipValue = userModel.getTip();
				// Clears any stored card number for the new account.
				appPreferenceManager.setCreditCardNo("");
				appPreferenceManager.setUserData(data);
				appPreferenceManager.setSessionKey(sessionKey);
				appPreferenceManager.setUserRole(userRole);
				appPreferenceManager.setUserId(userId);
				appPreferenceManager.setFirstName(firstName);
				appPreferenceManager.setLastName(lastName);
				appPreferenceManager.setEmail(email);
				appPreferenceManager.setMobile(mobile);
				appPreferenceManager.setNotificationSent(notificationSent);
				appPreferenceManager.setTipValue(tipValue);

				// Only an explicit false from isVerified leads to phone verification; null or true
				// goes to the passenger menu.
				if (userModel != null && userModel.isVerified() != null
						&& !userModel.isVerified()) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("IS_PASSENGER",
							userRole.equalsIgnoreCase("5"));
					switchToActivity(activity, PhoneVerificationActivity.class,
							bundle);
				} else {
					switchToActivity(activity, PassengerMenuActivity.class,
							null);
				}
			}
		}
	}

	/**
	 * On sign up button click listener
	 */
	private class SignUpOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Without a network, a toast is shown and validation is not even run.
			if (!NetworkUtils.getInstance().isNetworkAvailable(activity)) {
				Toast.makeText(
						activity,
						getResources().getString(
								R.string.no_internet_connection),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (validationsForSigningUp()) {
				// With a picture chosen, signUp is called later from ProfileImageUploadResult once
				// the upload returns a URL.
				if (!TextUtils.isEmpty(profileImagePath)) {
					uploadProfileImage();
				} else {
					signUp(false);
				}
			}
		}
	}

	private void uploadProfileImage() {
		if (profileImagePath != null) {
			// The loader task only shows the progress dialog; the upload task sends the file as
			// part "fileName" to the server base address plus the upload path, and execute
			// receives the task itself as its parameter.
			profileImageUploadAsyncTaskLoader = new ProfileImageUploadAsyncTask(
					activity);
			profileImageUploadAsyncTask = new ProfileImageUploadAsyncTask(
					new ProfileImageUploadResult(), null);
			profileImageUploadAsyncTask.addFilePart("fileName",
					profileImagePath);
			profileImageUploadAsyncTask
					.setFileUploadUrl(AbstractApiModel.SERVER_BASE_IP
							+ AbstractApiModel.USER_IMAGE_UPLOAD);
			profileImageUploadAsyncTask.setActivity(activity);
			profileImageUploadAsyncTaskLoader.initProgressDialog(true);
			profileImageUploadAsyncTaskLoader.showDialog();
			profileImageUploadAsyncTask
					.execute(profileImageUploadAsyncTask);
		}
	}

	private class ProfileImageUploadResult implements FileUploadApiDelegate {

		@Override
		public void preExecute() {

		}

		@Override
		public void publishProgress(Integer[] values) {

		}

		@Override
		public void postExecute(String result) {
			// A null result does nothing. A body that starts like an HTML page is taken as a
			// server error page. Otherwise the parsed URL must be non-empty before signUp(true)
			// runs.
			if (result != null) {
				if (result.contains("<!DOCTYPE html><html><head>")) {
					displayToastMessage(activity.getResources().getString(
							R.string.something_went_wrong));
					if (profileImageUploadAsyncTaskLoader != null)
						profileImageUploadAsyncTaskLoader.dismissProgressDailog();
				} else {
					if (profileImageUploadAsyncTaskLoader != null)
						profileImageUploadAsyncTaskLoader.dismissProgressDailog();
					profileImageUrl = responseParser
							.getProfileImageUrl(result);
					if (!TextUtils.isEmpty(profileImageUrl)) {
						signUp(true);
					}
				}
			}

		}

		@Override
		public void onError(String error) {
			// On error only the progress dialog is closed; no sign-up follows.
			profileImageUploadAsyncTaskLoader.dismissProgressDailog();
		}

	}

	/**
	 * Removes a leading zero from the mobile number
	 */
	private class MobileNumberTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each change removes one leading zero, and the edit fires this watcher again, so
			// "007" keeps losing zeros until it reads "7".
			if (etMobile.getText().toString().startsWith("0")) {
				etMobile.setText(etMobile.getText().delete(0, 1));
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

	/**
	 * Makes call to sign up user
	 */
	private void signUp(boolean isUploadImage) {
		try {
			// mobile is reset from the value validationsForSigningUp saved in phoneNumber.
			mobile = phoneNumber;
			UserModel userModel = new UserModel();
			userModel.setFirstName(firstName);
			userModel.setLastName(lastName);
			userModel.setEmail(email);
			userModel.setPhoneNo(mobile);
			userModel.setPhoneNoCode(countryCode);
			userModel.setPassword(password);
			userModel.setPhotoUrl(profileImageUrl);

			// A blank referral code is sent as an empty string.
			if (etReferralCode.getText() != null
					&& etReferralCode.getText().toString().trim().length() > 0) {
				userModel.setReferralCode(etReferralCode.getText().toString()
						.trim());
			} else {
				userModel.setReferralCode("");
			}
			userModel.setPhoneNo(mobile);
			userModel.setPhoneNoCode(countryCode);
			// The card flag is copied from preferences.
			if (appPreferenceManager.getIsCardAvailable()) {
				userModel.setCardAvailable(true);
			} else {
				userModel.setCardAvailable(false);
			}
			apiCallAsyncTask = AsyncTaskForRequest.getSignUpApiTask(userModel,
					activity, new SignUpApiCallResult());
			// After an upload, the request runs without its own progress bar, since the upload
			// dialog has just been dismissed.
			if (!isUploadImage) {
				apiCallAsyncTask.setProgressBarMessage(activity.getResources()
						.getString(R.string.register_wait));
				apiCallAsyncTask.setProgressBarCancellable(false);
				apiCallAsyncTask.setProgressBarVisible(true);
			}else{
				apiCallAsyncTask.setProgressBarVisible(false);
			}
			
			// The task is passed to its own execute, the same pattern as the upload task.
			apiCallAsyncTask.execute(apiCallAsyncTask);
		} catch (Exception e) {
		}
	}

	public class UploadProfileImageOnClickListener implements
			View.OnClickListener {

		@Override
		public void onClick(View v) {
			showImagePickerDialog(REQUEST_PROFILE_PIC_CAMERA,
					REQUEST_PROFILE_PIC_GALLERY, "profile", activity);

		}
	}

	/**
	 * setImageURI(null) comes first because ImageView skips reloading when given the URI it
	 * already shows, and every crop reuses the same temp file. An empty path restores the default
	 * picture; either way the pick icons are updated.
	 */
	public void setProfileImagePath(String imagePath) {
		this.profileImagePath = imagePath;
		if (!TextUtils.isEmpty(imagePath)) {
			imgProfilePic.setImageURI(null);
			imgProfilePic.setImageURI(Uri.parse(imagePath));
		} else{
			imgProfilePic
					.setImageResource(R.drawable.img_profile_pic);
		}
		manageProfileEditStatus();
	}

	/**
	 * Item 0 is camera, 1 gallery and 2 remove, which appears only when a picture exists. On API
	 * 23 and above a missing permission is requested and the pick resumes in
	 * onRequestPermissionsResult with the request code saved here before the check.
	 */
	public void showImagePickerDialog(final int cameraRequestCode,
			final int galleryRequestCode, String mode, final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String[] items;
		if (isProfilePicEdit()) {
			builder.setTitle(activity
					.getString(R.string.image_upload_edit_title));
			items = new String[] {
					activity.getString(R.string.pick_from_camera),
					activity.getString(R.string.pick_from_gallery),
					activity.getString(R.string.remove_profile_image), };
		} else {
			builder.setTitle(activity.getString(R.string.image_upload_title));
			items = new String[] {
					activity.getString(R.string.pick_from_camera),
					activity.getString(R.string.pick_from_gallery), };
		}

		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {

				switch (item) {
					case 0:
						cameraCode = cameraRequestCode;
						Logger.debug("Camera is clicked");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (ContextCompat.checkSelfPermission(activity,
									permissionUtil
											.getPermissionName(PERMISSION_REQUEST_CAMERA)) != PackageManager.PERMISSION_GRANTED) {
		
								permissionUtil.checkSelfPermission(activity,
										permissionUtil
												.getPermissionName(PERMISSION_REQUEST_CAMERA),
										PERMISSION_REQUEST_CAMERA);
		
							} else {
								takeProfilePictureFromCamera(cameraRequestCode, activity);
							}
						} else {
							takeProfilePictureFromCamera(cameraRequestCode, activity);
						}
						break;
					case 1:
						galleryCode = galleryRequestCode;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (ContextCompat.checkSelfPermission(
									activity,
									permissionUtil
											.getPermissionName(PERMISSION_REQUEST_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
		
								permissionUtil.checkSelfPermission(activity,
										permissionUtil
												.getPermissionName(PERMISSION_REQUEST_STORAGE),
										PERMISSION_REQUEST_STORAGE);
		
							} else {
								takePictureFromGallery(galleryRequestCode, activity);
		
							}
						} else {
							takePictureFromGallery(galleryRequestCode, activity);
		
						}
						Logger.debug("Gallery is clicked");
						break;
					case 2:
						removeProfilePic();
						break;
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * This method shows camera applications
	 * 
	 * @param activity
	 */
	private void takeProfilePictureFromCamera(int requestCode, Activity activity) {
		// EXTRA_OUTPUT makes the camera write the full picture to the temp URI, which is stored in
		// cameraImageUri for onActivityResult.
		Intent cameraIntent = new Intent();
		cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		String imageFileName = getCameraImageName(requestCode);
		cameraImageUri = getTempUri(imageFileName);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
		startActivityForResult(cameraIntent, requestCode);
	}

	private String getCameraImageName(int requestCode) {
		// The name comes from the request code, so 1001 gives "1001_norveLia_camera.jpeg". Each
		// capture overwrites the one before.
		String imageFileName= requestCode + "_norveLia_camera.jpeg";
		return imageFileName;
	}

	/**
	 * This method shows gallery applications
	 * 
	 * @param requestCode
	 */
	private void takePictureFromGallery(int requestCode, Activity activity) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(
				Intent.createChooser(intent, "Select Picture"), requestCode);
	}

	/**
	 * Sends an image uri to the cropper
	 * 
	 * @param pickImageResultUri
	 */
	public void sendToCropper(Uri pickImageResultUri, String fileName) {
		// Crops to a fixed 1:1 square, saves JPEG at quality 50 to the temp file named by
		// fileName, and reports back under REQUEST_PROFILE_PIC_CROP; a null URI starts no crop.
		if (pickImageResultUri != null) {
			Intent cropIntent = CropImage
					.activity(pickImageResultUri)
					.setAspectRatio(1, 1)
					.setFixAspectRatio(true)
					.setGuidelines(CropImageView.Guidelines.ON)
					.setActivityTitle("Cropper").setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
					.setOutputCompressQuality(50).setOutputUri(getTempUri(fileName))
					.getIntent(activity);
			startActivityForResult(cropIntent,
					REQUEST_PROFILE_PIC_CROP);
		}
	}

	/**
	 * Shows the plain pick icon with no picture and the edit icon when one is chosen.
	 */
	private void manageProfileEditStatus() {
		if (isProfilePicEdit()) {
			imgPickPicture.setVisibility(View.GONE);
			imgPickPictureEdit.setVisibility(View.VISIBLE);
		} else {
			imgPickPicture.setVisibility(View.VISIBLE);
			imgPickPictureEdit.setVisibility(View.GONE);
		}
	}

	private boolean isProfilePicEdit() {
		return !TextUtils.isEmpty(profileImagePath);
	}

	/**
	 * Deletes the cropped file, then setProfileImagePath("") restores the default picture and the
	 * icons.
	 */
	private void removeProfilePic() {
		if (!TextUtils.isEmpty(profileImagePath)) {
			deleteProfilePic();
		}

		manageProfileEditStatus();
		setProfileImagePath("");
	}
	
	private void deleteProfilePic() {
		File file = new File(profileImagePath);
		boolean deleted = file.delete();
		if (deleted) {

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved because the activity may be recreated while the camera app runs, and the camera
		// result needs this URI.
		if (cameraImageUri != null)
			outState.putString("cameraImageUri", cameraImageUri.toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the camera URI saved in onSaveInstanceState.
		if (savedInstanceState.containsKey("cameraImageUri"))
			cameraImageUri = Uri.parse(savedInstanceState
					.getString("cameraImageUri"));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// A grant resumes the pending pick with its saved request code. A denial with a rationale
		// due requests again. A denial without one shows a dialog that leads to the app settings.
		// Only the first entry of grantResults is read, since each request asks for one
		// permission.
		switch (requestCode) {
			case PERMISSION_REQUEST_STORAGE:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takePictureFromGallery(galleryCode, activity);
				} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (shouldShowRequestPermissionRationale(permissions[0])) {
							permissionUtil
									.checkSelfPermission(
											activity,
											permissionUtil
													.getPermissionName(PERMISSION_REQUEST_STORAGE),
											PERMISSION_REQUEST_STORAGE);
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
									&& !shouldShowRequestPermissionRationale(permissions[0])) {
								showPermissionDialog(activity
										.getResources()
										.getString(
												R.string.storage_permission));
		
							}
						}
					}
				}
				break;
			case PERMISSION_REQUEST_CAMERA:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takeProfilePictureFromCamera(cameraCode, activity);
				} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (shouldShowRequestPermissionRationale(permissions[0])) {
							permissionUtil
									.checkSelfPermission(
											activity,
											permissionUtil
													.getPermissionName(PERMISSION_REQUEST_CAMERA),
											PERMISSION_REQUEST_CAMERA);
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
									&& !shouldShowRequestPermissionRationale(permissions[0])) {
								showPermissionDialog(activity
										.getResources().getString(
												R.string.camera_permission));
		
							}
						}
					}
				}
				break;
	
		}
	}

	/**
	 * The dialog's allow button opens the app settings and its cancel button closes the app's
	 * activities.
	 */
	private void showPermissionDialog(String msg) {
		permissionDialog = new PermissionDialog(activity, msg,
				new AllowClickListener(), new CancelClickListener());

		if (permissionDialog != null && !permissionDialog.isShowing()) {
			permissionDialog.show();
		}
	}

	private class CancelClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (permissionDialog != null && permissionDialog.isShowing()) {
				permissionDialog.dismiss();
				// finishAffinity finishes this activity and the activities below it in the task
				// that share its affinity.
				finishAffinity();
	
			}
	
		}
	}

	private class AllowClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (permissionDialog != null && permissionDialog.isShowing()) {
				permissionDialog.dismiss();
				goToSettings();
	
			}
		}
	}

	private void goToSettings() {
		// The package: URI opens this app's details page; the flags start it in a new task and
		// keep it out of history and the recents list.
		Intent myAppSettings = new Intent(
				android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
		myAppSettings.setData(Uri
				.parse("package:" + activity.getPackageName()));
		myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(myAppSettings);
	}
}
