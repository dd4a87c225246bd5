/*
 * Lets the user search addresses through Places autocomplete, pick one, and return its address and
 * coordinates to the caller. Every text change makes a fresh AddressAutoCompleteAdapter and
 * filters it. Tapping a suggestion requests the place's details by id, and the callback stores the
 * coordinates and the formatted address in selectedPlace. The GoogleApiClient is connected in
 * onStart and disconnected in onStop. Set Location returns RESULT_OK with IS_DESTINATION,
 * latitude, longitude and ADDRESS, and saves the place, but only when selectedPlace is neither
 * empty nor the unknown-location string.
 */
package com.norvelia.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.norvelia.R;
import com.norvelia.adapter.AddressAutoCompleteAdapter;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.ui.AbstractFragmentActivity;
import com.norvelia.utils.Logger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

public class SearchLocationActivity extends AbstractFragmentActivity {
	private Activity activity;
	private AutoCompleteTextView txtSearchAddress;
	/**
	 * Set in the place-details callback before selectedPlace, so they hold values whenever Set
	 * Location accepts a selection.
	 */
	private Double currentLatitude;
	private Double currentLongitude;
	AddressAutoCompleteAdapter mAdapter;
	private GoogleApiClient mGoogleApiClient;
	private Double latitude;
	private Double longitude;
	/**
	 * An empty string means no confirmed place; typing anything different from it resets it to
	 * empty.
	 */
	String selectedPlace = "";
	Button btnLocation;
	ListView listView;
	/**
	 * Never changed in this class, so IS_DESTINATION is always returned as true.
	 */
	Boolean isDestination = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_destination);
		activity = this;
		// Only the Places geo data API is added; the client must be connected (in onStart) before
		// autocomplete or place lookups can use it.
		mGoogleApiClient = new GoogleApiClient.Builder(activity).addApi(Places.GEO_DATA_API).build();
		initUI();
		setListener();
	}

	@Override
	public void initUI() {
		super.initUI();
		txtSearchAddress = (AutoCompleteTextView) findViewById(R.id.search_destination);
		listView = (ListView) findViewById(R.id.list_fav);
		btnLocation = (Button) findViewById(R.id.btn_setLocation);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onStop() {
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		super.onStop();
	}

	private void setListener() {
		txtSearchAddress.addTextChangedListener(new SearchTextWatcher());
		listView.setOnItemClickListener(new AutoCompleteTextCLickListener());
		btnLocation.setOnClickListener(new SetLocationOnClickListener());
		txtSearchAddress.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Pressing delete hides the suggestion list; returning false lets the key still
				// edit the text.
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					listView.setVisibility(View.GONE);

				}
				return false;
			}
		});

	}

	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A new adapter is made on each keystroke, with no bounds and no filter, and the list
			// shows it.
			mAdapter = new AddressAutoCompleteAdapter<>(activity, mGoogleApiClient, null, null);
			listView.setAdapter(mAdapter);
			mAdapter.getFilter().filter(s.toString());
			// setAutoTextAndClearFocus assigns selectedPlace after its own setText, so the change
			// this watcher sees from that call does not leave the selection cleared.
			if (!s.toString().equals(selectedPlace)) {
				selectedPlace = "";
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	private class relClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {

		}
	}

	private class SetLocationOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Rejects both an empty selection and a place resolved as the unknown-location string,
			// showing a non-cancelable prompt instead.
			if ((selectedPlace.equals(activity.getResources().getString(R.string.unknown_location)))
					|| (selectedPlace.equalsIgnoreCase(""))) {
				showDialog(activity.getResources().getString(R.string.select_destination_location), "", false);
			} else {

				Intent intent = new Intent();
				intent.putExtra("IS_DESTINATION", isDestination);
				// Coordinates are put as Double extras, read back from the place-details callback.
				intent.putExtra("latitude", currentLatitude);
				intent.putExtra("longitude", currentLongitude);
				intent.putExtra("ADDRESS", selectedPlace);
				setResult(RESULT_OK, intent);
				// The place is kept among the earlier searches that LocationSelection lists.
				new DataBaseHelper(activity).insert(selectedPlace, String.valueOf(currentLatitude), String.valueOf(currentLongitude));
				finish();
			}
		}

	}

	private class SelectHome implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			Toast.makeText(activity, "Address is saved as Home.", Toast.LENGTH_SHORT).show();
		}
	}

	private class AutoCompleteTextCLickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A new bottom sheet is shown on every tap, before the place lookup starts.
			BottomSheetLayout bottomSheetLayout = new BottomSheetLayout();
			bottomSheetLayout.show(getSupportFragmentManager(), "bottomsheetlayout");

			// Reads from the adapter made on the last keystroke, which is the one the list is
			// showing.
			AutocompletePrediction item = mAdapter.getItem(position);
			String placeId = item.getPlaceId();
			CharSequence primaryText = item.getPrimaryText(null);

			Logger.info("Autocomplete item selected: " + primaryText);

			// The lookup is asynchronous, and its result reaches UpdatedPlaceDetailsCallBack.
			PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
			placeResult.setResultCallback(new UpdatedPlaceDetailsCallBack());
			Logger.info("Called getPlaceById to get Place details for " + placeId);
			txtSearchAddress.clearFocus();
			hideKeyboard(txtSearchAddress);
		}
	}

	public class DialogDelegate implements CommunicationInterface {
		@Override
		public void setCommunication(String message) {

		}
	}

	private class UpdatedPlaceDetailsCallBack implements ResultCallback<PlaceBuffer> {
		@Override
		public void onResult(PlaceBuffer places) {
			// On failure the buffer is released and the earlier selection and coordinates stay as
			// they were.
			if (!places.getStatus().isSuccess()) {

				Logger.error("Place query did not complete. Error: " + places.getStatus().toString());
				places.release();
				return;

			}

			// The first place is used, and every value is copied out of it before the buffer is
			// released at the end.
			final Place place = places.get(0);
			Logger.info("Place details received: " + place.getAddress().toString());
			LatLng mLatLng = place.getLatLng();
			currentLatitude = latitude = mLatLng.latitude;
			currentLongitude = longitude = mLatLng.longitude;

			setAutoTextAndClearFocus(place.getAddress().toString());
			txtSearchAddress.setTextColor(activity.getResources().getColor(R.color.black));
			// Sets the selection even when setAutoTextAndClearFocus skipped its update.
			selectedPlace = (String) place.getAddress();
			places.release();
		}
	}

	private void setAutoTextAndClearFocus(String address) {
		// While the view is filling in text from its own completion, the text and selection are
		// left alone.
		if (!txtSearchAddress.isPerformingCompletion()) {
			txtSearchAddress.setText(address);
			txtSearchAddress.clearFocus();
			txtSearchAddress.setCursorVisible(false);
			txtSearchAddress.setTextColor(activity.getResources().getColor(R.color.black));
			selectedPlace = address;
		}
	}

	/**
	 * The delegate ignores its callback, so these dialogs only inform and trigger no action.
	 */
	private void showDialog(String message, String action, boolean cancelable) {
		CommonInfoDialog cd = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action,
				new DialogDelegate());
		cd.show();
		cd.setCancelable(cancelable);
	}

}
