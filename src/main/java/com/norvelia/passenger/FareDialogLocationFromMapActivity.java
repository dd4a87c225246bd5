/*
 * Lets the user pick a pickup or destination point on a Google map and returns it to the calling
 * activity as an address with latitude and longitude. A point can come from dragging the map,
 * where camera-change events reverse-geocode the map centre; from a Places autocomplete
 * suggestion; from the my-location button; or from a favourite chosen in LocationListActivity. The
 * fields currentLatitude/currentLongitude, latitude/longitude, selectedPlace and destination hold
 * the chosen point and its text. The pick paths write them, and the select button passes them back
 * through sendResult. Listeners and autocomplete are attached only from onMapReady and from
 * setLocationPermission, which does nothing until the map exists, so none of them works before the
 * map is ready. The star icon adds the shown place to the server-side favourites or removes it,
 * and destinationLocationId tracks that link.
 */
package com.norvelia.passenger;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.adapter.AddressAutoCompleteAdapter;
import com.norvelia.adapter.FavouriteLocationsAdapter;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.AddUpdateLocationDialog;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.dialogs.TwoButtonActionDialog;
import com.norvelia.googleplacemodels.GeoCodeModel;
import com.norvelia.googleplacemodels.PredictionModel;
import com.norvelia.model.AddLocationModel;
import com.norvelia.model.AddLocationResponseModel;
import com.norvelia.model.FavouriteLocationModel;
import com.norvelia.model.MessageModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.permissions.PermissionDialog;
import com.norvelia.permissions.PermissionUtil;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.GPSTracker;
import com.norvelia.utils.Logger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Receives the outcome of the fine-location request in onRequestPermissionsResult. onMapReady
 * issues that request, and onResume checks the grant again each time the screen returns, so setup
 * can run from either path.
 */
public class FareDialogLocationFromMapActivity extends AbstractFragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Kept as the Context for dialogs, resources and API tasks, and for the runOnUiThread call
     * made from the background Geocoder thread.
     */
    private FareDialogLocationFromMapActivity activity;
    private GoogleMap pickLocationMap;
    private ImageView imgLocation;
    private ImageButton ibtnMyLocation;
    private Button btnLocation;
    /**
     * The point the screen is working with: the pin centre, the origin of the 200 m drag check,
     * the point a new favourite stores and the one validatePickUp compares. It is filled from
     * intent extras, where a missing extra becomes 0.0; the setup paths treat 0.0 as no point and
     * replace it with a GPS fix.
     */
    private Double currentLatitude;
    private Double currentLongitude;
    /**
     * The point sendResult returns. It stays null until one of the pick paths writes it, and
     * sendResult then falls back to the current pair.
     */
    private Double latitude;
    private Double longitude;
    private AutoCompleteTextView txtAddLocation;
    private ImageButton ibtnClearTextField;
    private ApiCallAsyncTask apiCallAsyncTaskPlaceSearch;
    private ArrayList<PredictionModel> predictionList;
    private RecyclerView recyclerView;
    private String placeToSearch;
    private AddressAutoCompleteAdapter mAdapter;
    private GoogleApiClient mGoogleApiClient;
    private PermissionDialog permissionDialog;
    private PermissionUtil permissionUtil;
    private ImageView imgUserMapIcon;
    private Boolean favLocation=false;
    /**
     * An empty value means nothing has been chosen yet, and the select button then shows a message
     * instead of returning. Reverse geocoding, drags, Places picks and favourites each write it.
     */
    private String selectedPlace = "";
    private String place_id = "";
    /**
     * Read from the intent with a default of true, so a caller that sends no flag gets destination
     * mode. The flag picks the header texts and the pin image, decides whether the address is
     * filled on open and decides whether validatePickUp runs.
     */
    private boolean isDestination;
    private boolean isSource;
    /**
     * Serves both as the request code matched in onRequestPermissionsResult and as the key that
     * permissionUtil.getPermissionName turns into the permission string.
     */
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 113;
    /**
     * Gates callReverseGeoLocationApi. It is true from onCreate and after the my-location button,
     * and false after a Places pick. In pickup mode this means a later onResume pass through
     * setLocationPermission does not overwrite a picked place's address with a reverse-geocoded
     * one.
     */
    private boolean isAddressLoaded = false;
    /**
     * Stays true until setMarkerAtLocation runs with the pin view present. While it is true,
     * CameraChangedListener skips the 200 m check, and only the one-time centre lookup can run.
     */
    private boolean firstTime = true;
    private boolean isFromFareCalculator;
    /**
     * Counts camera-change callbacks; only the value 2 matters, for the one-time lookup while
     * firstTime holds.
     */
    private int cameraChangedCount = 0;
    /**
     * Stops onResume from opening a second permission dialog while one is up; it is cleared when
     * Allow sends the user to the settings screen.
     */
    private boolean isDialogShowing=false;
    /**
     * Pickup values the caller passes so that, in destination mode, validatePickUp can reject a
     * destination equal to the pickup; the place text may be null.
     */
    private String pickUpPlace;
    private double pickUpLatitude;
    private double pickUpLongitude;
    private ArrayList<String> recentSearchAdd=new ArrayList<>();
    /**
     * The favourite being added; AddLocationApiCallResult reads its address back after the server
     * accepts it.
     */
    private AddLocationModel addLocationModel;
    private FavouriteLocationModel favouriteLocationModel;
    private AddUpdateLocationDialog addUpdateLocationDialog;
    private TwoButtonActionDialog twoButtonActionDialog;
    /**
     * Server id of the favourite that matches the shown place. A non-empty id makes the star
     * remove the favourite, and an empty one makes it add one; resetFavouriteLocation empties it
     * whenever the point moves to a new place.
     */
    private String destinationLocationId;
    /**
     * Plain address text used by the favourite star. It is set from the field's trimmed text or
     * from a favourite's address, and isValidDestination checks it before anything is saved.
     */
    private String destination;
    private ArrayList<FavouriteLocationModel> favouriteLocationModels;
    private FavouriteLocationsAdapter favouriteLocationsAdapter;
    private boolean loadMore=true;
    /**
     * Passed to the favourites request; loadMore turns false when that request returns nothing.
     */
    private int start=0;
    DataBaseHelper databaseHelper;
    /**
     * arrayList, arrayList1, arrayList2 and arrayList3 are parallel columns that setListView fills
     * row by row, and items to items3 are their array copies. Index i in each refers to the same
     * stored row, which click relies on when it reads text from items and coordinates from items2
     * and items3.
     */
    ArrayList<String> arrayList = new ArrayList<String>();
    List<String> suggestionList = new ArrayList<>();
    String[] items = new String[0];
    ArrayList<String> arrayList1 = new ArrayList<String>();
    String[] items1 = new String[0];
    ArrayList<String> arrayList2 = new ArrayList<String>();
    String[] items2 = new String[0];
    ArrayList<String> arrayList3 = new ArrayList<String>();
    String[] items3 = new String[0];
    /**
     * Parallel favourite columns filled in favLocationsApiResult. arrayListfav holds the nickname
     * and address on two lines, arrayListfav1 and arrayListfav2 hold the latitude and longitude as
     * text, and arrayListfav3 holds the bare address; the itemsfav arrays copy them for clickFav.
     */
    ArrayList<String> arrayListfav = new ArrayList<String>();
    String[] itemsfav = new String[0];
    ArrayList<String> arrayListfav1 = new ArrayList<String>();
    String[] itemsfav1 = new String[0];
    ArrayList<String> arrayListfav2 = new ArrayList<String>();
    String[] itemsfav2 = new String[0];
    ArrayList<String> arrayListfav3 = new ArrayList<String>();
    String[] itemsfav3 = new String[0];
    ImageView imageViewFav;
    ArrayAdapter<String> adapter,adapterfav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_destination);
        activity = this;
        permissionUtil = new PermissionUtil();
        isDestination = getIntent().getBooleanExtra("IS_DESTINATION", true);
        isFromFareCalculator = getIntent().getBooleanExtra("IS_FROM_FARE_CALCULATOR", false);
        currentLatitude = getIntent().getDoubleExtra("latitude", 0.0);
        currentLongitude = getIntent().getDoubleExtra("longitude", 0.0);
        pickUpLatitude = getIntent().getDoubleExtra("pickup_latitude", 0.0);
        pickUpLongitude = getIntent().getDoubleExtra("pickup_longitude", 0.0);
        pickUpPlace = getIntent().getStringExtra("pickup_place");
        // Set before the map exists so that, in pickup mode, the first reverse-geocode request
        // from onMapReady or setLocationPermission is allowed to run.
        isAddressLoaded=true;
        // A client with only the Places API. onStart connects it and onStop disconnects it, and
        // both the autocomplete adapter and getPlaceById use it, so suggestions work only while
        // the screen is started.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Places.GEO_DATA_API)
                .build();
        // The map arrives later through GoogleMapSetup, so listeners and autocomplete are wired
        // there rather than here.
        initUI();
        setHeaderTypeface();
        // The favourites request is sent at once, independent of the map and of the permission
        // state.
        favLocationsApiCall();
        setStatusBar();
    }
    /**
     * Reads every row of databaseHelper.show() into the four parallel lists. Cursor column 1
     * becomes the shown text, column 0 goes to arrayList1, and columns 2 and 3 go to the lists
     * that click parses as latitude and longitude. With no rows, nothing is built and adapter
     * stays unset.
     */
    private void setListView() {
//Sql Lite Add
        Cursor c = databaseHelper.show();
        if(c.getCount()!=0)
        {
            StringBuffer buffer = new StringBuffer();
            StringBuffer buffer1 = new StringBuffer();
            StringBuffer buffer2 = new StringBuffer();
            StringBuffer buffer3 = new StringBuffer();
            while(c.moveToNext())
            {
                // Concatenating with an empty string turns a null column into the text "null",
                // which Double.valueOf in click would then reject.
                buffer.append(""+c.getString(1));
                buffer1.append(""+c.getString(0));
                buffer2.append(""+c.getString(2));
                buffer3.append(""+c.getString(3));
                arrayList.add(buffer.toString());
                arrayList1.add(buffer1.toString());
                arrayList2.add(buffer2.toString());
                arrayList3.add(buffer3.toString());

                // Each buffer is emptied after its value is copied, so every list entry holds one
                // row's value rather than a running concatenation.
                buffer.delete(0, buffer.length());
                buffer1.delete(0, buffer1.length());
                buffer2.delete(0, buffer2.length());
                buffer3.delete(0, buffer3.length());
            }
            // Array copies taken after the loop. click indexes these arrays, so they must be
            // rebuilt whenever the lists change.
            items = arrayList.toArray(new String[arrayList.size()]);
            items1 = arrayList1.toArray(new String[arrayList1.size()]);
            items2 = arrayList2.toArray(new String[arrayList2.size()]);
            items3 = arrayList3.toArray(new String[arrayList3.size()]);

            // Rows use the list_items layout with the text in txtitem, and they show only the
            // items column.
            adapter = new ArrayAdapter<String>(this, R.layout.list_items, R.id.txtitem, items);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Connected here and disconnected in onStop, so Places calls made while the screen is
        // stopped have no live client.
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void initUI() {
        // ibtnLeft, ibtnLocation, txtHeader and txtNotificationCount are inherited fields that
        // this screen uses after super.initUI.
        super.initUI();
        imageViewFav = findViewById(R.id.img_icon);
        btnLocation = (Button) findViewById(R.id.btn_booknow);
        ibtnMyLocation = (ImageButton) findViewById(R.id.ibtn_loc);
        ibtnLeft.setImageResource(R.drawable.selector_back);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_destination);
        // pickLocationMap stays null until GoogleMapSetup.onMapReady runs, so nothing here may
        // touch the map.
        mapFragment.getMapAsync(new GoogleMapSetup());
        txtAddLocation = (AutoCompleteTextView) findViewById(R.id.txt_add_destination);
        ibtnClearTextField = (ImageButton) findViewById(R.id.ibtn_clear_text_field);
        imgUserMapIcon = (ImageView) findViewById(R.id.img_user_map_icon);
        txtNotificationCount.setVisibility(View.GONE);
    }

    /**
     * Prefers the map's own my-location fix, then a GPSTracker fix. If both are missing, it falls
     * back to the stored coordinates. If those are 0.0 or null, it asks GPSTracker again, and if
     * that also fails it only shows a toast.
     */
    private void setGoogleMapLocation() {
        try {
            if (pickLocationMap != null && pickLocationMap.getMyLocation() != null) {
                currentLatitude = pickLocationMap.getMyLocation().getLatitude();
                currentLongitude = pickLocationMap.getMyLocation().getLongitude();
            } else {
                Location fix = new GPSTracker(activity).getLocation();
                if (fix != null) {
                    // This branch also writes the returned pair latitude/longitude, while the map
                    // branch above writes only the current pair.
                    currentLatitude = latitude = fix.getLatitude();
                    currentLongitude = longitude = fix.getLongitude();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // 0.0 counts as no point, matching the defaults onCreate reads from missing intent extras.
        if (currentLatitude != null && currentLongitude != null && currentLatitude != 0.0
                && currentLongitude != 0.0) {
            setMarkerAtLocation(currentLatitude, currentLongitude);
            callReverseGeoLocationApi(currentLatitude, currentLongitude);
        } else {
            // A second GPSTracker attempt, reached when the first one failed or the stored point
            // is unset.
            GPSTracker gps = new GPSTracker(activity);
            Location location = gps.getLocation();

            if (location != null) {
                double defaultLat = location.getLatitude();
                double defaultLng = location.getLongitude();

                try {
                    currentLatitude = latitude=defaultLat;
                    currentLongitude = longitude=defaultLng;
                    setMarkerAtLocation(defaultLat, defaultLng);
                    callReverseGeoLocationApi(defaultLat, defaultLng);
                } catch (Exception e) {

                }
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.location_unavailable), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called from both onMapReady and setLocationPermission, so it can run several times;
     * setOnClickListener and setOnCameraChangeListener replace the previous listener each time.
     * pickLocationMap must already be set, because it is used directly.
     */
    private void setListeners() {
        ibtnMyLocation.setOnClickListener(new MyLocationClickListener());
        // This listener drives the drag-to-pick behaviour: moving the map far enough makes its
        // centre the new point.
        pickLocationMap.setOnCameraChangeListener(new CameraChangedListener());
        btnLocation.setOnClickListener(new BookACarOnClickListener());
        ibtnClearTextField.setOnClickListener(new ClearTextFieldOnClickListener());
        ibtnLeft.setOnClickListener(new BackButtonOnClickListener());
        // The header's favourites icon picks a saved place, as on the booking screens; the star
        // beside the address adds the shown place as a favourite or removes it.
        ibtnLocation.setOnClickListener(new favLocationIconClick());
        imageViewFav.setOnClickListener(new FavLocationadd());

    }

    /**
     * Asks for the coordinates of place_id; GeoCodeApiCallResult then moves the camera to them.
     */
    private void callGeoLocationApi() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getGeoCodeFromMapApi(activity, place_id, new GeoCodeApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Shows a point by centring the camera on it under the fixed pin image. No map marker is
     * added, and the animation fires CameraChangedListener for the new centre.
     */
    private void setMarkerAtLocation(final Double latitude, final Double longitude) {
        // Both arguments are unboxed here, so a null value throws at this line, before the check
        // below.
        LatLng destLatLng = new LatLng(latitude, longitude);
        if (latitude != null && longitude != null) {
            if (pickLocationMap != null) {
                // Clearing removes anything drawn on the map; the pin itself is a view over the
                // map, not a marker.
                pickLocationMap.clear();
            }
            hideKeyboard(txtAddLocation);
            if (imgUserMapIcon != null) {

                // Clearing firstTime ends the one-time centre lookup and switches
                // CameraChangedListener to the 200 m rule.
                firstTime = false;
                imgUserMapIcon.setVisibility(View.VISIBLE);

            }
            // Zoom 13 with bearing 0, so north is always up after a move.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(destLatLng).zoom(13).bearing(0).build();
            pickLocationMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        }
    }

    /**
     * Requests an address for the point and hands it to ReverseGeoCodeApiCallResult without a
     * progress bar; the call is skipped entirely while isAddressLoaded is false.
     */
    private void callReverseGeoLocationApi(final Double latitude, final Double longitude) {
        if (isAddressLoaded) {
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getReverseGeoCodeFromMapApi(activity, latitude, longitude, new ReverseGeoCodeApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        hideKeyboard(txtAddLocation);
    }

    /**
     * Falls back to the current point only when latitude is null. Longitude is copied along with
     * it, assuming the two are always set together. A pickup point and address are also stored in
     * preferences, skipping empty addresses and 0.0 coordinates so a previously stored value is
     * not overwritten by a default.
     */
    private void sendResult() {
        if ((latitude == null)) {
            latitude = currentLatitude;
            longitude = currentLongitude;
        }
        Intent i = new Intent();
        // The caller reads these four extras, and the coordinates are put in as Double objects.
        i.putExtra("IS_DESTINATION", isDestination);
        i.putExtra("ADDRESS", selectedPlace);
        i.putExtra("latitude", latitude);
        i.putExtra("longitude", longitude);
        setResult(RESULT_OK, i);
        // Only pickup mode writes preferences; within this method, a destination choice reaches
        // the caller only through the Intent.
        if (!isDestination && !TextUtils.isEmpty(selectedPlace)) {
            appPreferenceManager.setPickUpAddress(selectedPlace);
        }
        if (!isDestination && latitude != null && latitude != 0.0) {
            appPreferenceManager.setPickUpLatitudeFareCalculator(latitude + "");
        }
        if (!isDestination && longitude != null && longitude != 0.0) {
            appPreferenceManager.setPickUpLongitudeFareCalculator(longitude + "");
        }
        // finish comes after setResult, so the result is delivered to the caller.
        finish();
    }

    /**
     * Behaves like the system back key: it closes without a result.
     */
    private class BackButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
            hideKeyboard(txtAddLocation);
        }
    }

    /**
     * DialogDelegate ignores the callback, so the dialog only informs. Callers pass false for a
     * missing selection, which keeps the dialog open until OK, and true for the same-point
     * warning.
     */
    private void showDialog(String message, String action, boolean cancelable) {
        final CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action,
                new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(cancelable);
    }

    /**
     * A blocking Geocoder lookup, run from the background thread in CameraChangedListener. It
     * joins all lines of the first address with ", ", so lines "12 Main St" and "Springfield" give
     * "12 Main St, Springfield". No result or an IOException gives the unknown-location string,
     * and any other Throwable returns whatever text was built so far.
     */
    private String getGeoAddress(double LATITUDE, double LONGITUDE) {
        //set the current address
        String addressString = activity.getResources().getString(R.string.unknown_location);
        if (activity != null) {
            // Locale.US fixes the language the address lines come back in, whatever the device
            // setting.
            Geocoder geocoder = new Geocoder(activity, Locale.US);
            try {
                List<Address> addressList = geocoder.getFromLocation(
                        LATITUDE, LONGITUDE, 1);
                if (addressList != null && addressList.size() > 0) {
                    Address address = addressList.get(0);
                    if (address != null) {
                        addressString = "";
                        // getMaxAddressLineIndex is -1 when the address has no lines, so the loop
                        // is skipped and an empty string is returned.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressString += address.getAddressLine(i);
                            if (i < address.getMaxAddressLineIndex()) {
                                addressString += ", ";
                            }
                        }


                    } else {
                        addressString = activity.getResources().getString(R.string.unknown_location);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                addressString = activity.getResources().getString(R.string.unknown_location);
            } catch (Throwable e) {
            }
        }
        return addressString;
    }

    /**
     * Wires the field to the Places adapter. On repeat calls, setOnItemClickListener and
     * setOnEditorActionListener replace the earlier listeners, while addTextChangedListener adds
     * one more watcher each time.
     */
    private void loadPlacesAutoCompleteData() {
        txtAddLocation.setOnItemClickListener(new AutoCompleteTextCLickListener());
        txtAddLocation.setOnEditorActionListener(new AddressEditorActionListener());
        txtAddLocation.addTextChangedListener(new AddressTextWatcher());
        // Set up the adapter that will retrieve suggestions from the Places Geo Data API that cover
        // the entire world.
        mAdapter = new AddressAutoCompleteAdapter(activity, mGoogleApiClient,
                null, null);
        // AutoCompleteTextView treats a threshold of 0 or below as 1, so suggestions start after
        // one typed character.
        txtAddLocation.setThreshold(0);
        txtAddLocation.setAdapter(mAdapter);


    }


    /**
     * All three callbacks are empty, so typing has no effect beyond the adapter's own filtering.
     */
    private class AddressTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private class AddressEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            boolean handled = false;
            // Only the Done action is consumed; any other action returns false and keeps its
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                txtAddLocation.clearFocus();
                hideKeyboard(txtAddLocation);
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Receives the details of a place picked from the suggestions and makes it the current point,
     * the shown address and the returned place.
     */
    private class UpdatedPlaceDetailsCallBack implements ResultCallback<PlaceBuffer> {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                Logger.error("Place query did not complete. Error: " + places.getStatus().toString());
                // The buffer is released on both exits, and the Place read from it is used only
                // before the release at the end.
                places.release();
                return;
            }
            // Get the Place object from the buffer.
            final Place place = places.get(0);
            Logger.info("Place details received: " + place.getAddress().toString());

            LatLng mLatLng = place.getLatLng();
            //UPDATING MARKER ON MAP
            currentLatitude = latitude = mLatLng.latitude;
            currentLongitude = longitude = mLatLng.longitude;
            setMarkerAtLocation(latitude, longitude);
            setAutoTextAndClearFocus(place.getAddress().toString());
            txtAddLocation.setTextColor(activity.getResources()
                    .getColor(R.color.black));
            selectedPlace = (String) place.getAddress();
            // Blocks later reverse-geocode calls, such as the one setLocationPermission makes on
            // resume in pickup mode, until the my-location button sets the flag again.
            isAddressLoaded = false;
            places.release();
        }
    }

    private class AutoCompleteTextCLickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The pin moves only when UpdatedPlaceDetailsCallBack receives the details; until then
            // the old point and address remain.
            final AutocompletePrediction item = mAdapter.getItem(position);
            final String placeId = item.getPlaceId();
            final CharSequence primaryText = item.getPrimaryText(null);
            Logger.info("Autocomplete item selected: " + primaryText);
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(new UpdatedPlaceDetailsCallBack());
            Logger.info("Called getPlaceById to get Place details for " + placeId);
            txtAddLocation.clearFocus();
            hideKeyboard(txtAddLocation);
            // A newly picked place is not linked to any favourite, so the star will offer to add
            // it.
            resetFavouriteLocation();
        }
    }

    /**
     * Handles every camera move. On the second callback, while firstTime still holds, it looks up
     * the centre once. After that, a move counts only when the centre is more than 200 m from the
     * current point. For example, from point A a drag of 150 m changes nothing, while a drag of
     * 350 m makes the centre the new point and starts an address lookup; later drags are then
     * measured from that new point.
     */
    private class CameraChangedListener implements GoogleMap.OnCameraChangeListener {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            cameraChangedCount++;
            // Fires only if the camera reports twice before setMarkerAtLocation has cleared
            // firstTime.
            if (cameraChangedCount == 2 && firstTime) {
                LatLng center = pickLocationMap.getCameraPosition().target;
                setMarkerAtLocation(center.latitude, center.longitude);
                callReverseGeoLocationApi(center.latitude, center.longitude);
            }
            if (currentLatitude != null && currentLongitude != null) {
                if (!firstTime) {
                    LatLng center = pickLocationMap.getCameraPosition().target;
                    Location current_location = new Location("locationA");
                    current_location.setLatitude(currentLatitude);
                    current_location.setLongitude(currentLongitude);
                    Location new_location = new Location("locationB");
                    new_location.setLatitude(center.latitude);
                    new_location.setLongitude(center.longitude);

                    // distanceTo returns the distance in metres.
                    double distance = current_location.distanceTo(new_location);
                    if (distance > 200) {
                        currentLatitude = latitude = center.latitude;
                        currentLongitude = longitude = center.longitude;
                        // Moving the point away unlinks any favourite it matched.
                        resetFavouriteLocation();
                        try {
                            // Geocoder.getFromLocation blocks on the network, so it runs off the
                            // main thread. Only the text update is posted back to the UI thread,
                            // and only if no later move has replaced the point looked up.
                            final double lookupLatitude = center.latitude;
                            final double lookupLongitude = center.longitude;
                            // Each accepted move starts a new thread, and earlier threads are not
                            // stopped; the check on the UI thread decides whose result is shown.
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    final String address = getGeoAddress(lookupLatitude, lookupLongitude);
                                    Log.i("qwert","passed to geo address"+String.valueOf(lookupLatitude) + " " +String.valueOf(lookupLongitude));


                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Ui changes
                                                if (txtAddLocation != null && latitude != null && longitude != null
                                                        && latitude == lookupLatitude && longitude == lookupLongitude) {
                                                    // Stale results are dropped for more than drags: a
                                                    // Places pick or a favourite also rewrites latitude
                                                    // and longitude, so a lookup still running for an
                                                    // older point leaves the text alone.
                                                    selectedPlace = address;
                                                    setAutoTextAndClearFocus(selectedPlace);
                                                }
                                            }
                                        });
                                    }
                                }
                            });

                            thread.start();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
    }

    /**
     * Clears only the text. selectedPlace and the point are kept, so the select button still
     * returns the last place.
     */
    private class ClearTextFieldOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            txtAddLocation.setText("");
            txtAddLocation.requestFocus();
            txtAddLocation.setCursorVisible(true);
            txtAddLocation.setTextColor(activity.getResources().getColor(R.color.black));
        }
    }

    /**
     * An empty selectedPlace shows a message that must be acknowledged. Otherwise, destination
     * mode returns the place only if validatePickUp passes, and pickup mode returns it directly.
     */
    private class BookACarOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (selectedPlace.equalsIgnoreCase("")) {
                if (isDestination) {
                    showDialog(activity.getResources().getString(R.string.select_destination_location), "", false);
                } else {
                    showDialog(activity.getResources().getString(R.string.please_select_pickup_location), "", false);
                }
            } else {
                if (isDestination) {
                    if (validatePickUp()) {
                        sendResult();
                        hideKeyboard(txtAddLocation);
                    }
                } else {
                    sendResult();
                    hideKeyboard(txtAddLocation);
                }
            }
        }
    }

    /**
     * Puts text in the field and copies its trimmed form into destination. destination therefore
     * follows whatever the field shows, including the unknown-location string that
     * isValidDestination rejects. When this is skipped, destination keeps its earlier value.
     */
    private void setAutoTextAndClearFocus(String text) {
        // Skipped while the dropdown is filling in a completion
        if (!txtAddLocation.isPerformingCompletion()) {
            txtAddLocation.setText(text);
            favLocation=true;
            txtAddLocation.clearFocus();
            txtAddLocation.setCursorVisible(false);
            txtAddLocation.setTextColor(activity.getResources().getColor(R.color.black));
            destination = txtAddLocation.getText().toString().trim();
        }
    }


    /**
     * Fills the address for a reverse-geocoded point. A null model leaves selectedPlace as it was
     * and shows the unknown-location text.
     */
    private class ReverseGeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(json);
            if (geoCodeModel == null) {
                setAutoTextAndClearFocus(activity.getResources().getString(R.string.unknown_location));
            } else {
                // With an empty result list, selectedPlace keeps the field's previous text, for
                // example an earlier address, while the field itself switches to the
                // unknown-location string.
                selectedPlace = txtAddLocation.getText().toString();
                if (geoCodeModel.getResultGeoCodeList() != null && geoCodeModel.getResultGeoCodeList().size() > 0) {
                    selectedPlace = geoCodeModel.getResultGeoCodeList().get(0).getFormattedAddress();
                    setAutoTextAndClearFocus(selectedPlace);
                    txtAddLocation.setTextColor(activity.getResources()
                            .getColor(R.color.black));
                } else {
                    setAutoTextAndClearFocus(activity.getResources().getString(R.string.unknown_location));
                    txtAddLocation.setTextColor(activity.getResources()
                            .getColor(R.color.black));
                }
            }
        }
    }

    /**
     * Moves the camera to the first geocode result. Only the returned pair latitude/longitude is
     * set, so the camera-change distance check still measures from the earlier current point.
     */
    private class GeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String json) {
            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(json);
            if (geoCodeModel != null) {
                latitude = geoCodeModel.getResultGeoCodeList().get(0).getGeoMetryModel().getLocationModel().getLat();
                longitude = geoCodeModel.getResultGeoCodeList().get(0).getGeoMetryModel().getLocationModel().getLng();
                setMarkerAtLocation(latitude, longitude);
            }
        }
    }


    /**
     * Callback for CommonInfoDialog. It does nothing, so closing an info dialog has no side
     * effect.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String message) {
        }
    }

    /**
     * Rejects a destination that matches the pickup, either by exact coordinates or by exact text.
     * For example, pickup 12.5, 77.5 and current point 12.5, 77.5 give the same-place dialog and
     * false. The text test is case-sensitive and is skipped when no pickup text was passed.
     */
    private boolean validatePickUp() {
        boolean result = true;
        // currentLatitude is a Double compared with a double, so it is unboxed and compared by
        // value.
        if ((pickUpLatitude == currentLatitude && pickUpLongitude == currentLongitude)
                || ((pickUpPlace != null) && (pickUpPlace.equals(selectedPlace)))) {
            showDialog(activity.getResources().getString(R.string.same_source_destination), "", true);
            result = false;
        }
        return result;
    }

    /**
     * Makes the same camera move as setMarkerAtLocation, but leaves the pin view and firstTime
     * unchanged.
     */
    private void setMarkerAtCurrentLocation(Double latitude, Double longitude) {
        LatLng destLatLng = new LatLng(latitude, longitude);
        if (latitude != null && longitude != null) {
            if (pickLocationMap != null) {
                pickLocationMap.clear();
            }

            hideKeyboard(txtAddLocation);
            CameraPosition cameraPosition = new CameraPosition.Builder().target(destLatLng).zoom(13).bearing(0).build();
            pickLocationMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first permission and its result are read.
        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
                if (grantResults.length > 0) {
                    // A grant goes straight to setLocationPermission, which sets up the map if it
                    // is ready.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setLocationPermission();
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            // While the system still allows a rationale, the request is simply
                            // repeated. Otherwise the request can no longer be shown, and the
                            // dialog sends the user to settings.
                            if (shouldShowRequestPermissionRationale(permissions[0])) {
                                permissionUtil.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION), PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
                            } else {
                                if (Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale(permissions[0])) {
                                    showPermissionDialog(activity.getResources().getString(R.string.location_permission));
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Allow leads to the app settings page, and Cancel closes activities through finishAffinity.
     */
    private void showPermissionDialog(String permissionMessage) {
        permissionDialog = new PermissionDialog(activity, permissionMessage, new AllowClickListener(), new
                CancelClickListener());
        // The dialog is shown and isDialogShowing is set together, so onResume does not open
        // another.
        if (permissionDialog != null && !permissionDialog.isShowing()) {
            permissionDialog.show();
            isDialogShowing=true;
        }
    }

    /**
     * Opens this app's system details page. NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings
     * screen out of the back stack and the recents list, and on return onResume checks the grant
     * again.
     */
    private void goToSettings() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }

    /**
     * Runs once the grant is known, from onResume or from the permission result, and does nothing
     * while the map is not ready. It repeats the mode-specific setup of onMapReady, but turns the
     * my-location layer off and leaves the pin images alone.
     */
    @SuppressLint("MissingPermission")
    private void setLocationPermission() {
        if (pickLocationMap != null) {
            // After this the map shows no location dot, and the point comes from the stored pair
            // or from GPSTracker.
            pickLocationMap.setMyLocationEnabled(false);
            if (isDestination) {
                txtHeader.setText(getResources().getString(R.string.your_destination));
                btnLocation.setText(getResources().getString(R.string.select_location));
                txtAddLocation.setHint(getResources().getString(R.string.enter_your_destination));
                if (currentLatitude == null || currentLongitude == null || currentLatitude == 0.0 || currentLongitude == 0.0) {
                    GPSTracker gps = new GPSTracker(activity);
                    Location location = gps.getLocation();
                    if (location != null) {
                        currentLatitude = location.getLatitude();
                        currentLongitude = location.getLongitude();
                    }
                }
                setMarkerAtLocation(currentLatitude, currentLongitude);
            } else {
                if (currentLatitude == null || currentLongitude == null || currentLatitude == 0.0 || currentLongitude == 0.0) {
                    GPSTracker gps = new GPSTracker(activity);
                    Location location = gps.getLocation();
                    if (location != null) {
                        currentLatitude = location.getLatitude();
                        currentLongitude = location.getLongitude();
                    }
                }
                setMarkerAtLocation(currentLatitude, currentLongitude);
                // Only pickup mode looks up an address here, and only while isAddressLoaded is
                // true.
                callReverseGeoLocationApi(currentLatitude, currentLongitude);
                txtHeader.setText(getResources().getString(R.string.your_pickup));
                btnLocation.setText(getResources().getString(R.string.select_location));
                txtAddLocation.setHint(getResources().getString(R.string.enter_your_pick_up_location));

            }
            // Listeners and autocomplete are attached again on every call; setListeners and
            // loadPlacesAutoCompleteData describe which ones replace and which ones add.
            setListeners();
            loadPlacesAutoCompleteData();
        }
    }

    @Override
    protected void onResume() {
        // Below API 23 the grant comes with installation, so setup runs straight away.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
                // When no rationale can be shown and no dialog is up, the dialog points to
                // settings. When a rationale can be shown, nothing happens here, and the request
                // comes from onMapReady or onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale(permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION)) && !isDialogShowing) {
                    showPermissionDialog(activity.getResources().getString(R.string.location_permission));
                }
            } else {
                setLocationPermission();
            }
        } else {
            setLocationPermission();
        }
        super.onResume();
    }

    /**
     * Re-enables reverse geocoding, which a Places pick turned off, before centring on the device
     * position.
     */
    private class MyLocationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            isAddressLoaded = true;
            setGoogleMapLocation();
        }
    }

    private class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
                // The preference flag is cleared, and finishAffinity closes this activity together
                // with those below it in the task that share its affinity.
                appPreferenceManager.setIsFromFareCalculatorPermission(false);
                finishAffinity();
            }
        }
    }

    private class AllowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
                // Stores the intent's IS_FROM_FARE_CALCULATOR flag before the user leaves for
                // settings.
                if (isFromFareCalculator) {
                    appPreferenceManager.setIsFromFareCalculatorPermission(true);
                } else {
                    appPreferenceManager.setIsFromFareCalculatorPermission(false);
                }
                isDialogShowing=false;
                goToSettings();
            }
        }
    }

    /**
     * Runs once the map is ready: it stores the map, asks for the permission or enables the
     * location layer, and sets up the chosen mode. Until this runs, pickLocationMap is null and no
     * listener from setListeners exists.
     */
    private class GoogleMapSetup implements OnMapReadyCallback {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            pickLocationMap = googleMap;
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
                    permissionUtil.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION), PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
                } else {
                    pickLocationMap.setMyLocationEnabled(true);
                }
            } else {
                pickLocationMap.setMyLocationEnabled(true);
            }
            // The map's own button stays hidden, and ibtnMyLocation is used instead.
            pickLocationMap.getUiSettings().setMyLocationButtonEnabled(false);
            if (isDestination) {
                txtHeader.setText(getResources().getString(R.string.your_destination));
                btnLocation.setText(getResources().getString(R.string.select_location));
                txtAddLocation.setHint(getResources().getString(R.string.enter_your_destination));
                imgUserMapIcon.setImageResource(R.drawable.destination);
                // The pin is hidden here, but setMarkerAtLocation below makes it visible again
                // once a point is set.
                imgUserMapIcon.setVisibility(View.GONE);
                // Missing or 0.0 coordinates fall back to a GPS fix. If GPSTracker returns
                // nothing, the camera goes to 0.0, 0.0.
                if (currentLatitude == null || currentLongitude == null || currentLatitude == 0.0 || currentLongitude == 0.0) {
                    GPSTracker gps = new GPSTracker(activity);
                    Location location = gps.getLocation();
                    if (location != null) {
                        currentLatitude = location.getLatitude();
                        currentLongitude = location.getLongitude();
                    }
                }
                setMarkerAtLocation(currentLatitude, currentLongitude);
                resetFavouriteLocation();
            } else {
                // This image is replaced by the pickup drawable at the end of this branch, and
                // that is the one shown.
                imgUserMapIcon.setImageResource(R.drawable.user_pin);
                if (currentLatitude == null || currentLongitude == null || currentLatitude == 0.0 || currentLongitude == 0.0) {
                    GPSTracker gps = new GPSTracker(activity);
                    Location location = gps.getLocation();
                    if (location != null) {
                        currentLatitude = location.getLatitude();
                        currentLongitude = location.getLongitude();
                    }
                }
                setMarkerAtLocation(currentLatitude, currentLongitude);
                // Only pickup mode fills the address on open. Destination mode leaves the field
                // empty until a place is picked or the map is dragged.
                callReverseGeoLocationApi(currentLatitude, currentLongitude);
                txtHeader.setText(getResources().getString(R.string.your_pickup));
                btnLocation.setText(getResources().getString(R.string.select_location));
                txtAddLocation.setHint(getResources().getString(R.string.enter_your_pick_up_location));
                imgUserMapIcon.setImageResource(R.drawable.pickup);
            }
            setListeners();
            loadPlacesAutoCompleteData();
        }
    }

    /**
     * A destination counts as valid only if it has text that is not the placeholder strings and a
     * non-zero point. The point checked is currentLatitude and currentLongitude, the one a new
     * favourite stores.
     */
    private boolean isValidDestination() {
        return destination != null && !destination.equalsIgnoreCase("") && !destination.equalsIgnoreCase(getString(R.string.not_defined)) && !destination.equalsIgnoreCase(getString(R.string.unknown_location))
                && currentLatitude != 0.0 && currentLongitude != 0.0;
    }

    /**
     * Handles the star beside the address. An invalid place only gets a toast, and a place linked
     * to a favourite asks before removing it. Any other place opens the add dialog with the
     * current text and point and an empty place id.
     */
    private class FavLocationadd implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            if (!isValidDestination()) {
                displayToastMessage(getString(R.string.please_select_destination_location));
            } else {
                if (destinationLocationId != null && destinationLocationId.length() > 0) {
                    //unmark as favourite
                    showUnfavouriteConfirmDialog();
                } else {
                    addLocationModel = new AddLocationModel();
                    addLocationModel.setFavouriteAddress(destination);
                    addLocationModel.setFavouriteLatitude(currentLatitude);
                    addLocationModel.setFavouriteLongitude(currentLongitude);
                    addLocationModel.setFavouritePlaceId("");
                    isSource = false;
                    addUpdateLocationDialog = new AddUpdateLocationDialog(activity, "ADD", addLocationModel);
                    addUpdateLocationDialog.show();
                }
            }
        }
    }

    /**
     * Starts the save request for the given model; AddLocationApiCallResult handles the result.
     */
    public void addLocation(AddLocationModel addLocationModel) {
        AddLocationApiTask(addLocationModel);
    }

    /**
     * On success it shows the header favourites icon, puts the pending model's address back in the
     * field, shows the server message and keeps the new id, so the star now removes rather than
     * adds. The address comes from the addLocationModel field, not from the model passed to
     * addLocation.
     */
    private class AddLocationApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            AddLocationResponseModel addLocationResponseModel = responseParser.getAddLocationResponseModel(json);
            if (addLocationResponseModel != null) {
                ibtnLocation.setVisibility(View.VISIBLE);
                txtAddLocation.setText(addLocationModel.getFavouriteAddress());
                Toast.makeText(activity,addLocationResponseModel.getMessage(), Toast.LENGTH_LONG).show();
                destinationLocationId = addLocationResponseModel.getFavouriteLocationsId();
            }
        }
    }


    private void AddLocationApiTask(AddLocationModel addLocationModel) {
        ApiCallAsyncTask addLocationApiCallAsyncTask = AsyncTaskForRequest.addLocationApiTask(activity, new AddLocationApiCallResult(), addLocationModel);
        // Unlike the reverse geocode, this request shows a progress message while it runs.
        addLocationApiCallAsyncTask.setProgressBarMessage(getString(R.string.please_wait));
        addLocationApiCallAsyncTask.execute(addLocationApiCallAsyncTask);
    }

    /**
     * The action string is stored on the result handler and does not change the request.
     */
    private void deleteLocationsApiCall(String destinationLocationId, String action) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.removeLocationsApiTask(activity, destinationLocationId, new deleteLocationsApiResult(action));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * On success it shows the first server message, unlinks the favourite and puts the plain
     * destination text back, replacing the bold nickname layout that a chosen favourite shows.
     */
    private class deleteLocationsApiResult implements ApiCallAsyncTaskDelegate {
        String action = "";

        deleteLocationsApiResult(String action) {
            this.action = action;
        }

        @Override
        public void apiCallResult(String json) {
            MessageModel messageModel = responseParser.getSuccessModel(json);
            if (messageModel != null) {
                Toast.makeText(activity,messageModel.getMessages()[0], Toast.LENGTH_LONG).show();
                destinationLocationId = "";
                txtAddLocation.setText(destination);
            }
        }
    }

    /**
     * Applies a favourite returned as JSON from LocationListActivity. It sets both point pairs,
     * stores the favourite's id so the star now offers removal, and uses its address as
     * destination and selectedPlace. The camera is not moved here.
     */
    private void favLocationProcessing(Intent intent) {
        if (activity != null) {
            if (intent.hasExtra("LocationJson")) {
                String locationJson = intent.getStringExtra("LocationJson");
                FavouriteLocationModel addLocationModel = new Gson().fromJson(locationJson, FavouriteLocationModel.class);
                Toast.makeText(activity,addLocationModel.getFavouriteAddress() + "", Toast.LENGTH_SHORT).show ();

                // The field shows the nickname in bold above the address. destination keeps only
                // the plain address, which isValidDestination and adding a favourite rely on, and
                // the place returned is the favourite's.
                txtAddLocation.setText(Html.fromHtml("<B>" + addLocationModel.getFavouriteNickname()+"</B>"+"<br>"+  addLocationModel.getFavouriteAddress()));
                currentLatitude = latitude = addLocationModel.getFavouriteLatitude();
                currentLongitude = longitude = addLocationModel.getFavouriteLongitude();
                destinationLocationId = addLocationModel.getFavouriteLocationsId();
                destination = selectedPlace = addLocationModel.getFavouriteAddress();
            }

        }
    }

    /**
     * Sets an empty string, not null, which the star check reads as not a favourite.
     */
    private void resetFavouriteLocation() {
        destinationLocationId="";
    }

    /**
     * On confirm it closes the dialog, then removes the favourite whose id is still in
     * destinationLocationId.
     */
    private class OkDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissTwoButtonDialog();
            deleteLocationsApiCall(destinationLocationId, "destination");
        }
    }

    /**
     * On decline the dialog closes and the favourite stays linked.
     */
    private class CancelDialogListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissTwoButtonDialog();
        }
    }

    private void showUnfavouriteConfirmDialog() {
        twoButtonActionDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.yes), getString(R.string.no),
                getString(R.string.confirm_unfav_location_msg), new OkDialogListener(), new CancelDialogListener());
        // The dialog is not cancelable, so only Yes or No closes it.
        twoButtonActionDialog.setCancelable(false);
        twoButtonActionDialog.show();
    }

    private void dismissTwoButtonDialog() {
        if (twoButtonActionDialog != null && twoButtonActionDialog.isShowing())
            twoButtonActionDialog.dismiss();
    }

    private class favLocationIconClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the favourites list; a chosen favourite comes back through onActivityResult
            // with FAV_LOCATION_REQUEST_CODE.
            Intent intent=new Intent(activity,LocationListActivity.class);
            activity.startActivityForResult(intent, AppConstants.FAV_LOCATION_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the current point untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case AppConstants.FAV_LOCATION_REQUEST_CODE:
                    favLocationProcessing(data);
                    break;
                default:
                    break;
            }
        }
    }

    private void favLocationsApiCall() {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getFavLocationsApiTask(activity, start, new favLocationsApiResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * Appends each favourite to the four parallel lists, one entry per list, so index i refers to
     * the same favourite in every list. For example, nickname Home with address 1 Park Rd adds
     * "Home\n1 Park Rd" to arrayListfav and "1 Park Rd" to arrayListfav3. A null or empty list
     * only sets loadMore to false.
     */
    private class favLocationsApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            ArrayList<FavouriteLocationModel> messageModels = responseParser.getFavLocationsList(json);
            if(messageModels!=null && !messageModels.isEmpty()) {
                favouriteLocationModels = new ArrayList<>();
                favouriteLocationModels.addAll(messageModels);
                for(int i=0;i<favouriteLocationModels.size();i++){
                    String nick=favouriteLocationModels.get(i).getFavouriteNickname();
                    String Add=favouriteLocationModels.get(i).getFavouriteAddress();
                    arrayListfav.add(nick+"\n"+Add);
                    arrayListfav3.add(Add);
                    String latt= String.valueOf(favouriteLocationModels.get(i).getFavouriteLatitude());
                    arrayListfav1.add(latt);
                    String lngg= String.valueOf(favouriteLocationModels.get(i).getFavouriteLongitude());
                    arrayListfav2.add(lngg);
                }
                setAdapter();
            }else{
                loadMore=false;
            }

        }
    }

    /**
     * Copies the lists into arrays for clickFav and builds the favourites adapter, whose rows show
     * the nickname and address from itemsfav.
     */
    private void setAdapter() {
        itemsfav3 = arrayListfav3.toArray(new String[arrayListfav3.size()]);
        itemsfav = arrayListfav.toArray(new String[arrayListfav.size()]);
        itemsfav1 = arrayListfav1.toArray(new String[arrayListfav1.size()]);
        itemsfav2 = arrayListfav2.toArray(new String[arrayListfav2.size()]);
        adapterfav = new ArrayAdapter<String>(this, R.layout.fav_list_items, R.id.txtitemlist, itemsfav);
    }

    /**
     * Picks a stored recent place: the text comes from items and the coordinates are parsed from
     * items2 and items3 at the same position, which makes it the current and returned point. A
     * value that is not a number, such as "null", makes Double.valueOf throw
     * NumberFormatException.
     */
    private class click implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            txtAddLocation.setText(items[position]);
            selectedPlace =items[position];
            destination=items[position];
            String lat= items2[position];
            String lng= items3[position];
            latitude =Double.valueOf(lat);
            longitude  = Double.valueOf(lng);
            currentLatitude =Double.valueOf(lat);
            currentLongitude = Double.valueOf(lng);
            //UPDATING MARKER ON MAP
            resetFavouriteLocation();
            setMarkerAtLocation(currentLatitude, currentLongitude);

        }
    }
    /**
     * Picks a favourite from the lists filled in favLocationsApiResult, showing its bare address
     * and moving to its stored coordinates. Unlike click, it sets only the current pair and leaves
     * latitude, longitude and destination as they were.
     */
    private class clickFav implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            txtAddLocation.setText(itemsfav3[position]);
            selectedPlace =itemsfav3[position];
            String lat= itemsfav1[position];
            String lng= itemsfav2[position];
            currentLatitude =Double.valueOf(lat);
            currentLongitude = Double.valueOf(lng);
            //UPDATING MARKER ON MAP
            resetFavouriteLocation();
            setMarkerAtLocation(currentLatitude, currentLongitude);

        }
    }

}
