package com.norvelia.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabItem;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.ui.AbstractFragmentActivity;

/**
 * Screen for choosing a place through search or a map. Whichever child screen the user picks, its
 * result is forwarded to the caller.
 */
public class LocationSelection extends AbstractFragmentActivity {

    private  Double latitude,longitude;
   TabLayout tabLayout;
   TabItem tabOther,tabPrevious;
   RelativeLayout relativeLayoutMap,relativeLayoutSearch;
   ListView listView;
   Activity activity;

    Double currentLatitude,currentLongitude;
    Double pickUpLatitude,pickUpLongitude;
    String pickUpPlace;
    Boolean isDestination;
    Boolean isFromFareCalculator;
    private String selectedPlace = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_destination_new);

        activity=this;
        // With no extras, the screen defaults to destination mode with coordinates of 0.0.
        isDestination = getIntent().getBooleanExtra("IS_DESTINATION", true);
        isFromFareCalculator = getIntent().getBooleanExtra("IS_FROM_FARE_CALCULATOR", false);
        currentLatitude = getIntent().getDoubleExtra("latitude", 0.0);
        currentLongitude = getIntent().getDoubleExtra("longitude", 0.0);
        pickUpLatitude = getIntent().getDoubleExtra("pickup_latitude", 0.0);
        pickUpLongitude = getIntent().getDoubleExtra("pickup_longitude", 0.0);
        pickUpPlace = getIntent().getStringExtra("pickup_place");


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

        // The return value is discarded, so this line selects nothing.
        tabLayout.getTabAt(0).isSelected();
        // Sample rows so the list is not empty before any tab is selected.
        String[] st={"a","b"};
        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,st);
        listView.setAdapter(arrayAdapter);
        listView.setVisibility(View.VISIBLE);

        relativeLayoutMap=(RelativeLayout)findViewById(R.id.rlt_set_map);
        relativeLayoutSearch=(RelativeLayout)findViewById(R.id.rlt_search);

    }

    private void setListener()
    {
        tabLayout.addOnTabSelectedListener(new TabSelction());

        relativeLayoutMap.setOnClickListener(new MapLayout());
        relativeLayoutSearch.setOnClickListener(new SearchLayout());
    }


    private class SearchLayout implements View.OnClickListener
    {

        @Override
        public void onClick(View v) {

            Intent i=new Intent(activity,SearchLocationActivity.class);
            // Both the search and the map screens use request code 1235, so onActivityResult
            // handles their results the same way.
            activity.startActivityForResult(i,1235);
        }
    }

    private class MapLayout implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {

            Intent i=new Intent(activity,SelectLocationOnMap.class);
            activity.startActivityForResult(i,1235);

        }
    }

    private class TabSelction implements TabLayout.OnTabSelectedListener
    {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            // Positions 0 and 1 fill the list with sample entries; any other position leaves the
            // list as it is.
            switch (tab.getPosition())
            {
                case 0:
                    listView.setAdapter(null);
                    Toast.makeText(activity,"0",Toast.LENGTH_SHORT).show();
                    String[] st={"a","b"};
                    ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(LocationSelection.this,android.R.layout.simple_list_item_1,st);
                    listView.setAdapter(arrayAdapter);
                    listView.setVisibility(View.VISIBLE);
                     break;

                case 1:
                    listView.setAdapter(null);
                    Toast.makeText(activity,"0",Toast.LENGTH_SHORT).show();
                    String[] st1={"a","b","c"};
                    ArrayAdapter<String> arrayAdapter1=new ArrayAdapter<String>(LocationSelection.this,android.R.layout.simple_list_item_1,st1);
                    listView.setAdapter(arrayAdapter1);
                    Toast.makeText(activity,"Work",Toast.LENGTH_SHORT).show();
                    listView.setVisibility(View.VISIBLE);
                    break;



            }

        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick falls through, so this screen stays open and sends nothing back.
        if (resultCode == Activity.RESULT_OK){

            switch (requestCode) {

                case 1235:
                    // Assumes data is non-null whenever the result is OK.
                    currentLatitude = data.getDoubleExtra("latitude",0.0);
                    currentLongitude = data.getDoubleExtra("longitude",0.0);
                    selectedPlace = data.getStringExtra("ADDRESS");
                    sendResult();
                    break;

            }
        }
    }

    private void sendResult(){
        // The latitude field is never assigned anywhere except here, so it is null on the first
        // call and takes the picked coordinates.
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

        // Saved as the pick-up address even in destination mode, since isDestination is not
        // checked.
        if (!TextUtils.isEmpty(selectedPlace)) {
            appPreferenceManager.setPickUpAddress(selectedPlace);
        }
        // Skips 0.0, the default used when a coordinate extra is missing, so a missing value does
        // not overwrite a stored one.
        if (latitude != null && latitude.doubleValue() != 0.0) {
            appPreferenceManager.setPickUpLatitudeFareCalculator("" + latitude);
        }
        if (longitude != null && longitude.doubleValue() != 0.0) {
            appPreferenceManager.setPickUpLongitudeFareCalculator("" + longitude);
        }
        finish();
    }
}
