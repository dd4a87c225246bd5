/*
 * Lets the user choose a point by panning a map under a fixed pin, shows its address, and returns
 * the coordinates and address to the calling activity. onCreate builds the UI and asks for the map
 * asynchronously, and only GoogleMapSetup.onMapReady stores the map, centers it, starts a
 * reverse-geocode request and installs the listeners. Address text reaches the view from two
 * paths: the reverse-geocode API callback, and a platform Geocoder lookup run on a background
 * thread after a large camera move. Both paths write into selectedPlace, which the Set button
 * checks before returning RESULT_OK.
 */
package com.norvelia.passenger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.googleplacemodels.GeoCodeModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.permissions.PermissionUtil;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.GPSTracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SelectLocationOnMap extends AbstractFragmentActivity {

    /**
     * Returned as ADDRESS; it starts empty so the Set button refuses to finish until some address
     * has been resolved.
     */
    private String selectedPlace="";
    private GoogleMap pickLocationMap;
    private AutoCompleteTextView txtAddLocation;
    private Button btnSetLocation;
    /**
     * latitude and longitude record the point most recently handed to a Geocoder thread and act as
     * the staleness check for its result, while currentLatitude and currentLongitude are the
     * reference point for the 200 m move test and are the coordinates returned.
     */
    private Double latitude;
    private Double longitude;
    private Double currentLatitude;
    private Double currentLongitude;
    /**
     * Unboxed in callReverseGeoLocationApi, so it must be non-null before any lookup; the shown
     * code only ever sets it to true.
     */
    private Boolean isAddressLoaded;
    private ImageView imgUserMapIcon;
    private GoogleApiClient mGoogleApiClient;
    private ImageButton ibtnMyLocation;
    private boolean isFromFareCalculator;
    /**
     * cameraChangedCount counts every camera change and is never reset; firstTime stays true until
     * setMarkerAtLocation shows the pin image.
     */
    private int cameraChangedCount=0;
    private boolean firstTime=true;
    /**
     * Never changed here, so IS_DESTINATION is always sent as true.
     */
    private boolean isDestination=true;
    Bundle bundle=new Bundle();
    Activity activity;
    /**
     * Used both as the runtime permission request code and as the key PermissionUtil maps to a
     * permission name.
     */
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 113;
    private PermissionUtil permissionUtil;
    Double pickUpLatitude;
    Double pickUpLongitude;
    String pickUpPlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_destination_on_map);
        activity=this;
        initUI();
        isAddressLoaded=true;
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .build();
        permissionUtil=new PermissionUtil();

    }

    @Override
    public void initUI() {
        super.initUI();

        txtAddLocation = (AutoCompleteTextView)findViewById(R.id.txt_info_window);
        imgUserMapIcon = (ImageView)findViewById(R.id.img_user_map_icon);
        ibtnMyLocation = (ImageButton)findViewById(R.id.ibtn_loc);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_destination)).getMapAsync(new GoogleMapSetup());
        btnSetLocation = (Button)findViewById(R.id.btn_setLocation);
    }

    /**
     * Dereferences pickLocationMap, so it is only called at the end of onMapReady.
     */
    private void setListener(){
        ibtnMyLocation.setOnClickListener(new MyLocationClickListener());
        pickLocationMap.setOnCameraChangeListener(new CameraChangedListener());
        btnSetLocation.setOnClickListener(new SetLocationMap());
    }

    /**
     * Prefers the map's own location fix and falls back to GPSTracker; a latitude or longitude of
     * exactly 0 is treated as no fix. If both sources fail, a toast is shown and the map is not
     * moved.
     */
    private void setGoogleMapLocation(){
        boolean hasMapFix=false;
        try{
            if(pickLocationMap!=null && pickLocationMap.getMyLocation()!=null){
                currentLatitude=pickLocationMap.getMyLocation().getLatitude();
                currentLongitude=pickLocationMap.getMyLocation().getLongitude();
                hasMapFix=true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        //setting LatLng pick user location
        if(hasMapFix && currentLatitude!=null && currentLongitude!=null && currentLatitude!=0 && currentLongitude!=0){
            setMarkerAtLocation(currentLatitude,currentLongitude);
            callReverseGeoLocationApi(currentLatitude,currentLongitude);
        }else{
            Location loc = new GPSTracker(activity).getLocation();
            if (loc != null) {
                double latitude = loc.getLatitude();
                double longitude = loc.getLongitude();
                //setting LatLng pick user location
                try{
                    currentLatitude=latitude;
                    // The fallback path also updates latitude and longitude so a pending Geocoder
                    // result for an older point is discarded.
                    this.latitude = latitude;
                    currentLongitude=longitude;
                    this.longitude = longitude;
                    setMarkerAtLocation(latitude,longitude);
                    callReverseGeoLocationApi(latitude,longitude);
                }catch (Exception ex){

                }

            }
            else{
                Toast.makeText(activity,activity.getResources().getString(R.string.location_unavailable),Toast.LENGTH_LONG).show();
            }
        }


    }

    /**
     * The pin is an ImageView over the map center, not a map marker, so clear() only removes
     * overlays. The zoom 13 animation fires camera change events, which CameraChangedListener
     * reacts to.
     */
    private void setMarkerAtLocation(Double latitude,Double longitude){
        if(latitude!=null && longitude!=null){
            LatLng destLatLng = new LatLng(latitude, longitude);
            if(pickLocationMap!=null){
                pickLocationMap.clear();
            }
            if(imgUserMapIcon!=null){
                // Clearing firstTime switches CameraChangedListener from its second-change
                // handling to the distance test.
                firstTime=false;
                imgUserMapIcon.setVisibility(View.VISIBLE);

            }

            CameraPosition cameraPosition = new CameraPosition.Builder().target(destLatLng).zoom(13).bearing(0).build();
            pickLocationMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void callReverseGeoLocationApi(Double latitude, Double longitude){
        if(isAddressLoaded){

            // Runs without a progress bar; the result arrives in
            // ReverseGeoCodeApiCallResult.apiCallResult.
            ApiCallAsyncTask apiCallAsyncTask=AsyncTaskForRequest.getReverseGeoCodeFromMapApi(activity,latitude,longitude,new ReverseGeoCodeApiCallResult());
            apiCallAsyncTask.setProgressBarVisible(false);
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    private void setAutoTextAndClearFocus(String address){
        // Skipped while a dropdown suggestion is being applied, so a completion in progress is not
        // overwritten.
        if(! txtAddLocation.isPerformingCompletion()){
            txtAddLocation.setText(address);
            txtAddLocation.clearFocus();
            txtAddLocation.setCursorVisible(false);
            txtAddLocation.setTextColor(activity.getResources().getColor(R.color.black));
            selectedPlace=address;
        }

    }

    /**
     * Blocking platform lookup, called only from a background thread. It joins the first address's
     * lines with ", ", so "12 Main St" and "Springfield" give "12 Main St, Springfield". It falls
     * back to unknown_location on an IOException or when no address is found.
     */
    private String getGeoAddress(double latitude,double longitude){
        String geoAddress= activity.getResources().getString(R.string.unknown_location);
        if(activity!=null){
            Geocoder geoCoder=new Geocoder(activity, Locale.US);
            try{
                List<Address> addressList;
                addressList=geoCoder.getFromLocation(latitude,longitude,1);

                if(addressList!=null && addressList.size()>0){
                    Address address=addressList.get(0);
                    if(address!=null){
                        geoAddress="";
                        for(int i=0;i<=address.getMaxAddressLineIndex();i++){
                            geoAddress=geoAddress+address.getAddressLine(i);
                            if(i<address.getMaxAddressLineIndex()){
                                geoAddress=geoAddress+", ";
                            }
                        }

                    }else{
                        geoAddress= activity.getResources().getString(R.string.unknown_location);
                    }
                }
            }catch (IOException ex){
                ex.printStackTrace();
                geoAddress= activity.getResources().getString(R.string.unknown_location);
            }catch (Throwable t){

            }
        }
        return geoAddress;
    }

    private void showDialog(String message, String title, boolean isCancelAble){
        CommonInfoDialog commonInfoDialog=new CommonInfoDialog(activity,activity.getResources().getString(R.string.ok),message,title,new DialogDelegate());
        commonInfoDialog.show();
        // Cancelability is set after show(), so callers decide whether the user must tap OK.
        commonInfoDialog.setCancelable(isCancelAble);
    }

    /**
     * The dialog only informs, so the returned value is ignored.
     */
    public class DialogDelegate implements CommunicationInterface{

        @Override
        public void setCommunication(String retunedValue) {
        }
    }

    private class GoogleMapSetup implements OnMapReadyCallback {

        @Override
        public void onMapReady(GoogleMap googleMap) {
            pickLocationMap=googleMap;
            // On API 23 and later, if the permission is missing, it is requested and the location
            // layer stays off, so setGoogleMapLocation falls back to GPSTracker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
                    permissionUtil.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION), PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
                } else {
                    pickLocationMap.setMyLocationEnabled(true);
                }

            }else {
                pickLocationMap.setMyLocationEnabled(true);
            }
            // The built-in button is hidden because ibtnMyLocation does the same job through
            // setGoogleMapLocation.
            pickLocationMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Only fetched when no position is known yet; if GPSTracker also fails,
            // setMarkerAtLocation receives nulls and leaves the camera as it is.
            if(currentLatitude==null && currentLongitude==null){
                Location loc = new GPSTracker(activity).getLocation();
                if (loc != null) {
                    currentLatitude=loc.getLatitude();
                    currentLongitude=loc.getLongitude();
                }

            }
            setMarkerAtLocation(currentLatitude, currentLongitude);
            callReverseGeoLocationApi(currentLatitude, currentLongitude);
            // Listeners go in last, because they rely on the map field set above.
            setListener();
        }
    }

    private class ReverseGeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {

        @Override
        public void apiCallResult(String cabRequestResult) {
            GeoCodeModel googleGeoCodeModel= responseParser.getGeoCodeModel(cabRequestResult);

            // An unparseable response shows unknown_location, which the Set button rejects.
            if(googleGeoCodeModel==null){
                setAutoTextAndClearFocus(activity.getResources().getString(R.string.unknown_location));
            }else{
                // Seeds selectedPlace with the visible text, then replaces it with the first
                // result's formatted address when there is one.
                selectedPlace=txtAddLocation.getText().toString();
                if(googleGeoCodeModel.getResultGeoCodeList()!=null && googleGeoCodeModel.getResultGeoCodeList().size()>0){
                    selectedPlace=googleGeoCodeModel.getResultGeoCodeList().get(0).getFormattedAddress();
                    setAutoTextAndClearFocus(selectedPlace);
                    txtAddLocation.setTextColor(activity.getResources().getColor(R.color.black));



                }else{
                    setAutoTextAndClearFocus(activity.getResources().getString(R.string.unknown_location));
                    txtAddLocation.setTextColor(activity.getResources().getColor(R.color.black));
                }
            }
        }
    }

    private class CameraChangedListener implements GoogleMap.OnCameraChangeListener {

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            cameraChangedCount++;
            // The check uses equality, so only the second camera change can re-center on the
            // camera target, and only while the pin has not yet been shown.
            if(cameraChangedCount == 2 && firstTime){
                LatLng latLng=pickLocationMap.getCameraPosition().target;
                setMarkerAtLocation(latLng.latitude,latLng.longitude);
                callReverseGeoLocationApi(latLng.latitude,latLng.longitude);
            }

            // Each move is measured from the last accepted point, not the previous frame. Three
            // 100 m pans in one direction give 100 and 200, both not over 200, then 300, which
            // triggers a lookup and moves the reference to the new center.
            if(currentLatitude!=null && currentLongitude!=null && !firstTime){
                LatLng latLng=pickLocationMap.getCameraPosition().target;
                Location current_location = new Location("locationA");
                current_location.setLatitude(currentLatitude);
                current_location.setLongitude(currentLongitude);
                Location new_location = new Location("locationB");
                new_location.setLatitude(latLng.latitude);
                new_location.setLongitude(latLng.longitude);
                if(current_location.distanceTo(new_location)>200){
                    // Updating latitude and longitude here makes any older Geocoder thread's
                    // result stale.
                    currentLatitude=latitude=latLng.latitude;
                    currentLongitude=longitude=latLng.longitude;
                    try{
                        final double lookupLatitude=latLng.latitude;
                        final double lookupLongitude=latLng.longitude;
                        // The Geocoder call blocks, so it runs on its own thread and posts the
                        // result back to the UI thread.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // This uses the point captured when the thread was started. The
                                // result is shown only if no later move has replaced that point.
                                final String address=getGeoAddress(lookupLatitude,lookupLongitude);

                                Log.i("qwert","passed to geo address"+String.valueOf(lookupLatitude)+" "+String.valueOf(lookupLongitude));
                                if(activity!=null){
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // latitude and longitude are unboxed, so == compares
                                            // values against the captured doubles.
                                            if(txtAddLocation!=null && latitude!=null && longitude!=null
                                                    && latitude==lookupLatitude && longitude==lookupLongitude){
                                                selectedPlace=address;
                                                setAutoTextAndClearFocus(selectedPlace);
                                            }
                                        }
                                    });

                                }
                            }
                        }).start();

                    }catch(Exception ex){

                    }

                }
            }
        }
    }

    private class MyLocationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Sets the gate before recentering so the reverse-geocode request for the new position
            // is issued.
            isAddressLoaded=true;
            setGoogleMapLocation();

        }
    }

    private class SetLocationMap implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // An empty or unknown_location address is rejected. Otherwise the Double coordinates
            // and the address go back under the keys the caller reads.
            if(!selectedPlace.equals(activity.getResources().getString(R.string.unknown_location)) && !selectedPlace.equalsIgnoreCase("")){
                Intent getIntent = new Intent();
                getIntent.putExtra("IS_DESTINATION", isDestination);
                getIntent.putExtra("latitude", currentLatitude);
                getIntent.putExtra("longitude", currentLongitude);
                getIntent.putExtra("ADDRESS", selectedPlace);
                setResult(RESULT_OK, getIntent);
                finish();

            }else{
                // Not cancelable, so the user must dismiss it with OK.
                showDialog(activity.getResources().getString(R.string.select_destination_location), "", false);

            }

        }
    }


}
