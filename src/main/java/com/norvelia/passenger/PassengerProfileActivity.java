/*
 * Shows the signed-in passenger's saved profile read-only, lets them switch into an edit mode to
 * change names, mobile number, country code and photo, and saves the changes to the server. Stored
 * user JSON is parsed into userModel and copied into the widgets by setUserDetails. The Update
 * button validates the fields, then either uploads the cropped photo first, whose callback then
 * calls editProfile, or calls editProfile directly. A successful save writes the user JSON back to
 * preferences and redraws the screen. A photo goes through the picker dialog, a runtime permission
 * check, the camera or gallery, and the cropper, and ends as a cache file path in
 * profileImagePath. The flags isEditingTrue, isImageUpdated and isImageRemoved tie these steps
 * together.
 */
package com.norvelia.passenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.LoginActivity;
import com.norvelia.R;
import com.norvelia.adapter.CountryCodeAdapter;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.fileupload.FileUploadApiDelegate;
import com.norvelia.fileupload.ProfileImageUploadAsyncTask;
import com.norvelia.model.MessageModel;
import com.norvelia.model.UserModel;
import com.norvelia.networking.AbstractApiModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.permissions.PermissionDialog;
import com.norvelia.permissions.PermissionUtil;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.Logger;
import com.norvelia.utils.NetworkUtils;
import com.norvelia.utils.ValidationRule;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

/**
 * Implements the permission callback so that camera and storage answers come back to
 * onRequestPermissionsResult, which resumes the chosen picker action.
 */
public class PassengerProfileActivity extends AbstractFragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	private EditText etFirstName;
	private EditText etLastName;
	private EditText etEmailProfile;
	private Uri profileGalleryUri;
	/**
	 * True once a cropped photo is chosen and not yet saved; it decides whether Update uploads the
	 * image before the profile call.
	 */
	private boolean isImageUpdated = false;
	private String passengerFirstName;
	private String passengerLastName;
	private EditText etMobile;
	private Button btnUpdateProfile;
	private Activity activity;
	private String passengerMobile;
	private String passengerName;
	private String passengerEmail;
	private Spinner spnCountryCode;
	private Button btnAddCard;
	private Button btnChangeCard;
	private TextView txtCardNumberTemp;
	/**
	 * Set by the "remove" picker option; editProfile and the success handler then send and store
	 * an empty photo URL instead of profileImageUrl.
	 */
	private boolean isImageRemoved = false;
	private ImageView imgProfilePic;
	private ImageView imgPickPicture;
	private ImageView imgPickPictureEdit;
	/**
	 * Edit mode flag, read by manageEditingScreen and onBackPressed.
	 */
	private boolean isEditingTrue = false;
	/**
	 * Server-relative photo path, either from the stored user or from the upload response;
	 * loadProfileImage prefixes it with the server address.
	 */
	private String profileImageUrl;
	private UserModel userModel;
	private AppPreferenceManager appPreferenceManager;
	private String formattedCardNumber;
	private boolean isCardChanged = false;

	/**
	 * Used only to show and dismiss the progress dialog during an upload; the task below does the
	 * actual upload.
	 */
	private ProfileImageUploadAsyncTask profileImageUploadAsyncTaskLoader;
	private ProfileImageUploadAsyncTask profileImageUploadAsyncTask;
	private ApiCallAsyncTask apiCallAsyncTask;
	/**
	 * Number shown at the last setUserDetails; the save handler compares the new number with it to
	 * detect a changed mobile.
	 */
	private String phoneNumberBeforeUpdate;
	private PermissionUtil permissionUtil;
	/**
	 * Request codes that PermissionUtil maps to permission names; onRequestPermissionsResult
	 * switches on them.
	 */
	public static final int PERMISSION_REQUEST_CAMERA = 102;
	public static final int PERMISSION_REQUEST_STORAGE = 109;
	/**
	 * The picker's activity request codes, kept so the camera or gallery can be started once the
	 * permission is granted.
	 */
	private int cameraCode;
	private int galleryCode;
	private PermissionDialog permissionDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passenger_profile);
		permissionUtil=new PermissionUtil();
		initUI();
		setListeners();
		// Needs appPreferenceManager, which initUI creates.
		setUserDetailsFromAppPrefs();
		// The spinner gets its adapter only here, so the selection set inside setUserDetails is
		// applied again against the loaded list.
		setCountryCodeToSpinner();
		setStatusBar();
		// isEditingTrue is still false here, so the screen opens read-only.
		manageEditingScreen();
		
	}

	@Override
	public void onBackPressed() {
		hideKeyboard(etFirstName);

		if (isEditingTrue) {
			setUserDetailsFromAppPrefs();
			isImageRemoved = false;
			isImageUpdated = false;
			isEditingTrue=false;
			manageEditingScreen();

		} else {
			super.onBackPressed();
		}

	}

	/**
	 * Replaces userModel with the stored JSON parsed by Gson, so the screen always shows what was
	 * last saved locally.
	 */
	private void setUserDetailsFromAppPrefs() {
		Gson gson=new Gson();
		userModel=gson.fromJson(appPreferenceManager.getUserData(),UserModel.class);
		Logger.debug("setUserDetailsFromAppPrefs--->>"+appPreferenceManager.getUserData());
		setUserDetails(userModel);
	}

	@Override
	public void initUI() {
		super.initUI();
		// Set before any use below, since dialogs, adapters and preferences all take this
		// reference.
		activity = this;
		txtNotificationCount.setVisibility(View.GONE);
		
		
		txtHeader.setText(activity.getResources().getString(R.string.profile));
		ibtnRight.setImageResource(R.drawable.icon_edit_profile);
		ibtnEditProfile.setVisibility(View.VISIBLE);

		
		imgProfilePic = (ImageView) findViewById(R.id.img_profile_pic);
		etFirstName = (EditText) findViewById(R.id.et_firstname);
		etLastName = (EditText) findViewById(R.id.et_lastname);
		etEmailProfile = (EditText) findViewById(R.id.et_email_profile);
		etMobile = (EditText) findViewById(R.id.et_mobile);
		btnUpdateProfile = (Button) findViewById(R.id.btn_update_profile);
		spnCountryCode = (Spinner) findViewById(R.id.spn_country_code);

		spnCountryCode.setEnabled(false);
		spnCountryCode.setClickable(false);
		txtCardNumberTemp = (TextView) findViewById(R.id.txt_card_no_temp);
		btnAddCard = (Button) findViewById(R.id.btn_add_card);
		btnChangeCard = (Button) findViewById(R.id.btn_change_card);
		
		imgProfilePic = (ImageView) findViewById(R.id.img_profile_pic);
		imgPickPicture = (ImageView) findViewById(R.id.img_pick_picture);
		imgPickPictureEdit = (ImageView) findViewById(R.id.img_pick_picture_edit);

		// Placeholder only; setUserDetailsFromAppPrefs replaces it with the stored user.
		userModel = new UserModel();
		appPreferenceManager = new AppPreferenceManager(activity);

		setHeaderTypeface();
		setStatusBar();

	}

	/**
	 * All three photo views share one listener that opens the image picker.
	 */
	private void setListeners() {

		ibtnEditProfile.setOnClickListener(new EditProfileOnClickListener());
		btnUpdateProfile.setOnClickListener(new UpdateProfileOnClickListener());
		ibtnLeft.setOnClickListener(new LeftButtonOnClickListener());
		imgProfilePic.setOnClickListener(new UploadProfileImageOnClickListener());
		imgPickPicture.setOnClickListener(new UploadProfileImageOnClickListener());
		imgPickPictureEdit.setOnClickListener(new UploadProfileImageOnClickListener());
		etMobile.addTextChangedListener(new MobileNumberTextWatcher());

	}


	private void setCountryCodeToSpinner() {
		String[] countryList = getResources().getStringArray(R.array.array_country_code);
		CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(activity, countryList);
		spnCountryCode.setAdapter(countryCodeAdapter);
		spnCountryCode.setSelection(CommonUtils.getInstance().getCountryCodePosition(userModel.getPhoneNoCode(), activity));
	}

	
	/**
	 * Copies the model into the fields and widgets and records phoneNumberBeforeUpdate. The photo
	 * is passed as coming from the server, so Picasso loads it.
	 */
	private void setUserDetails(UserModel userModel) {
		phoneNumberBeforeUpdate = userModel.getPhoneNo();
		passengerFirstName = userModel.getFirstName();
		passengerLastName = userModel.getLastName();
		passengerName = passengerFirstName + " " + passengerLastName;
		passengerEmail = userModel.getEmail();
		passengerMobile = userModel.getPhoneNo();
		
		etFirstName.setText(passengerFirstName);
		etLastName.setText(passengerLastName);
		
		etEmailProfile.setText(passengerEmail);
		etMobile.setText(passengerMobile);
		spnCountryCode.setSelection(CommonUtils.getInstance().getCountryCodePosition(userModel.getPhoneNoCode(), activity));

		profileImageUrl = userModel.getPhotoUrl();
		setProfileImagePath(profileImageUrl,true);
		
		// Any exception while reading the stored card number counts as no card.
		try {
			formattedCardNumber = appPreferenceManager.getCreditCardNo();
		} catch (Exception e) {
			formattedCardNumber = "";
		}

		// A non-empty card number shows the change button; null or empty shows the add button.
		if (formattedCardNumber != null && formattedCardNumber.length() != 0) {
			txtCardNumberTemp.setVisibility(View.VISIBLE);
			btnChangeCard.setVisibility(View.VISIBLE);
			btnAddCard.setVisibility(View.GONE);
		} else {
			txtCardNumberTemp.setVisibility(View.GONE);
			btnChangeCard.setVisibility(View.GONE);
			btnAddCard.setVisibility(View.VISIBLE);
		}
		
	}


	/**
	 * Besides validating, this stores the trimmed names and mobile in the passenger fields that
	 * editProfile and the save handler later send and store.
	 */
	private boolean validationsForSigningUp() {

		passengerFirstName = etFirstName.getText().toString().trim();
		passengerLastName = etLastName.getText().toString().trim();
		passengerMobile = etMobile.getText().toString().trim();
		
		
		// Collapses runs of spaces: "a   b" becomes "a  b" on the first pass and "a b" on the
		// second.
		while (passengerFirstName.contains("  "))
			passengerFirstName = passengerFirstName.replace("  ", " ");

		while (passengerLastName.contains("  "))
			passengerLastName = passengerLastName.replace("  ", " ");

		
		
		ValidationRule validationRule = new ValidationRule();

		boolean isValid = false;

		// Checks run in order and only the first failing rule shows its dialog; the method then
		// returns false. The email is neither checked nor sent.
		if (passengerFirstName.equalsIgnoreCase("")) {

			
			showDialog(activity.getResources().getString(R.string.msg_first_name), "", true);
			
		}else if (passengerLastName.equalsIgnoreCase("")){
		
			showDialog(activity.getResources().getString(R.string.msg_last_name), "", true);
				
		}else if (passengerMobile.equalsIgnoreCase("")){
			
			showDialog(activity.getResources().getString(R.string.msg_mobile), "", true);
		}else if ((!validationRule.isValidFullName(passengerFirstName))) {
			
			showDialog(activity.getResources().getString(R.string.invalid_first_name), "", true);
		} else if ((!validationRule.isValidFullName(passengerLastName))){
			
			showDialog(activity.getResources().getString(R.string.invalid_last_name), "", true);
		}else if ((passengerMobile.length() != 10)) {
			
			showDialog(activity.getResources().getString(R.string.invalid_mobile), "", true);
		} else {
			isValid = true;
			
		}
		return isValid;
		
	}

	/**
	 * The action string reaches DialogDelegate when the dialog reports back; "edit_success"
	 * triggers the logout there.
	 */
	private void showDialog(String message, String action, boolean isCancellable) {

		CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity,
				activity.getResources().getString(R.string.ok),
				message, action, new DialogDelegate());
		commonInfoDialog.show();
		commonInfoDialog.setCancelable(isCancellable);
	}


	/**
	 * Runs only when profileImagePath is not null, which after a crop is the local cache file
	 * path.
	 */
	private void uploadProfileImage() {
		if (this.profileImagePath != null) {
			profileImageUploadAsyncTaskLoader = new ProfileImageUploadAsyncTask(activity);
			profileImageUploadAsyncTask = new ProfileImageUploadAsyncTask(new ProfileImageUploadResult(), null);
			profileImageUploadAsyncTask.addFilePart("fileName",this.profileImagePath);
			profileImageUploadAsyncTask.setFileUploadUrl(AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.USER_IMAGE_UPLOAD);
			profileImageUploadAsyncTask.setActivity(activity);
			profileImageUploadAsyncTaskLoader.initProgressDialog(false);
			profileImageUploadAsyncTaskLoader.showDialog();
			
			// The profile save is not started here; editProfile runs from postExecute once the
			// upload returns the new image path.
			profileImageUploadAsyncTask.execute(profileImageUploadAsyncTask);
		}
	}


	private class ProfileImageUploadResult implements FileUploadApiDelegate {

		
		@Override
		public void preExecute() {


		}

		@Override
		public void publishProgress(Integer[] uploadProgress) {

		}

		@Override
		public void postExecute(String result) {
			

			if (result != null) {
				
				if (profileImageUploadAsyncTaskLoader != null) {
					profileImageUploadAsyncTaskLoader.dismissProgressDailog();
				}
				

				// An HTML page in the response is treated as a server error. Anything else is
				// parsed for the image path, which editProfile then sends.
				if (result.contains("<!DOCTYPE html><html><head>")) {
					
					displayToastMessage(activity.getResources().getString(R.string.something_went_wrong));
					
				}else{
					profileImageUrl = responseParser.getProfileImageUrl(result);
					
					editProfile();
				}
				
			}
		}

		@Override
		public void onError(String errorMessage) {
			if (profileImageUploadAsyncTaskLoader != null) {
				profileImageUploadAsyncTaskLoader.dismissProgressDailog();
			}

		}


	}


	private class EditProfileApiCallResult implements ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String result) {
			MessageModel messageModel = null;
			// A Tomcat error page in the response is treated as a failure and only a toast is
			// shown.
			if (result
					.contains("<!DOCTYPE html><html><head><title>Apache Tomcat/8.0.26 - Error report</title><style type=\"text/css\">H1 {font-family:Tahoma,Arial,sans")) {
				
				Toast.makeText(activity, activity.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
				
			} else {
				// Dismisses the upload's progress dialog if one was created; when an upload came
				// first, editProfile hid this call's own progress bar.
				if (profileImageUploadAsyncTaskLoader != null) {
					profileImageUploadAsyncTaskLoader.dismissProgressDailog();
				}
				
				messageModel = responseParser.getSuccessModel(result);

				if (messageModel == null) {
					Logger.debug("Message Model = null");
				} else {

					
					// Only a message of type "SUCCESS", in any case, updates the local data; other
					// types are only logged.
					if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
						
						isCardChanged = false;
						isImageUpdated = false;

						String countryCode = spnCountryCode.getSelectedItem().toString();
						String strNewMobile=etMobile.getText().toString();
						boolean isMobileChanged;
						// A mobile number that differs from the one loaded marks the user
						// unverified and leads to a forced logout.
						if(!phoneNumberBeforeUpdate.equals(strNewMobile)){
							isMobileChanged=true;
						}else{
							isMobileChanged=false;
						}
						Gson gson=new Gson();
						
						// Updates the activity's userModel, not the request model built in
						// editProfile, and then stores it as the user JSON so the next load shows
						// the saved values.
						userModel.setFirstName(passengerFirstName);
						userModel.setLastName(passengerLastName);
						
						userModel.setPhoneNo(strNewMobile);
						userModel.setFullName(passengerFirstName + " " + passengerLastName);


						appPreferenceManager.setFirstName(passengerFirstName);
						appPreferenceManager.setLastName(passengerLastName);
						appPreferenceManager.setMobile(strNewMobile);
						
						if (!isImageRemoved) {
							userModel.setPhotoUrl(profileImageUrl);
						} else {
							userModel.setPhotoUrl("");
						}
						userModel.setPhoneNoCode(countryCode);
						
						// A changed mobile is stored as unverified.
						userModel.setVerified(!isMobileChanged);
						
						Logger.debug("ON save profile success---->"+gson.toJson(userModel));
						appPreferenceManager.setUserData(gson.toJson(userModel));
						
						// For user role "5" a broadcast with this action tells other receivers
						// that the profile changed.
						if(appPreferenceManager.getUserRole().equalsIgnoreCase("5")){
							Intent intent=new Intent();
							intent.setAction("com.example.passengers.UserProfieUpdateBroadcastReceiver");
							sendBroadcast(intent);
						}
						

						// Redraws from the saved model; this also sets phoneNumberBeforeUpdate to
						// the new number.
						setUserDetails(userModel);

						isEditingTrue = false;
						manageEditingScreen();

						
						// After a mobile change the dialog cannot be cancelled and carries
						// "edit_success", so closing it logs the user out; otherwise the server's
						// first message is shown and can be cancelled.
						if (isMobileChanged) {
							showDialog(activity.getResources().getString(R.string.reverify_mobileno), "edit_success", !isMobileChanged);
						} else {
							showDialog(messageModel.getMessages()[0], "", !isMobileChanged);
						}

					} else {
						
						Logger.debug("api result is error");
					}

				}
			}

		}


	}

	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String result) {
			// Clears every stored preference and the activity stack, then opens LoginActivity.
			// Other results are ignored.
			if (result.equalsIgnoreCase("edit_success")) {
				appPreferenceManager.clearAllData();
				clearActivityStack();
				switchToActivity(activity, LoginActivity.class, null);
			}
		}
	}

	
	private class LeftButtonOnClickListener implements OnClickListener {

		
		@Override
		public void onClick(View v) {

			
			// Goes through onBackPressed, so in edit mode the header's left button cancels editing
			// instead of leaving.
			onBackPressed();
		}

		
	}
	
	public class UpdateProfileOnClickListener implements OnClickListener {

		
		@Override
		public void onClick(View v) {


			// Checks the network first, then validates; only then is the upload or the save
			// started.
			if (!NetworkUtils.getInstance().isNetworkAvailable(activity)){
				Toast.makeText(activity, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
				
			} else{

				if (validationsForSigningUp()) {
					
					
			
					// With a new photo the upload runs first and chains into editProfile; without
					// one the profile is saved straight away.
					if (isImageUpdated) {
						uploadProfileImage();
					} else{
						
						editProfile();
					}
					
				}
			}
		}


	}

	public class UploadProfileImageOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// Uses the profile request codes, which onActivityResult matches to send the picture
			// on to the cropper.
			showImagePickerDialog(REQUEST_PROFILE_PIC_CAMERA, REQUEST_PROFILE_PIC_GALLERY, "profile", activity);

		}

	}


	private class EditProfileOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Enters edit mode; leaving it happens through back or a successful save.
			isEditingTrue = true;
			manageEditingScreen();
			
		}

	}

	

	public void showImagePickerDialog(final int cameraRequestCode, final int galleryRequestCode, String type, final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String[] items = null;

		
			// The third "remove" item, index 2 below, is offered only while a photo path is set.
			if (isProfilePicEdit()) {
				
				builder.setTitle(activity.getString(R.string.image_upload_edit_title));
				items = new String[] {
						activity.getString(R.string.pick_from_camera),
						activity.getString(R.string.pick_from_gallery),
						activity.getString(R.string.remove_profile_image) };
			} else {
			
				builder.setTitle(activity.getString(R.string.image_upload_title));
				items = new String[] {
						activity.getString(R.string.pick_from_camera),
						activity.getString(R.string.pick_from_gallery) };
				
			}
	

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case 0:
					// Stored before the permission check so onRequestPermissionsResult can start
					// the camera with the same code.
					cameraCode=cameraRequestCode;
					Logger.debug("Camera is clicked");

					
					// From API 23 the permission is requested at run time if missing; below that
					// it was granted at install, so the camera starts directly.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						
						if(ContextCompat.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_CAMERA))!= PackageManager.PERMISSION_GRANTED){
							
							permissionUtil.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_CAMERA), PERMISSION_REQUEST_CAMERA);
						}else{
							
							takeProfilePictureFromCamera(cameraRequestCode, activity);
						}		
					
					} else {
						takeProfilePictureFromCamera(cameraRequestCode, activity);
					}
					break;
				case 1:
					// Kept for onRequestPermissionsResult, the same way as the camera code.
					galleryCode=galleryRequestCode;
						
						
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if(ContextCompat.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_STORAGE))!= PackageManager.PERMISSION_GRANTED){
							
							permissionUtil.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_STORAGE), PERMISSION_REQUEST_STORAGE);
						}else{
							takePictureFromGallery(galleryRequestCode, activity);
						}
					}else{
						takePictureFromGallery(galleryRequestCode, activity);
					}
						
						
					break;
								
				case 2:
					removeProfileImageTemporarily();
					break;
				default:
					break;
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}

	/**
	 * File the camera app writes to; it is saved across activity recreation because the camera
	 * result may arrive after the activity was destroyed.
	 */
	private Uri cameraImageUri;

	/**
	 * The camera writes the full image to the temp Uri given as EXTRA_OUTPUT, so onActivityResult
	 * reads it from cameraImageUri rather than from the result intent.
	 */
	private void takeProfilePictureFromCamera(int requestCode, Activity activity) {
		Intent cameraIntent = new Intent();

		cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		String imageFileName = getCameraImageName(requestCode);
		cameraImageUri = getTempUri(imageFileName);

		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
		startActivityForResult(cameraIntent, requestCode);

	}

	private String getCameraImageName(int requestCode) {
		// Code 1001 gives "1001_norvelia_camera.jpeg" in the cache directory.
		String imageFileName = requestCode
				+ "_norvelia_camera.jpeg";

		return imageFileName;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (cameraImageUri != null) {
			// Stored as a string under "cameraImageUri" and parsed back in onRestoreInstanceState.
			outState.putString("cameraImageUri", cameraImageUri.toString());
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState.containsKey("cameraImageUri")) {
			cameraImageUri = Uri.parse(savedInstanceState
					.getString("cameraImageUri"));
		}

	}

	
	
	/**
	 * ACTION_GET_CONTENT for any image type; the chosen Uri comes back as data.getData().
	 */
	private void takePictureFromGallery(int requestCode, Activity activity) {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent,"Select Picture"),requestCode);
	}

	/**
	 * Crops to a fixed 1:1 square and writes JPEG at quality 50 to the temp file named imageName;
	 * a null Uri starts nothing.
	 */
	public void sendToCropper(Uri imageUri, String imageName) {

		if (imageUri != null) {

			Intent cropIntent = CropImage.activity(imageUri).setAspectRatio(1, 1)
											.setFixAspectRatio(true)
											.setGuidelines(CropImageView.Guidelines.ON)
											.setActivityTitle("Cropper")
											.setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
											.setOutputCompressQuality(50)
											.setOutputUri(getTempUri(imageName))
											.getIntent(activity);
			

			startActivityForResult(cropIntent, REQUEST_PROFILE_PIC_CROP);
		}
	}

	  

	private static final int REQUEST_PROFILE_PIC_CAMERA = 1001;
	private static final int REQUEST_PROFILE_PIC_GALLERY = 1002;
	/**
	 * Request code under which the crop result returns to onActivityResult.
	 */
	private static final int REQUEST_PROFILE_PIC_CROP = 203;
	/**
	 * Either a server-relative path loaded from the user, or a local cache file path after a crop;
	 * empty means no photo and decides which pick icon and picker items appear.
	 */
	private String profileImagePath;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, leaving the current photo as it was.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case REQUEST_PROFILE_PIC_CAMERA:
				sendToCropper(cameraImageUri, "profile_image");
				break;

			case REQUEST_PROFILE_PIC_GALLERY:
				profileGalleryUri = data.getData();
				sendToCropper(profileGalleryUri, "profile_image");
				break;

			case REQUEST_PROFILE_PIC_CROP:

				CropImage.ActivityResult result = CropImage.getActivityResult(data);
				Uri uri = result.getUri();
				// Shows Update and hides the edit icon so the newly cropped photo can be saved.
				btnUpdateProfile.setVisibility(View.VISIBLE);
				ibtnEditProfile.setVisibility(View.GONE);
				// The new photo will be uploaded on Update, and any pending removal is cancelled.
				isImageUpdated = true;
				isImageRemoved = false;
				
				if(uri==null){
					// Falls back to the camera file when the cropper returns no Uri.
					uri=cameraImageUri;
				}

				// From Android 7 the Uri is the FileProvider's content:// one, whose path is no file
				// path: the picture is in the temp file of that name.
				if(!TextUtils.isEmpty(uri.getPath())){
					setProfileImagePath(getTempFile(uri.getLastPathSegment()).getPath(),false);
				}
				break;
			}
		}
	}

	/**
	 * Server paths are loaded remotely through loadProfileImage; local paths are shown straight
	 * from the file.
	 */
	public void setProfileImagePath(String imagePath,boolean isFromAPI) {
		this.profileImagePath = imagePath;
		
		
		if(isFromAPI){
			
			loadProfileImage(imagePath);
			
			
		}else{
		if (!TextUtils.isEmpty(imagePath)) {
			// Clearing first makes the ImageView reload, since each crop reuses the same temp file
			// name and the same Uri would otherwise be skipped.
			imgProfilePic.setImageURI(null);
			imgProfilePic.setScaleType(ImageView.ScaleType.FIT_XY);
			imgProfilePic.setImageURI(Uri.parse(imagePath));
		} else {
			imgProfilePic.setImageResource(R.drawable.img_profile_pic);
		}
		}
		
		// Switches between the pick and edit icons to match the new path.
		manageProfileEditStatus();
	}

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
		return (!TextUtils.isEmpty(profileImagePath));
	}

	/**
	 * The path is cleared only when an existing local file was deleted; a server-relative path
	 * names no local file and keeps its value.
	 */
	private void deleteProfilePicLocally() {
		if (!TextUtils.isEmpty(profileImagePath)) {
			File file = new File(profileImagePath);

			if (file.exists() && file.delete()) {
				 this.profileImagePath = "";
			}
		}
	}

	private Uri getTempUri(String temp) {

		if (Build.VERSION.SDK_INT < 24) {

			return Uri.fromFile(getTempFile(temp));
		} else {

			return CommonUtils.getFileUriForNougat(activity, getTempFile(temp));
		}

	}

	private File getTempFile(String temp) {
		// Returns null when external storage is not mounted. Otherwise it prefers the external
		// cache and falls back to internal cache. The same name always gives the same file, so
		// later crops overwrite earlier ones.
		if (isSDCARDMounted()) {

			File f;

			if (getExternalCacheDir() != null) {

				f = new File(getExternalCacheDir(), temp);
			} else {

				f = new File(getCacheDir(), temp);
			}

			try {
				// Creates an empty file if none exists so other apps have a target; an IOException
				// is ignored and the File is still returned.
				f.createNewFile();
			} catch (IOException e) {

			}
			return f;
		}

		return null;
	}

	private boolean isSDCARDMounted() {

		String status = Environment.getExternalStorageState();

		if (status.equals(Environment.MEDIA_MOUNTED))
			return true;

		return false;
	}
	
	private void loadProfileImage(String imagePath){
		
		// Server address, then project name, then the stored relative path.
		String imageUrl=AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME +imagePath;
		
		if (!TextUtils.isEmpty(imagePath)) {
			// Shows an animated placeholder while loading and scales the image to the view.
			Picasso.with(activity)
			.load(imageUrl)
			.placeholder(R.drawable.progress_animation)
			.fit()
			.into(imgProfilePic);

		} else {
			imgProfilePic.setImageResource(R.drawable.img_profile_pic);
		}
		
	}
	
	
	/**
	 * Builds a new request model holding only names, mobile, country code and photo, taken from
	 * the fields that validationsForSigningUp filled in.
	 */
	private void editProfile(){
		
		
		try {
			String countryCode = spnCountryCode.getSelectedItem().toString();

			UserModel userModel = new UserModel();

			userModel.setFirstName(passengerFirstName);
			userModel.setLastName(passengerLastName);
			userModel.setPhoneNo(passengerMobile);
			userModel.setPhoneNoCode(countryCode);

			// A removed photo is sent as an empty URL; otherwise the stored or just uploaded path
			// is sent.
			if (!isImageRemoved) {
				userModel.setPhotoUrl(profileImageUrl);
			} else {
				userModel.setPhotoUrl("");
			}

			apiCallAsyncTask = AsyncTaskForRequest.getEditProfileApiTask(userModel, activity,
																			new EditProfileApiCallResult());
			
			
			// Without an upload the call shows its own progress message, which cannot be
			// cancelled. After an upload its progress bar is hidden.
			if(!isImageUpdated){
				apiCallAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.save_wait));
				apiCallAsyncTask.setProgressBarCancellable(false);
			}else{
				apiCallAsyncTask.setProgressBarVisible(false);
				
			}
			
			
			apiCallAsyncTask.execute(apiCallAsyncTask);

		} catch (Exception e) {
			
		}
		
		
	}
	
	
	/**
	 * Removal is only local until Update is pressed; back reloads the stored user and brings the
	 * photo back.
	 */
	private void removeProfileImageTemporarily() {
		
		deleteProfilePicLocally();
		imgProfilePic.setImageResource(R.drawable.img_profile_pic);
			isImageUpdated = false;
			// The save sends an empty photo URL, and Update skips the upload.
			isImageRemoved = true;
		imgPickPicture.setVisibility(View.VISIBLE);
		imgPickPictureEdit.setVisibility(View.GONE);
			
	}

	
	
	// to make profile interactive or non interactive
	private void manageEditingScreen() {
		
		if (isEditingTrue) {


			// Focusable-in-touch-mode undoes the setFocusable(false) from read-only mode; the
			// cursor is placed at the end of each text. The email field is never made editable.
			etFirstName.setFocusableInTouchMode(true);
			etFirstName.setCursorVisible(true);
			etFirstName.setSelection(etFirstName.getText().length());

			etLastName.setFocusableInTouchMode(true);
			etLastName.setCursorVisible(true);
			etLastName.setSelection(etLastName.getText().length());


			
			etMobile.setFocusableInTouchMode(true);
			etMobile.setCursorVisible(true);
			etMobile.setSelection(etMobile.getText().length());
			spnCountryCode.setEnabled(true);
			spnCountryCode.setClickable(true);
			ibtnEditProfile.setVisibility(View.GONE);
			btnUpdateProfile.setVisibility(View.VISIBLE);
			imgProfilePic.setEnabled(true);
			// Shows the pick or edit photo icon, which read-only mode hides.
			manageProfileEditStatus();
		} else {

			etFirstName.setFocusable(false);
			etLastName.setFocusable(false);
			etEmailProfile.setFocusable(false);
			
			etMobile.setFocusable(false);
			spnCountryCode.setEnabled(false);
			spnCountryCode.setClickable(false);
			ibtnEditProfile.setVisibility(View.VISIBLE);
			btnUpdateProfile.setVisibility(View.GONE);
			imgPickPicture.setVisibility(View.GONE);
			imgPickPictureEdit.setVisibility(View.GONE);
			imgProfilePic.setEnabled(false);
			
		}
	}




	private class MobileNumberTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Removes a leading zero. The change re-enters this watcher, so "007" becomes "07" and
			// then "7".
			if (etMobile.getText().toString().startsWith("0")) {
				etMobile.setText(etMobile.getText().delete(0, 1));
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}
	

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull  String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode){
				// Granted starts the camera with the stored code. If denied and a rationale may
				// still be shown, it asks again. Otherwise a dialog offers the app settings.
				case PERMISSION_REQUEST_CAMERA: if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
					
					takeProfilePictureFromCamera(cameraCode, activity);
					
					}else if(grantResults[0]==PackageManager.PERMISSION_DENIED){
						
					
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							
							if(shouldShowRequestPermissionRationale(permissions[0])){
								permissionUtil.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_CAMERA), PERMISSION_REQUEST_CAMERA);
								
								
								
							}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&(!shouldShowRequestPermissionRationale(permissions[0]))){
								
								showPermissionDialog(activity.getResources().getString(R.string.camera_permission));
								
							}
							
							
						}
					
					}break;
					
				// Same flow for storage, resuming the gallery with the stored request code.
				case PERMISSION_REQUEST_STORAGE: if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
					
					takePictureFromGallery(galleryCode, activity);
					
					
					}else if(grantResults[0]==PackageManager.PERMISSION_DENIED){
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							
							if(shouldShowRequestPermissionRationale(permissions[0])){
								permissionUtil.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_STORAGE), PERMISSION_REQUEST_STORAGE);
								
								
							}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&(!shouldShowRequestPermissionRationale(permissions[0]))){
							
								showPermissionDialog(activity.getResources().getString(R.string.storage_permission));		
							}
							
							
						}
					
					}break;
			default: break;		
		}
		
		
		
	}
	
	private void showPermissionDialog(String permissionMessage){
		
		// Each call creates a new dialog; the field holds it so the Allow and Cancel listeners can
		// dismiss it.
		permissionDialog=new PermissionDialog(activity,permissionMessage, new AllowClickListener(), new CancelClickListener());
		
		if(permissionDialog!=null&&(!permissionDialog.isShowing())){
			permissionDialog.show();
		}
		
		
	}
	
	private class CancelClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			if(permissionDialog!=null&&permissionDialog.isShowing()){
				permissionDialog.dismiss();
				// finishAffinity closes this activity together with those below it in the task.
				finishAffinity();
					
			}
			
		}
		
	}
	
	private class AllowClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			if(permissionDialog!=null&&permissionDialog.isShowing()){
				permissionDialog.dismiss();
				goToSettings();
					
			}
			
		}
		
	}
	
	/**
	 * Opens the system's details page for this package, where the user can grant the permission;
	 * it runs in a new task with no history and stays out of recents.
	 */
	private void goToSettings(){
		
		
			Intent i=new Intent();
			i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setData(Uri.parse("package:" + activity.getPackageName()));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(i);
		
		
		
	}
	
}
