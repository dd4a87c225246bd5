package com.norvelia.fragment.passenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.adapter.CarTypeAdapter;
import com.norvelia.adapter.RentalCarTypeListAdapter;
import com.norvelia.adapter.RentalPackageListAdapter;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.application.ApplicationController;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonMessageDialog;
import com.norvelia.dialogs.DriverOnRouteNotificationDialog;
import com.norvelia.dialogs.NoCarNotificationDialog;
import com.norvelia.dialogs.RentalPackageInfoDialog;
import com.norvelia.dialogs.ShowTripFareDialog;
import com.norvelia.dialogs.TwoButtonActionDialog;
import com.norvelia.googleplacemodels.GeoCodeModel;
import com.norvelia.model.BookingStatusResponseModel;
import com.norvelia.model.CarWiseRentalFareModel;
import com.norvelia.model.ChargesModel;
import com.norvelia.model.DriverLocationModel;
import com.norvelia.model.ExpireResponseModel;
import com.norvelia.model.MessageModel;
import com.norvelia.model.NearbyCarsModel;
import com.norvelia.model.RentalPackageDetailsModel;
import com.norvelia.model.RentalPackageInputModel;
import com.norvelia.model.RentalPackageListResponseModel;
import com.norvelia.model.TripInvoiceModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.passenger.ConfirmLaterBookingActivityNew;
import com.norvelia.passenger.ConfirmLaterRentalBookingActivity;
import com.norvelia.passenger.ConfirmRentalBookingActivity;
import com.norvelia.passenger.ConfrimBookingActivityNew;
import com.norvelia.passenger.LocationSelection;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.passenger.RateTripActivity;
import com.norvelia.permissions.PermissionUtil;
import com.norvelia.ui.AbstractFragment;
import com.norvelia.utils.AppConstants;
import com.norvelia.utils.CommonUtils;
import com.norvelia.utils.GPSTracker;
import com.norvelia.utils.Logger;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The passenger's booking screen over the map. The current location is the pick-up point; the
 * destination (and another pick-up) is chosen through LocationSelection. For a ride the passenger
 * picks a car type, sees the cars nearby and goes on to the fare estimate (BottomSheetFragment),
 * ride now (ConfrimBookingActivityNew) or ride later (ConfirmLaterBookingActivityNew, whose
 * DateTimeDialog picks the time). For a rental the passenger picks a package and a car type and goes
 * on to ConfirmRentalBookingActivity or ConfirmLaterRentalBookingActivity (RentalDateTimeDialog).
 * While a trip runs, the screen follows its state from the PassengerCurrentBookingBrodcast
 * broadcasts instead.
 */
public class BookACarFragment extends AbstractFragment implements AppConstants, OnMapReadyCallback {

    /**
     * Request code of the location permission; it also selects the permission through
     * getPermissionName.
     */
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 113;

    /** Zoom of the camera on the pick-up point. */
    private static final float MAP_ZOOM = 14;

    private Activity activity;
    private SlidingFragmentActivity slidingFragmentActivity;
    private PermissionUtil permissionUtil;

    private SupportMapFragment mapFragment;
    private GoogleMap mapBookCar;
    private Marker pickUpMarker, dropMarker, driverMarker;
    /**
     * Redrawn from scratch on each nearby cars answer, and emptied while a trip runs.
     */
    private ArrayList<Marker> nearbyCarMarkers = new ArrayList<>();

    private TextView txtPickUp, txtDestination, txtNearbyCars, txtRentalMessage, txtTripStatus, txtDriverDetails;
    private Button btnTabRide, btnTabRental, btnFareEstimate, btnRideNow, btnRideLater, btnRentalNow, btnRentalLater, btnCancelTrip;
    private LinearLayout lnLayoutTabs, lnLayoutRide, lnLayoutRental, lnLayoutTrip;
    private Spinner spnCarTypes;
    private ListView lvRentalPackages, lvRentalCarTypes;
    private RadioGroup rgTransmission;
    private RadioButton rbAutoTransmission, rbManualTransmission;

    /** The pick-up point; null until a position is known. */
    private Double pickUpLatitude, pickUpLongitude;
    /**
     * Compared with the destination address to refuse the same place; the unknown_location text
     * counts as no pick-up.
     */
    private String pickUpPlace;
    /** True once the passenger chose the pick-up, so later fixes no longer move it. */
    private boolean isPickUpChosen;
    /** The destination; null until chosen. */
    private Double dropLatitude, dropLongitude;
    private String dropPlace;
    /** The passenger's last known position. */
    private double currentLatitude, currentLongitude;

    /** Car type of a ride: "5" for the first type, then "2" to "4", as the confirm screens use. */
    private String carId = VEHICLE_TYPE_ONE;
    /**
     * Sent to the ride screens with the car type id.
     */
    private String carTypeName;
    /**
     * Null until the first answer; the first car's position goes to the confirm screens.
     */
    private ArrayList<NearbyCarsModel> nearbyCars;

    /**
     * Chooses the visible panel, the nearby cars request and where the transmission choice reads
     * its car type.
     */
    private boolean isRentalSelected;
    /**
     * Null means not loaded for the current pick-up; an empty list means loaded with no packages,
     * which stops a reload on switching tabs.
     */
    private ArrayList<RentalPackageDetailsModel> rentalPackages;
    private RentalPackageDetailsModel selectedRentalPackage;
    private CarWiseRentalFareModel selectedRentalCar;
    /**
     * Set only by an answer with packages, so an empty answer keeps the earlier ids.
     */
    private String rentalMulticityCountryId, rentalMultiCityRegionId;

    /** The running trip, if any: its id and last status. */
    private String tourId;
    /**
     * Non-empty exactly while a trip is shown; see isTripRunning.
     */
    private String tripStatus;
    private BookingStatusResponseModel bookingStatusResponseModel;
    /**
     * Keeps the driver dialog to one per trip; finishTrip resets it.
     */
    private boolean isDriverDialogShown;
    /** How long a booking waits for a driver before it expires. */
    private static final long BOOKING_EXPIRE_MILLIS = 2 * 60 * 1000;
    /**
     * Bound to the looper of the thread that creates the fragment; its callback is removed in
     * finishTrip and onDestroyView.
     */
    private Handler expiryHandler = new Handler();
    private ExpireBookingRunnable expireBookingRunnable = new ExpireBookingRunnable();
    /** The status the trip panel shows, so a repeated status does not restart the wait. */
    private String tripStatusShown;

    private TwoButtonActionDialog cancelTripDialog;
    private TripDialogDelegate tripDialogDelegate;
    /**
     * Tag handed to CommonMessageDialog and matched in TripDialogDelegate.
     */
    private String OPEN_BOOKINGS = "OPEN_BOOKINGS";

    private PassengerCurrentBookingBroadcastReceiver passengerCurrentBookingBroadcastReceiver;
    private LocationBroadcastReceiver locationBroadcastReceiver;
    private RequestProcessBroadcastReceiver requestProcessBroadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_book_a_car, container, false);
        // Assigned before initView and setCarTypes, which use it for adapters and resources.
        activity = getActivity();
        // The host must be a SlidingFragmentActivity, or this cast throws; the menu button needs
        // it.
        slidingFragmentActivity = (SlidingFragmentActivity) activity;
        permissionUtil = new PermissionUtil();
        tripDialogDelegate = new TripDialogDelegate();
        initView(view);
        setListeners();
        // The spinner reports its first selection once laid out, which sets carId and asks for the
        // cars nearby.
        setCarTypes();

        // The map is added here rather than from the layout, so removeMapFragment can take it
        // out again before the screen is replaced.
        mapFragment = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.frame_map_book_a_car, mapFragment).commit();
        // onMapReady comes later on the main thread; until then mapBookCar is null and no markers
        // are drawn.
        mapFragment.getMapAsync(this);

        registerBroadcastReceivers();
        // Runs before the map is ready, so onMapReady draws the markers of this pick-up.
        setCurrentLocationAsPickUp();
        // Restores a trip that is still running when the screen opens.
        callCurrentBookingApi();
        return view;
    }

    private void initView(View view) {
        ImageButton ibtnMenu = (ImageButton) view.findViewById(R.id.ibtn_book_a_car_menu);
        ibtnMenu.setOnClickListener(new MenuButtonOnClickListener());
        txtPickUp = (TextView) view.findViewById(R.id.txt_book_a_car_pickup);
        txtDestination = (TextView) view.findViewById(R.id.txt_book_a_car_destination);
        lnLayoutTabs = (LinearLayout) view.findViewById(R.id.ln_book_a_car_tabs);
        btnTabRide = (Button) view.findViewById(R.id.btn_book_a_car_tab_ride);
        btnTabRental = (Button) view.findViewById(R.id.btn_book_a_car_tab_rental);
        lnLayoutRide = (LinearLayout) view.findViewById(R.id.ln_book_a_car_ride);
        spnCarTypes = (Spinner) view.findViewById(R.id.spn_book_a_car_car_types);
        txtNearbyCars = (TextView) view.findViewById(R.id.txt_book_a_car_nearby_cars);
        btnFareEstimate = (Button) view.findViewById(R.id.btn_book_a_car_fare_estimate);
        btnRideNow = (Button) view.findViewById(R.id.btn_book_a_car_ride_now);
        btnRideLater = (Button) view.findViewById(R.id.btn_book_a_car_ride_later);
        lnLayoutRental = (LinearLayout) view.findViewById(R.id.ln_book_a_car_rental);
        lvRentalPackages = (ListView) view.findViewById(R.id.lv_book_a_car_rental_packages);
        lvRentalCarTypes = (ListView) view.findViewById(R.id.lv_book_a_car_rental_car_types);
        txtRentalMessage = (TextView) view.findViewById(R.id.txt_book_a_car_rental_msg);
        btnRentalNow = (Button) view.findViewById(R.id.btn_book_a_car_rental_now);
        btnRentalLater = (Button) view.findViewById(R.id.btn_book_a_car_rental_later);
        lnLayoutTrip = (LinearLayout) view.findViewById(R.id.ln_book_a_car_trip);
        txtTripStatus = (TextView) view.findViewById(R.id.txt_book_a_car_trip_status);
        txtDriverDetails = (TextView) view.findViewById(R.id.txt_book_a_car_driver_details);
        btnCancelTrip = (Button) view.findViewById(R.id.btn_book_a_car_cancel_trip);
        rgTransmission = (RadioGroup) view.findViewById(R.id.rg_book_a_car_transmission);
        rbAutoTransmission = (RadioButton) view.findViewById(R.id.rb_book_a_car_auto_transmission);
        rbManualTransmission = (RadioButton) view.findViewById(R.id.rb_book_a_car_manual_transmission);
        rbAutoTransmission.setText(R.string.cartype_1_auto_transmission);
        rbManualTransmission.setText(R.string.cartype_1_non_auto_transmission);
        rbAutoTransmission.setChecked(true);
        // Needs every view above, including the transmission group, to be found first.
        showBookingState();
    }

    private void setListeners() {
        txtPickUp.setOnClickListener(new LocationClickListener(false));
        txtDestination.setOnClickListener(new LocationClickListener(true));
        btnTabRide.setOnClickListener(new TabClickListener(false));
        btnTabRental.setOnClickListener(new TabClickListener(true));
        btnFareEstimate.setOnClickListener(new FareEstimateClickListener());
        btnRideNow.setOnClickListener(new RideNowClickListener());
        btnRideLater.setOnClickListener(new RideLaterClickListener());
        btnRentalNow.setOnClickListener(new RentalClickListener(false));
        btnRentalLater.setOnClickListener(new RentalClickListener(true));
        btnCancelTrip.setOnClickListener(new CancelTripClickListener());
    }

    /**
     * The spinner lists the car types of the array; position 0 is the first type, whose id is
     * "5", and positions 1 to 3 are the ids "2" to "4".
     */
    private void setCarTypes() {
        final String[] carTypesList = getResources().getStringArray(R.array.array_car_types);
        CarTypeAdapter carTypeAdapter = new CarTypeAdapter(activity, carTypesList);
        spnCarTypes.setAdapter(carTypeAdapter);
        spnCarTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The id is position + 1 as text, except that the id equal to VEHICLE_TYPE_FIVE
                // becomes VEHICLE_TYPE_ONE.
                carId = "" + (position + 1);
                if (carId.equals(VEHICLE_TYPE_FIVE)) {
                    carId = VEHICLE_TYPE_ONE;
                }
                carTypeName = carTypesList[position];
                // The transmission choice and the nearby cars both depend on carId, so both follow
                // each selection.
                updateTransmissionChoice();
                callNearbyCarsApi();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Name of the first type before the spinner reports; an empty array gives "".
        carTypeName = carTypesList.length > 0 ? carTypesList[0] : "";
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapBookCar = googleMap;
        // From Android M the location permission is granted at run time; below it, it is held
        // since install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
            // The menu activity receives the answer and calls setLocationPermission.
            permissionUtil.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION), PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            setLocationPermission();
        }
        // The pick-up may have been set before the map existed, so the markers are drawn now.
        updateMapMarkers();
    }

    /**
     * Called once the location permission is held: the map shows the passenger's position, and
     * the current location becomes the pick-up point if none is set yet.
     */
    public void setLocationPermission() {
        // May be called before the view or the map exists; it does nothing then, and onMapReady
        // calls it again.
        if (activity == null || mapBookCar == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Showing the own position needs the permission, hence the check above.
        mapBookCar.setMyLocationEnabled(true);
        mapBookCar.getUiSettings().setMyLocationButtonEnabled(true);
        // Only when no position is known yet, so an existing pick-up is not moved.
        if (pickUpLatitude == null) {
            setCurrentLocationAsPickUp();
        }
    }

    /**
     * Takes the position from the location tracker, or else a single fix, as the pick-up point;
     * without a position the pick-up field says the location is unavailable.
     */
    private void setCurrentLocationAsPickUp() {
        // The tracker's last position, null when it has none.
        Double latitude = ApplicationController.PASSENGER_CURRENT_LAT;
        Double longitude = ApplicationController.PASSENGER_CURRENT_LNG;
        // A single fix is taken only when the tracker has no position and the permission is held.
        if ((latitude == null || longitude == null)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(activity, permissionUtil.getPermissionName(PERMISSION_REQUEST_ACCESS_FINE_LOCATION)) == PackageManager.PERMISSION_GRANTED)) {
            Location location = new GPSTracker(activity).getLocation();
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        }
        // A position of 0, 0 counts as no fix.
        if (latitude != null && longitude != null && (latitude != 0 || longitude != 0)) {
            currentLatitude = latitude;
            currentLongitude = longitude;
            setPickUp(latitude, longitude, null);
        } else if (pickUpLatitude == null) {
            txtPickUp.setText(R.string.location_unavailable);
        }
    }

    /**
     * Sets the pick-up point. Without an address, the address is looked up from the coordinates.
     */
    private void setPickUp(double latitude, double longitude, String address) {
        pickUpLatitude = latitude;
        pickUpLongitude = longitude;
        // An empty or null address starts a reverse geocode, which fills pickUpPlace when it
        // answers.
        if (TextUtils.isEmpty(address)) {
            callReverseGeoCodeApi(latitude, longitude);
        } else {
            pickUpPlace = address;
            txtPickUp.setText(address);
        }
        updateMapMarkers();
        callNearbyCarsApi();
        // Rental packages depend on the city of the pick-up point.
        rentalPackages = null;
        // Packages load now only while the rental tab is shown; otherwise the tab loads them when
        // opened, as rentalPackages is null.
        if (isRentalSelected) {
            callRentalPackagesApi();
        }
    }

    private void setDestination(double latitude, double longitude, String address) {
        // Compares the address text, ignoring case, not the coordinates.
        if (!TextUtils.isEmpty(pickUpPlace) && pickUpPlace.equalsIgnoreCase(address)) {
            displayToastMessage(activity.getResources().getString(R.string.same_source_destination));
            return;
        }
        dropLatitude = latitude;
        dropLongitude = longitude;
        dropPlace = address;
        txtDestination.setText(address);
        updateMapMarkers();
    }

    private void callReverseGeoCodeApi(double latitude, double longitude) {
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getReverseGeoCodeFromMapApi(activity, latitude, longitude, new ReverseGeoCodeApiCallResult());
        // Runs without a progress bar, as it follows every pick-up change.
        apiCallAsyncTask.setProgressBarVisible(false);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class ReverseGeoCodeApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            // The answer may come after the fragment left its activity.
            if (activity == null || !isAdded()) {
                return;
            }
            GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(result);
            if (geoCodeModel != null && geoCodeModel.getResultGeoCodeList() != null && geoCodeModel.getResultGeoCodeList().size() > 0) {
                // The first result's address is taken; with none, the unknown_location text makes
                // isValidPickUp refuse the pick-up.
                pickUpPlace = geoCodeModel.getResultGeoCodeList().get(0).getFormattedAddress();
            } else {
                pickUpPlace = activity.getResources().getString(R.string.unknown_location);
            }
            txtPickUp.setText(pickUpPlace);
        }
    }

    /**
     * Opens the place picker (search or map). The answer comes back in onActivityResult with
     * IS_DESTINATION telling which point was picked.
     */
    private void openLocationSelection(boolean isDestination) {
        Intent intent = new Intent(activity, LocationSelection.class);
        intent.putExtra(IS_DESTINATION, isDestination);
        intent.putExtra(IS_FROM_FARE_CALCULATOR, false);
        // The picker starts at the destination if one is set, else at the current position, which
        // is 0, 0 before any fix.
        if (isDestination && dropLatitude != null) {
            intent.putExtra(LATITUDE, dropLatitude.doubleValue());
            intent.putExtra(LONGITUDE, dropLongitude.doubleValue());
        } else {
            intent.putExtra(LATITUDE, currentLatitude);
            intent.putExtra(LONGITUDE, currentLongitude);
        }
        if (pickUpLatitude != null) {
            intent.putExtra(PICKUP_LATITUDE, pickUpLatitude.doubleValue());
            intent.putExtra(PICKUP_LONGITUDE, pickUpLongitude.doubleValue());
        }
        // May be null when no address is known yet.
        intent.putExtra(PICKUP_PLACE, pickUpPlace);
        startActivityForResult(intent, RESULT_GET_DESTINATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or one without data leaves both points unchanged.
        if (requestCode == RESULT_GET_DESTINATION && resultCode == Activity.RESULT_OK && data != null) {
            double latitude = data.getDoubleExtra(LATITUDE, 0.0);
            double longitude = data.getDoubleExtra(LONGITUDE, 0.0);
            String address = data.getStringExtra(ADDRESS);
            // An empty address or the position 0, 0 is ignored.
            if (TextUtils.isEmpty(address) || (latitude == 0 && longitude == 0)) {
                return;
            }
            // An answer without IS_DESTINATION is taken as a destination.
            if (data.getBooleanExtra(IS_DESTINATION, true)) {
                setDestination(latitude, longitude, address);
            } else {
                // Stops the location broadcasts from replacing the pick-up the passenger chose.
                isPickUpChosen = true;
                setPickUp(latitude, longitude, address);
            }
        }
    }

    /* ================ map ================ */

    private void moveCameraTo(double latitude, double longitude) {
        if (mapBookCar != null) {
            // North up, at MAP_ZOOM.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(MAP_ZOOM).bearing(0).build();
            mapBookCar.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Redraws the pick-up and destination markers.
     */
    private void updateMapMarkers() {
        if (mapBookCar == null) {
            return;
        }
        // The markers are removed and added again on every call rather than moved.
        if (pickUpMarker != null) {
            pickUpMarker.remove();
            pickUpMarker = null;
        }
        if (dropMarker != null) {
            dropMarker.remove();
            dropMarker = null;
        }
        if (pickUpLatitude != null) {
            pickUpMarker = mapBookCar.addMarker(new MarkerOptions().position(new LatLng(pickUpLatitude, pickUpLongitude))
                    .title(pickUpPlace == null ? "" : pickUpPlace).icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup)));
            // The camera returns to the pick-up on each redraw, including when only the
            // destination changed.
            moveCameraTo(pickUpLatitude, pickUpLongitude);
        }
        if (dropLatitude != null) {
            dropMarker = mapBookCar.addMarker(new MarkerOptions().position(new LatLng(dropLatitude, dropLongitude))
                    .title(dropPlace == null ? "" : dropPlace).icon(BitmapDescriptorFactory.fromResource(R.drawable.destination)));
        }
    }

    private void showNearbyCars() {
        for (Marker marker : nearbyCarMarkers) {
            marker.remove();
        }
        nearbyCarMarkers.clear();
        // The text is updated even before the map is ready; markers are drawn only with a map.
        int count = nearbyCars == null ? 0 : nearbyCars.size();
        if (count > 0) {
            // The count is both the plural quantity and the format argument.
            txtNearbyCars.setText(activity.getResources().getQuantityString(R.plurals.pmain_nearby_cars, count, count));
        } else {
            txtNearbyCars.setText(R.string.pmain_no_nearby_cars);
        }
        if (mapBookCar == null || nearbyCars == null) {
            return;
        }
        for (NearbyCarsModel nearbyCarsModel : nearbyCars) {
            Marker marker = mapBookCar.addMarker(new MarkerOptions()
                    .position(new LatLng(nearbyCarsModel.getLatitude(), nearbyCarsModel.getLongitude())).title("")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_vehicle_type_1)));
            nearbyCarMarkers.add(marker);
        }
    }

    private void showDriverPosition(double latitude, double longitude) {
        // A latitude of -1 is what the cancel broadcast sends, and 0, 0 is no fix; neither moves
        // the marker.
        if (mapBookCar == null || latitude == -1 || (latitude == 0 && longitude == 0)) {
            return;
        }
        // Only one driver marker is kept; each position replaces it.
        if (driverMarker != null) {
            driverMarker.remove();
        }
        driverMarker = mapBookCar.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_vehicle_type_1)));
    }

    /**
     * Takes the map out of the screen; the menu calls this before it replaces the screen.
     */
    public void removeMapFragment() {
        // The child fragment manager is used only while the fragment is attached.
        if (mapFragment != null && isAdded()) {
            try {
                // The removal may run after the state was saved, as from onDestroyView, so state
                // loss is allowed.
                getChildFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
            } catch (Exception e) {
                Logger.debug("Map fragment not removed: " + e.getMessage());
            }
        }
        // Cleared even if the removal failed; the markers belong to the map that goes away.
        mapFragment = null;
        mapBookCar = null;
        pickUpMarker = null;
        dropMarker = null;
        driverMarker = null;
        nearbyCarMarkers.clear();
    }

    /* ================ nearby cars and rental packages ================ */

    /**
     * Asks for the cars near the pick-up point: of the chosen car type for a ride, of any type for
     * a rental. No trip may be running.
     */
    private void callNearbyCarsApi() {
        // While a trip runs the nearby cars are hidden, so none are fetched.
        if (activity == null || pickUpLatitude == null || isTripRunning()) {
            return;
        }
        ApiCallAsyncTask apiCallAsyncTask;
        if (isRentalSelected) {
            // The rental request does not filter by carId.
            apiCallAsyncTask = AsyncTaskForRequest.getRentalNearByCarsApiCallAsyncTask(pickUpLatitude, pickUpLongitude, activity, new NearbyCarsApiCallResult());
        } else {
            apiCallAsyncTask = AsyncTaskForRequest.getNearByCarsApiCallAsyncTask(pickUpLatitude, pickUpLongitude, activity, new NearbyCarsApiCallResult(), carId);
        }
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class NearbyCarsApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            // A null answer is a failed call; the earlier cars stay shown.
            if (activity == null || !isAdded() || json == null) {
                return;
            }
            // This refresh runs in the background, so a parse error shows no dialog; the parser is
            // shared, so the flag is set back at once.
            responseParser.setToShowErrorDailog(false);
            nearbyCars = responseParser.getNearbyCarsModel(json);
            responseParser.setToShowErrorDailog(true);
            showNearbyCars();
        }
    }

    private void callRentalPackagesApi() {
        // Without a pick-up the rental panel says the location is unavailable.
        if (activity == null || pickUpLatitude == null) {
            txtRentalMessage.setText(R.string.location_unavailable);
            txtRentalMessage.setVisibility(View.VISIBLE);
            return;
        }
        RentalPackageInputModel rentalPackageInputModel = new RentalPackageInputModel();
        rentalPackageInputModel.setsLatitude(String.valueOf(pickUpLatitude));
        rentalPackageInputModel.setsLongitude(String.valueOf(pickUpLongitude));
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getRentalPackageDetailsApiTask(activity, 0, rentalPackageInputModel, new RentalPackagesApiCallResult());
        apiCallAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.please_wait));
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class RentalPackagesApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            if (activity == null || !isAdded() || json == null) {
                return;
            }
            RentalPackageListResponseModel rentalPackageListResponseModel = responseParser.getRentalPackageListModel(json);
            if (rentalPackageListResponseModel != null && rentalPackageListResponseModel.getRentalPackageList() != null
                    && !rentalPackageListResponseModel.getRentalPackageList().isEmpty()) {
                rentalMulticityCountryId = "" + rentalPackageListResponseModel.getMulticityCountryId();
                rentalMultiCityRegionId = "" + rentalPackageListResponseModel.getMulticityCityRegionId();
                rentalPackages = rentalPackageListResponseModel.getRentalPackageList();
                txtRentalMessage.setVisibility(View.GONE);
            } else {
                // An empty list rather than null, so switching tabs does not ask again for this
                // pick-up.
                rentalPackages = new ArrayList<>();
                txtRentalMessage.setText(R.string.pmain_no_rental_packages);
                txtRentalMessage.setVisibility(View.VISIBLE);
            }
            setRentalPackages();
        }
    }

    /**
     * Lists the packages; the first one is chosen until the passenger picks another.
     */
    private void setRentalPackages() {
        // The host must be a PassengerMenuActivity for this cast.
        RentalPackageListAdapter rentalPackageListAdapter = new RentalPackageListAdapter((PassengerMenuActivity) activity, rentalPackages);
        rentalPackageListAdapter.setOnPackageRadioClickListener(new RentalPackageSelectionListener());
        lvRentalPackages.setAdapter(rentalPackageListAdapter);
        // The first package is chosen by default; with none, null empties the car type list.
        setRentalCarTypes(rentalPackages.isEmpty() ? null : rentalPackages.get(0));
    }

    /**
     * Lists the car types of the chosen package; the first one is chosen until the passenger picks
     * another.
     */
    private void setRentalCarTypes(RentalPackageDetailsModel rentalPackageDetailsModel) {
        selectedRentalPackage = rentalPackageDetailsModel;
        // A car of the previous package is never kept once the package changes.
        selectedRentalCar = null;
        ArrayList<CarWiseRentalFareModel> carWiseFareDetails = new ArrayList<>();
        if (rentalPackageDetailsModel != null && rentalPackageDetailsModel.getCarWiseFareDetails() != null) {
            carWiseFareDetails = rentalPackageDetailsModel.getCarWiseFareDetails();
        }
        if (!carWiseFareDetails.isEmpty()) {
            selectedRentalCar = carWiseFareDetails.get(0);
        }
        // The transmission choice follows the chosen rental car.
        updateTransmissionChoice();
        RentalCarTypeListAdapter rentalCarTypeListAdapter = new RentalCarTypeListAdapter((PassengerMenuActivity) activity, carWiseFareDetails);
        rentalCarTypeListAdapter.setOnCarTypeRadioClickListener(new RentalCarTypeSelectionListener());
        lvRentalCarTypes.setAdapter(rentalCarTypeListAdapter);
    }

    private class RentalPackageSelectionListener implements RentalPackageListAdapter.PackageRadioClickListener {
        @Override
        public void onPackageRadioSelection(RentalPackageDetailsModel rentalPackageDetailsModel) {
            setRentalCarTypes(rentalPackageDetailsModel);
        }
    }

    private class RentalCarTypeSelectionListener implements RentalCarTypeListAdapter.CarTypeRadioClickListener {
        @Override
        public void onCarTypeRadioSelection(CarWiseRentalFareModel carWiseRentalFareModel, boolean isInfoClicked) {
            // The info button only shows the details; the selection stays.
            if (isInfoClicked) {
                new RentalPackageInfoDialog(activity, carWiseRentalFareModel).show();
            } else {
                selectedRentalCar = carWiseRentalFareModel;
                updateTransmissionChoice();
            }
        }
    }

    /* ================ the paths into the confirm screens ================ */

    private boolean isValidPickUp() {
        // The unknown_location text from a failed geocode counts as no pick-up.
        if (pickUpLatitude == null || TextUtils.isEmpty(pickUpPlace)
                || pickUpPlace.equalsIgnoreCase(activity.getResources().getString(R.string.unknown_location))) {
            displayToastMessage(activity.getResources().getString(R.string.please_select_pickup_location));
            return false;
        }
        return true;
    }

    /**
     * A ride needs the destination; without one the place picker opens for it.
     */
    private boolean isValidRide() {
        if (!isValidPickUp()) {
            return false;
        }
        if (dropLatitude == null || TextUtils.isEmpty(dropPlace)) {
            displayToastMessage(activity.getResources().getString(R.string.dest_enter_req));
            // Opens the picker for the destination straight away, besides the message.
            openLocationSelection(true);
            return false;
        }
        return true;
    }

    /**
     * The first car type ("5") is a driver for the passenger's own car, so its bookings carry the
     * car's transmission, which the confirm screens show: "1" automatic, "2" manual.
     */
    private String getTransmissionType(String carTypeId) {
        // The id is compared after trimming; every other car type gives null, and the bundle then
        // leaves the key out.
        if (carTypeId != null && carTypeId.trim().equals(VEHICLE_TYPE_ONE)) {
            // Automatic unless manual is checked; initView checks automatic first.
            return rbManualTransmission.isChecked() ? DRIVER_WITH_NON_AUTO_TRANSMISSION_CAR : DRIVER_WITH_AUTO_TRANSMISSION_CAR;
        }
        return null;
    }

    /**
     * The transmission choice shows while the chosen ride or rental car type is the first one.
     */
    private void updateTransmissionChoice() {
        // A rental reads the chosen rental car, a ride reads the spinner's carId.
        String carTypeId = isRentalSelected ? (selectedRentalCar == null ? null : selectedRentalCar.getCarTypeId()) : carId;
        boolean isDriverOnly = carTypeId != null && carTypeId.trim().equals(VEHICLE_TYPE_ONE);
        // Hidden while a trip runs.
        rgTransmission.setVisibility(isDriverOnly && !isTripRunning() ? View.VISIBLE : View.GONE);
    }

    /**
     * The extras that every confirm screen reads: coordinates of the pick-up and destination as
     * strings, the nearest car's position and the current position as doubles, the car type and
     * its transmission.
     */
    private Bundle getPickUpBundle(String carTypeId) {
        Bundle bundle = new Bundle();
        bundle.putString("pickUpPlace", pickUpPlace);
        // Callers check isValidPickUp first, so these are never null here.
        bundle.putString("pickUpLatitude", String.valueOf(pickUpLatitude));
        bundle.putString("pickUpLongitude", String.valueOf(pickUpLongitude));
        // Without cars nearby the driverLocation keys are left out.
        if (nearbyCars != null && !nearbyCars.isEmpty()) {
            bundle.putDouble("driverLocationLat", nearbyCars.get(0).getLatitude());
            bundle.putDouble("driverLocationLng", nearbyCars.get(0).getLongitude());
        }
        bundle.putDouble("currentLatForDestScreen", currentLatitude);
        bundle.putDouble("currentLngForDestScreen", currentLongitude);
        bundle.putString("carId", carTypeId);
        String transmissionType = getTransmissionType(carTypeId);
        if (transmissionType != null) {
            bundle.putString("transmissionType", transmissionType);
        }
        return bundle;
    }

    private Bundle getRideBundle() {
        Bundle bundle = getPickUpBundle(carId);
        bundle.putString("dropPlace", dropPlace);
        // Bundle keys are case-sensitive; "DropLatitude" and "DropLongitude" must stay spelled as
        // they are.
        bundle.putString("DropLatitude", String.valueOf(dropLatitude));
        bundle.putString("DropLongitude", String.valueOf(dropLongitude));
        bundle.putString("carTypeName", carTypeName);
        return bundle;
    }

    private Bundle getRentalBundle() {
        // Needs the selected package and car; RentalClickListener checks both first.
        Bundle bundle = getPickUpBundle(selectedRentalCar.getCarTypeId());
        bundle.putString("rentalMulticityCountryId", rentalMulticityCountryId);
        bundle.putString("rentalMultiCityRegionId", rentalMultiCityRegionId);
        bundle.putString("rentalPackageId", selectedRentalPackage.getRentalPackageId());
        bundle.putString("rentalPackageType", selectedRentalPackage.getRentalPackageType());
        // The chosen car goes to the confirm screen as Gson JSON.
        bundle.putString("carWiseRentalFareModel", new Gson().toJson(selectedRentalCar));
        return bundle;
    }

    private class FareEstimateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // isValidRide may open the place picker instead.
            if (isValidRide()) {
                // The sheet shows the estimate of the route and can book the ride itself.
                BottomSheetFragment bottomSheetFragment = new BottomSheetFragment();
                bottomSheetFragment.setArguments(getRideBundle());
                bottomSheetFragment.show(getChildFragmentManager(), "BottomSheetFragment");
            }
        }
    }

    private class RideNowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isValidRide()) {
                Intent intent = new Intent(activity, ConfrimBookingActivityNew.class);
                intent.putExtras(getRideBundle());
                startActivity(intent);
            }
        }
    }

    private class RideLaterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isValidRide()) {
                Intent intent = new Intent(activity, ConfirmLaterBookingActivityNew.class);
                intent.putExtras(getRideBundle());
                startActivity(intent);
            }
        }
    }

    private class RentalClickListener implements View.OnClickListener {
        private boolean isLater;

        RentalClickListener(boolean isLater) {
            this.isLater = isLater;
        }

        @Override
        public void onClick(View v) {
            if (!isValidPickUp()) {
                return;
            }
            // Both are null when the pick-up's city has no packages or the package has no cars.
            if (selectedRentalPackage == null || selectedRentalCar == null) {
                displayToastMessage(activity.getResources().getString(R.string.pmain_select_rental_car));
                return;
            }
            Intent intent = new Intent(activity, isLater ? ConfirmLaterRentalBookingActivity.class : ConfirmRentalBookingActivity.class);
            intent.putExtras(getRentalBundle());
            startActivity(intent);
        }
    }

    private class LocationClickListener implements View.OnClickListener {
        private boolean isDestination;

        LocationClickListener(boolean isDestination) {
            this.isDestination = isDestination;
        }

        @Override
        public void onClick(View v) {
            openLocationSelection(isDestination);
        }
    }

    private class TabClickListener implements View.OnClickListener {
        private boolean isRental;

        TabClickListener(boolean isRental) {
            this.isRental = isRental;
        }

        @Override
        public void onClick(View v) {
            // The tab sets the panel, the nearby cars request and the transmission source.
            isRentalSelected = isRental;
            showBookingState();
            // Only when not loaded for the current pick-up; an empty list counts as loaded.
            if (isRental && rentalPackages == null) {
                callRentalPackagesApi();
            }
            // The nearby cars request differs between ride and rental, so it is made again.
            callNearbyCarsApi();
        }
    }

    private class MenuButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            slidingFragmentActivity.toggle();
        }
    }

    /* ================ the running trip ================ */

    private boolean isTripRunning() {
        // A trip is running exactly while tripStatus is non-empty.
        return !TextUtils.isEmpty(tripStatus);
    }

    /**
     * Statuses of a trip that is not over; the ride later statuses ("rl-...") wait in the
     * bookings and do not hold this screen.
     */
    private boolean isRunningStatus(String status) {
        // Ended, cancelled and expired statuses are not running, so they never open the trip
        // panel.
        return status != null && (status.equalsIgnoreCase(STATUS_NEW) || status.equalsIgnoreCase(STATUS_PENDING)
                || status.equalsIgnoreCase(STATUS_ASSIGNED) || status.equalsIgnoreCase(STATUS_ACCEPTED)
                || status.equalsIgnoreCase(STATUS_WAITING) || status.equalsIgnoreCase(STATUS_STARTED)
                || status.equalsIgnoreCase(STATUS_IN_PROGRESS));
    }

    /**
     * Asks the server for the passenger's running booking, to show its state (on opening the
     * screen, after a booking and when a push opens the current booking).
     */
    public void callCurrentBookingApi() {
        if (activity == null) {
            return;
        }
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getRequestStatusApiCallAsyncTask(activity, new CurrentBookingApiCallResult());
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class CurrentBookingApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            if (activity == null || !isAdded() || json == null) {
                return;
            }
            // A parse error shows no dialog here, and the flag is set back at once.
            responseParser.setToShowErrorDailog(false);
            BookingStatusResponseModel model = responseParser.getBookingStatusResponse(json);
            responseParser.setToShowErrorDailog(true);
            // Only a running status with a tour id restores the trip.
            if (model != null && !TextUtils.isEmpty(model.getTourId()) && isRunningStatus(model.getStatus())) {
                bookingStatusResponseModel = model;
                tourId = model.getTourId();
                // Kept in the application and in the preferences; the cancel, expire, invoice and
                // broadcast paths read it back when tourId is empty.
                ApplicationController.CURRENT_TOUR_ID = tourId;
                appPreferenceManager.setTourId(tourId);
                showTripState(model.getStatus());
                // A trip found already accepted shows the driver dialog, once per trip.
                if (model.getStatus().equalsIgnoreCase(STATUS_ACCEPTED)) {
                    showDriverOnRouteDialog();
                }
            } else if (model != null && isTripRunning() && !STATUS_NEW.equalsIgnoreCase(tripStatus)) {
                // The server answered without a running trip, so the trip shown is over.
                finishTrip();
            }
        }
    }

    private void showDriverOnRouteDialog() {
        // Needs the booking model with a car type id; isDriverDialogShown keeps it to once per
        // trip.
        if (!isDriverDialogShown && bookingStatusResponseModel != null && bookingStatusResponseModel.getCarTypeId() != null) {
            isDriverDialogShown = true;
            new DriverOnRouteNotificationDialog(activity, bookingStatusResponseModel).show();
        }
    }

    /**
     * Shows the booking controls: the ride or the rental panel.
     */
    private void showBookingState() {
        lnLayoutTrip.setVisibility(View.GONE);
        lnLayoutTabs.setVisibility(View.VISIBLE);
        lnLayoutRide.setVisibility(isRentalSelected ? View.GONE : View.VISIBLE);
        lnLayoutRental.setVisibility(isRentalSelected ? View.VISIBLE : View.GONE);
        btnTabRide.setSelected(!isRentalSelected);
        btnTabRental.setSelected(isRentalSelected);
        // The pick-up and destination can be changed only outside a trip.
        txtPickUp.setEnabled(true);
        txtDestination.setEnabled(true);
        updateTransmissionChoice();
    }

    /**
     * Shows the running trip in place of the booking controls. The trip can be cancelled until it
     * has started.
     */
    private void showTripState(String status) {
        // Set first, so isTripRunning is true for the calls that follow and for later nearby cars
        // requests.
        tripStatus = status;
        lnLayoutTabs.setVisibility(View.GONE);
        lnLayoutRide.setVisibility(View.GONE);
        lnLayoutRental.setVisibility(View.GONE);
        lnLayoutTrip.setVisibility(View.VISIBLE);
        rgTransmission.setVisibility(View.GONE);
        txtPickUp.setEnabled(false);
        txtDestination.setEnabled(false);
        // Cars nearby are not shown during a trip.
        for (Marker marker : nearbyCarMarkers) {
            marker.remove();
        }
        nearbyCarMarkers.clear();

        if (status.equalsIgnoreCase(STATUS_ACCEPTED)) {
            txtTripStatus.setText(R.string.driver_accept_status_passenger_side);
        } else if (status.equalsIgnoreCase(STATUS_WAITING)) {
            txtTripStatus.setText(R.string.passenger_status_driver_arrive_waiting);
        } else if (status.equalsIgnoreCase(STATUS_STARTED) || status.equalsIgnoreCase(STATUS_IN_PROGRESS)) {
            txtTripStatus.setText(R.string.trip_progress);
        } else {
            // Statuses other than accepted, waiting, started and in progress show the search text.
            txtTripStatus.setText(R.string.pmain_searching_driver);
            // The timer starts only when this status differs from the one shown, so a repeated
            // broadcast does not restart the two minutes (120000 ms). The runnable acts only on
            // new or pending.
            if (!status.equalsIgnoreCase(tripStatusShown)) {
                expiryHandler.removeCallbacks(expireBookingRunnable);
                expiryHandler.postDelayed(expireBookingRunnable, BOOKING_EXPIRE_MILLIS);
            }
        }
        // Updated for every status, so a return to a searching status starts the timer again.
        tripStatusShown = status;

        // Driver details show only once the booking status brings a full name.
        if (bookingStatusResponseModel != null && !TextUtils.isEmpty(bookingStatusResponseModel.getFullName())) {
            txtDriverDetails.setText(bookingStatusResponseModel.getFullName() + "  "
                    + (bookingStatusResponseModel.getModelName() == null ? "" : bookingStatusResponseModel.getModelName()) + "  "
                    + (bookingStatusResponseModel.getCarPlateNo() == null ? "" : bookingStatusResponseModel.getCarPlateNo()));
            txtDriverDetails.setVisibility(View.VISIBLE);
        } else {
            txtDriverDetails.setVisibility(View.GONE);
        }
        boolean isStarted = status.equalsIgnoreCase(STATUS_STARTED) || status.equalsIgnoreCase(STATUS_IN_PROGRESS);
        // Cancelling is offered until the trip has started.
        btnCancelTrip.setVisibility(isStarted ? View.GONE : View.VISIBLE);
    }

    /**
     * The trip is over: its state is cleared and the booking controls come back.
     */
    private void finishTrip() {
        // The pending expiry is dropped first, so it cannot fire for a finished trip.
        expiryHandler.removeCallbacks(expireBookingRunnable);
        tripStatus = null;
        tripStatusShown = null;
        tourId = null;
        bookingStatusResponseModel = null;
        isDriverDialogShown = false;
        // The shared job flags and tour id are cleared with the trip.
        ApplicationController.IS_JOB_ACCEPTED = false;
        ApplicationController.IS_JOB_STARTED = false;
        ApplicationController.IS_JOB_WAITING = false;
        ApplicationController.CURRENT_TOUR_ID = null;
        appPreferenceManager.setTourId("");
        if (driverMarker != null) {
            driverMarker.remove();
            driverMarker = null;
        }
        // The destination is cleared; the pick-up stays for the next booking.
        dropLatitude = null;
        dropLongitude = null;
        dropPlace = null;
        txtDestination.setText("");
        updateMapMarkers();
        showBookingState();
        // Runs after tripStatus is cleared, so the cars nearby can be fetched again.
        callNearbyCarsApi();
    }

    /**
     * Follows the trip's state as the booking screens and the socket broadcast it: "new" after a
     * booking, then "accepted", "arrived & waiting", "started" and "ended", or a cancellation or
     * expiry. The driver's position comes with each state.
     */
    private void onTripStatusChanged(DriverLocationModel driverLocationModel) {
        // Never null; the receiver checks it before calling.
        String status = driverLocationModel.getStatus();
        if (status.equalsIgnoreCase(STATUS_ENDED)) {
            // Read before finishTrip clears tourId.
            String endedTourId = TextUtils.isEmpty(tourId) ? appPreferenceManager.getTourId() : tourId;
            finishTrip();
            // The trip's fare is shown, then the passenger rates the driver.
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getTripInvoiceApiTask(endedTourId, activity, new TripInvoiceApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        } else if (status.equalsIgnoreCase(STATUS_CANCELLED_BY_DRIVER)) {
            finishTrip();
            showMessageDialog(activity.getResources().getString(R.string.passenger_trip_cancelled_by_driver_msg));
        } else if (status.equalsIgnoreCase(STATUS_CANCELLED_BY_PASSENGER)) {
            finishTrip();
        } else if (status.equalsIgnoreCase(STATUS_EXPIRED)) {
            // showNoCarDialog acts only while a trip is shown, so a repeated expiry is ignored.
            showNoCarDialog();
        } else if (isRunningStatus(status)) {
            // Compared before showTripState replaces tripStatus, so an accepted status counts only
            // once.
            boolean isNewlyAccepted = status.equalsIgnoreCase(STATUS_ACCEPTED) && !status.equalsIgnoreCase(tripStatus);
            if (TextUtils.isEmpty(tourId)) {
                // The screen may learn of the trip from a broadcast before the booking status
                // answered.
                tourId = appPreferenceManager.getTourId();
            }
            showTripState(status);
            showDriverPosition(driverLocationModel.getLatitude(), driverLocationModel.getLongitude());
            // The driver's details come with the booking status.
            if (isNewlyAccepted || bookingStatusResponseModel == null) {
                callCurrentBookingApi();
            }
        }
    }

    /**
     * Asks whether to open the bookings, where the finished trip shows with its invoice.
     */
    private void showMessageDialog(String message) {
        CommonMessageDialog commonMessageDialog = new CommonMessageDialog(activity, activity.getResources().getString(R.string.no),
                activity.getResources().getString(R.string.yes), message, OPEN_BOOKINGS, tripDialogDelegate);
        commonMessageDialog.show();
    }

    private class TripDialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String message) {
            // Only the OPEN_BOOKINGS tag, and only in the menu activity, switches the menu item.
            if (OPEN_BOOKINGS.equalsIgnoreCase(message) && activity instanceof PassengerMenuActivity) {
                ((PassengerMenuActivity) activity).setMenuItem(1);
            }
        }
    }

    private class CancelTripClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The charges are fetched first; their answer opens the cancel question.
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCancellationChargesApiTask(activity, new CancellationChargesApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    private void dismissCancelTripDialog() {
        if (cancelTripDialog != null && cancelTripDialog.isShowing()) {
            cancelTripDialog.dismiss();
        }
    }

    private class CancelTripDismissListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissCancelTripDialog();
        }
    }

    private class CancelTripOkListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismissCancelTripDialog();
            // Without any tour id the trip is only cleared here.
            String cancelTourId = TextUtils.isEmpty(tourId) ? appPreferenceManager.getTourId() : tourId;
            if (TextUtils.isEmpty(cancelTourId)) {
                finishTrip();
                return;
            }
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getCancelTripPassengerApiTask(cancelTourId, activity, new CancelTripApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            if (activity == null || !isAdded() || json == null) {
                return;
            }
            MessageModel messageModel = responseParser.getSuccessModel(json);
            // Only a success answer ends the trip; any other answer keeps it shown.
            if (messageModel != null && messageModel.getType() != null && messageModel.getType().equalsIgnoreCase(SUCCESS_MSG)) {
                displayToastMessage(responseParser.getMessage(messageModel));
                // The other screens learn of the cancellation as they do from the bookings list.
                DriverLocationModel driverLocationModel = new DriverLocationModel();
                // -1 marks no position; showDriverPosition skips a latitude of -1.
                driverLocationModel.setLatitude(-1);
                driverLocationModel.setLongitude(-1);
                driverLocationModel.setSlatitude(-1);
                driverLocationModel.setSlongitude(-1);
                driverLocationModel.setDlatitude(-1);
                driverLocationModel.setDlongitude(-1);
                driverLocationModel.setStatus(STATUS_CANCELLED_BY_PASSENGER);
                Intent intent = new Intent();
                intent.setAction(PASSENGER_CURRENT_BOOKING_BROADCAST);
                intent.putExtra(PASSENGER_CURRENT_BOOKING_JSON, new Gson().toJson(driverLocationModel));
                // This fragment's own receiver also gets the broadcast and calls finishTrip again
                // later, so finishTrip must stay safe to repeat.
                activity.sendBroadcast(intent);
                finishTrip();
            }
        }
    }

    /**
     * The fare of the ended trip; closing the fare dialog opens the rating of the driver.
     */
    private class TripInvoiceApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(final String json) {
            if (activity == null || !isAdded() || json == null) {
                return;
            }
            final TripInvoiceModel tripInvoiceModel = responseParser.getTripInvoiceModel(json);
            if (tripInvoiceModel == null) {
                return;
            }
            // The amount collected is shown with two decimals.
            ShowTripFareDialog showTripFareDialog = new ShowTripFareDialog(activity, String.format(activity.getString(R.string.formatted_fare),
                    CommonUtils.formatFigureToTwoPlaces(tripInvoiceModel.getFinalAmountCollected())), tripDialogDelegate);
            // The rating opens however the fare dialog closes, with the invoice's tour id and its
            // raw JSON.
            showTripFareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Intent intent = new Intent(activity, RateTripActivity.class);
                    intent.putExtra("tourId", tripInvoiceModel.getTourId());
                    intent.putExtra("userTourJson", json);
                    activity.startActivity(intent);
                }
            });
            showTripFareDialog.show();
        }
    }

    /**
     * A booking that no driver has accepted within BOOKING_EXPIRE_MILLIS is expired at the server.
     */
    private class ExpireBookingRunnable implements Runnable {
        @Override
        public void run() {
            // Checked when it runs, since the trip may have been accepted, ended or cancelled
            // during the wait.
            if (activity == null || !isAdded() || !(STATUS_NEW.equalsIgnoreCase(tripStatus) || STATUS_PENDING.equalsIgnoreCase(tripStatus))) {
                return;
            }
            // The preferences hold the tour id when tourId is empty.
            String expireTourId = TextUtils.isEmpty(tourId) ? appPreferenceManager.getTourId() : tourId;
            ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getExpireTripPassengerApiTask(expireTourId, activity, new ExpireTripApiCallResult());
            apiCallAsyncTask.execute(apiCallAsyncTask);
        }
    }

    private class ExpireTripApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            if (activity == null || !isAdded() || json == null) {
                return;
            }
            ExpireResponseModel expireResponseModel = responseParser.getExpireResponseModel(json);
            if (expireResponseModel != null && STATUS_EXPIRED.equalsIgnoreCase(expireResponseModel.getStatus())) {
                showNoCarDialog();
            } else {
                // A driver took the booking meanwhile.
                callCurrentBookingApi();
            }
        }
    }

    /**
     * The booking expired with no driver; the expiry may come from the server's socket and from the
     * expire call, and is shown once.
     */
    private void showNoCarDialog() {
        if (isTripRunning()) {
            // finishTrip runs before the dialog shows, so a second expiry finds no trip running.
            finishTrip();
            new NoCarNotificationDialog(activity).show();
        }
    }

    /**
     * The charges the server takes for cancelling now are shown with the question.
     */
    private class CancellationChargesApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            if (activity == null || !isAdded() || json == null) {
                return;
            }
            ChargesModel chargesModel = responseParser.getChargesModel(json);
            String message = activity.getResources().getString(R.string.cancel_trip_msg);
            // Charges above 0 come before the question; otherwise only the question is asked.
            if (chargesModel != null && chargesModel.getCancellationCharges() > 0) {
                message = String.format(activity.getString(R.string.booknow_cancellation_charges_msg),
                        CommonUtils.formatFigureToTwoPlaces(chargesModel.getCancellationCharges())) + " " + message;
            }
            cancelTripDialog = new TwoButtonActionDialog(activity, activity.getResources().getString(R.string.yes),
                    activity.getResources().getString(R.string.no), message,
                    new CancelTripOkListener(), new CancelTripDismissListener());
            // Only the two buttons close the question.
            cancelTripDialog.setCancelable(false);
            cancelTripDialog.show();
        }
    }

    /* ================ broadcasts ================ */

    private void registerBroadcastReceivers() {
        // Registered on the application context in onCreateView and unregistered with it in
        // onDestroyView, once per view.
        Context context = activity.getApplicationContext();
        passengerCurrentBookingBroadcastReceiver = new PassengerCurrentBookingBroadcastReceiver();
        context.registerReceiver(passengerCurrentBookingBroadcastReceiver, new IntentFilter(PASSENGER_CURRENT_BOOKING_BROADCAST));
        locationBroadcastReceiver = new LocationBroadcastReceiver();
        context.registerReceiver(locationBroadcastReceiver, new IntentFilter(LOCATION_BROADCAST));
        requestProcessBroadcastReceiver = new RequestProcessBroadcastReceiver();
        context.registerReceiver(requestProcessBroadcastReceiver, new IntentFilter(REQUEST_PROCESS_BROADCAST));
    }

    private void unregisterBroadcastReceivers() {
        Context context = activity.getApplicationContext();
        // Unregistering a receiver that is not registered throws, so these calls must stay paired
        // with registerBroadcastReceivers.
        context.unregisterReceiver(passengerCurrentBookingBroadcastReceiver);
        context.unregisterReceiver(locationBroadcastReceiver);
        context.unregisterReceiver(requestProcessBroadcastReceiver);
    }

    @Override
    public void onDestroyView() {
        // A pending expiry must not run after the view is gone.
        expiryHandler.removeCallbacks(expireBookingRunnable);
        unregisterBroadcastReceivers();
        dismissCancelTripDialog();
        removeMapFragment();
        super.onDestroyView();
    }

    private class PassengerCurrentBookingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (activity == null || !isAdded()) {
                return;
            }
            String currentBookingJson = intent.getStringExtra(PASSENGER_CURRENT_BOOKING_JSON);
            if (TextUtils.isEmpty(currentBookingJson)) {
                return;
            }
            DriverLocationModel driverLocationModel = new Gson().fromJson(currentBookingJson, DriverLocationModel.class);
            if (driverLocationModel != null && driverLocationModel.getStatus() != null) {
                onTripStatusChanged(driverLocationModel);
            }
        }
    }

    /**
     * A booking was placed on a confirm screen: its trip is loaded.
     */
    private class RequestProcessBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (activity != null && isAdded()) {
                callCurrentBookingApi();
            }
        }
    }

    /**
     * The location tracker's fixes: the first one becomes the pick-up point unless the passenger
     * chose one, and each refreshes the cars nearby.
     */
    private class LocationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (activity == null || !isAdded()) {
                return;
            }
            try {
                // The coordinates come as strings; a missing or unreadable value ends up in the
                // catch and the broadcast is ignored.
                currentLatitude = Double.parseDouble(intent.getStringExtra(LATITUDE));
                currentLongitude = Double.parseDouble(intent.getStringExtra(LONGITUDE));
            } catch (Exception e) {
                return;
            }
            // The first fix becomes the pick-up unless one is known or chosen; setPickUp then asks
            // for the cars nearby itself.
            if (pickUpLatitude == null && !isPickUpChosen) {
                setPickUp(currentLatitude, currentLongitude, null);
            } else {
                callNearbyCarsApi();
            }
        }
    }
}
