/*
 * Lets the user pick a place and returns its address and coordinates to the caller. Tab 0 lists
 * the two newest stored searches, tab 1 opens the favourites screen, and the search and map rows
 * open their own screens. Every route ends in sendResult, which packs the place into the result
 * intent, saves it as the pick-up address and position when not in destination mode, and finishes.
 * Child screens answer through onActivityResult, which fills selectedPlace and the current
 * coordinates before calling sendResult.
 */
package com.norvelia.passenger;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabItem;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norvelia.R;
import com.norvelia.model.FavouriteLocationModel;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.AppConstants;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Screen for choosing a place through search or a map, from the earlier searches or from the
 * favourite locations. Whichever child screen the user picks, its result is forwarded to the caller.
 */
public class LocationSelection extends AbstractFragmentActivity {

    /**
     * Null until the first sendResult, which copies the current coordinates into them; later calls
     * keep those first values.
     */
    private  Double latitude,longitude;
   TabLayout tabLayout;
   TabItem tabOther,tabPrevious;
   RelativeLayout relativeLayoutMap,relativeLayoutSearch;
   ListView listView;
   Activity activity;

    Double currentLatitude,currentLongitude;
    Double pickUpLatitude,pickUpLongitude;
    String pickUpPlace;
    /**
     * Defaults to true when the caller sends no flag, and in that case no pick-up preference is
     * ever written.
     */
    Boolean isDestination;
    Boolean isFromFareCalculator;
    /**
     * Starts empty, and stays empty or becomes null if a child returns no ADDRESS; then no pick-up
     * address is saved.
     */
    private String selectedPlace = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_destination_new);

        activity=this;
        isDestination = getIntent().getBooleanExtra("IS_DESTINATION", true);
        isFromFareCalculator = getIntent().getBooleanExtra("IS_FROM_FARE_CALCULATOR", false);
        currentLatitude = getIntent().getDoubleExtra("latitude", 0.0);
        currentLongitude = getIntent().getDoubleExtra("longitude", 0.0);
        pickUpLatitude = getIntent().getDoubleExtra("pickup_latitude", 0.0);
        pickUpLongitude = getIntent().getDoubleExtra("pickup_longitude", 0.0);
        pickUpPlace = getIntent().getStringExtra("pickup_place");


        // initUI must run before setListener, because the listeners attach to views that initUI
        // looks up. initUI also fills the list at once from the database.
        initUI();
        setListener();
    }

    @Override
    public void initUI() {
        super.initUI();

        tabLayout=(TabLayout) findViewById(R.id.tab_host);

       tabOther=(TabItem)findViewById(R.id.tab_other);
        tabPrevious=(TabItem)findViewById(R.id.tab_pre);
        listView=(ListView)findViewById(R.id.listView);

        tabLayout.getTabAt(0).isSelected();
        // The first tab is shown first: the places searched before.
        showEarlierSearches();

        relativeLayoutMap=(RelativeLayout)findViewById(R.id.rlt_set_map);
        relativeLayoutSearch=(RelativeLayout)findViewById(R.id.rlt_search);

    }

    private void setListener()
    {
        tabLayout.addOnTabSelectedListener(new TabSelectionListener());

        relativeLayoutMap.setOnClickListener(new MapLayoutOnClickListener());
        relativeLayoutSearch.setOnClickListener(new SearchLayoutOnClickListener());
    }


    private class SearchLayoutOnClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v) {

            Intent i=new Intent(activity,SearchLocationActivity.class);
            // The search and map screens share request code 1235, and both answer with latitude,
            // longitude and ADDRESS extras.
            activity.startActivityForResult(i,1235);
        }
    }

    private class MapLayoutOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {

            Intent i=new Intent(activity,SelectLocationOnMap.class);
            activity.startActivityForResult(i,1235);

        }
    }

    private class TabSelectionListener implements TabLayout.OnTabSelectedListener
    {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            // Position 0 lists the earlier searches; position 1 opens the favourite locations,
            // whose pick comes back with request code 1121.
            switch (tab.getPosition())
            {
                case 0:
                    showEarlierSearches();
                     break;

                case 1:
                    activity.startActivityForResult(new Intent(activity, LocationListActivity.class), AppConstants.FAV_LOCATION_REQUEST_CODE);
                    break;



            }

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Reselecting a tab reruns the same action, so tapping the favourites tab again
            // reopens that screen.
            onTabSelected(tab);
        }
    }

    /**
     * Lists the places searched before (DataBaseHelper keeps the newest ones); a tap returns the
     * place.
     */
    private void showEarlierSearches() {
        final ArrayList<String[]> places = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // show returns at most two rows, newest first, with the name at column 1 and the text
        // coordinates at columns 2 and 3.
        Cursor cursor = new DataBaseHelper(activity).show();
        try {
            while (cursor.moveToNext()) {
                // Each row is kept as {name, lat, lng} strings so the click handler can parse the
                // coordinates later. Only the names feed the adapter, which keeps list positions
                // aligned with places.
                places.add(new String[]{cursor.getString(1), cursor.getString(2), cursor.getString(3)});
                names.add(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
        listView.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPlace = places.get(position)[0];
                // Coordinates were stored as text. Double.valueOf parses them back and throws on
                // text that is not a number.
                currentLatitude = Double.valueOf(places.get(position)[1]);
                currentLongitude = Double.valueOf(places.get(position)[2]);
                sendResult();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled child screen leaves this one open with nothing changed.
        if (resultCode == Activity.RESULT_OK){

            switch (requestCode) {

                case 1235:
                    currentLatitude = data.getDoubleExtra("latitude",0.0);
                    currentLongitude = data.getDoubleExtra("longitude",0.0);
                    selectedPlace = data.getStringExtra("ADDRESS");
                    sendResult();
                    break;

                case AppConstants.FAV_LOCATION_REQUEST_CODE:
                    // The favourites screen returns the tapped model as JSON, which is rebuilt
                    // here to read its coordinates and address.
                    FavouriteLocationModel favourite = new Gson().fromJson(data.getStringExtra("LocationJson"), FavouriteLocationModel.class);
                    currentLatitude = favourite.getFavouriteLatitude();
                    currentLongitude = favourite.getFavouriteLongitude();
                    selectedPlace = favourite.getFavouriteAddress();
                    sendResult();
                    break;

            }
        }
    }

    private void sendResult(){
        if (latitude == null){
            latitude = currentLatitude;
            longitude = currentLongitude;
        }
        Intent i = new Intent();
        i.putExtra("IS_DESTINATION",isDestination);
        i.putExtra("ADDRESS",selectedPlace);
        i.putExtra("latitude", latitude);
        i.putExtra("longitude", longitude);
        setResult(Activity.RESULT_OK, i);

        // Saved as the pick-up address only when this screen is not in destination mode.
        if (!isDestination && !TextUtils.isEmpty(selectedPlace)) {
            appPreferenceManager.setPickUpAddress(selectedPlace);
        }
        // A zero latitude or longitude is not saved. For example, a child that omits the latitude
        // extra yields 0.0, and the stored pick-up latitude stays unchanged.
        if (!isDestination && latitude != null && latitude.doubleValue() != 0.0) {
            appPreferenceManager.setPickUpLatitudeFareCalculator("" + latitude);
        }
        if (!isDestination && longitude != null && longitude.doubleValue() != 0.0) {
            appPreferenceManager.setPickUpLongitudeFareCalculator("" + longitude);
        }
        // finish follows setResult, so the caller receives the intent built above.
        finish();
    }
}
