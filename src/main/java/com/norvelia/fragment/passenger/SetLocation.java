/*
 * Screen with a search field over a two-tab layout whose list changes with the selected tab.
 * initUI looks up the tabs and list and fills the list with two entries, which is also what the
 * first tab shows. The tab listener replaces the list adapter on each selection: the first tab
 * shows two fixed entries and the second shows three.
 */
package com.norvelia.fragment.passenger;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabItem;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.adapter.AddressAutoCompleteAdapter;
import com.norvelia.ui.AbstractFragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;

public class SetLocation extends AbstractFragmentActivity{


    AutoCompleteTextView txtSearch;
    TabItem tabPrevious,tabOther ;
    TabLayout tabLayout;
    Activity activity;
    ListView listView;
    AddressAutoCompleteAdapter mAdapter;
    RelativeLayout relativeLayout;
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_destination_new);
        // Kept so the inner tab listener can use the activity as the Toast context.
        activity=this;
        initUI();
        setListener();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions follow their order in the layout: 0 is the first tab and 1 the
                // second.
                switch (tab.getPosition()) {
                    case 0:
                        // The old adapter is detached before the new one is attached, so the list
                        // rebuilds from scratch.
                        listView.setAdapter(null);
                        Toast.makeText(activity,"0",Toast.LENGTH_SHORT).show();
                        String[] st={"a","b"};
                        // Same two entries that initUI loads, so coming back to the first tab
                        // restores the starting list.
                        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(SetLocation.this,android.R.layout.simple_list_item_1,st);
                        listView.setAdapter(arrayAdapter);
                        listView.setVisibility(View.VISIBLE);

                        break;
                    case 1:
                        listView.setAdapter(null);
                        Toast.makeText(activity,"0",Toast.LENGTH_SHORT).show();
                        String[] sta={"a","b","c"};
                        // The second tab gets a three-entry list in place of the two entries.
                        ArrayAdapter<String> arrayAdapterrr=new ArrayAdapter<String>(SetLocation.this,android.R.layout.simple_list_item_1,sta);
                        listView.setAdapter(arrayAdapterrr);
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
        });


    }

    private void setListener() {
    }




    @Override
    public void initUI() {
        super.initUI();
        tabLayout=(TabLayout)findViewById(R.id.tab_host);
        tabOther=(TabItem)findViewById(R.id.tab_other);
        tabPrevious=(TabItem)findViewById(R.id.tab_pre);
        listView=(ListView)findViewById(R.id.listView);
        tabLayout.getTabAt(0).isSelected();
        String[] st={"a","b"};
        // Starting contents match the first tab, because selecting it later loads the same two
        // entries.
        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,st);
        listView.setAdapter(arrayAdapter);
        listView.setVisibility(View.VISIBLE);

    }
}
