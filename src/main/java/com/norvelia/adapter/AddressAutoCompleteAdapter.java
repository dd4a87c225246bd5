package com.norvelia.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.utils.Logger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Place suggestions for a typed address, from the Places autocomplete service through the given
 * GoogleApiClient (which must be connected). Filtering runs the query off the main thread; each
 * item is an AutocompletePrediction whose place id the caller looks up for the coordinates.
 *
 * @param <T> the prediction type, AutocompletePrediction
 */
public class AddressAutoCompleteAdapter<T extends AutocompletePrediction> extends BaseAdapter
		implements Filterable {

	private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);
	private static final long QUERY_TIMEOUT_SECONDS = 60;

	private LayoutInflater inflater;
	private GoogleApiClient googleApiClient;
	/**
	 * Area the results are biased to; null for the whole world.
	 */
	private LatLngBounds bounds;
	private AutocompleteFilter placeFilter;
	private List<T> resultList = new ArrayList<>();

	public AddressAutoCompleteAdapter(Context context, GoogleApiClient googleApiClient,
			LatLngBounds bounds, AutocompleteFilter placeFilter) {
		inflater = LayoutInflater.from(context);
		this.googleApiClient = googleApiClient;
		this.bounds = bounds;
		this.placeFilter = placeFilter;
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public T getItem(int position) {
		return resultList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_address_autocomplete, parent, false);
			holder = new ViewHolder();
			holder.txtPrimary = (TextView) convertView.findViewById(R.id.txt_autocomplete_primary);
			holder.txtSecondary = (TextView) convertView.findViewById(R.id.txt_autocomplete_secondary);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AutocompletePrediction item = getItem(position);
		// The part of the name that matched the typed text shows in bold.
		holder.txtPrimary.setText(item.getPrimaryText(STYLE_BOLD));
		holder.txtSecondary.setText(item.getSecondaryText(null));
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// Blank text asks for nothing, so the list empties.
				List<AutocompletePrediction> predictions = null;
				if (constraint != null && constraint.toString().trim().length() > 0) {
					predictions = getAutocomplete(constraint);
				}
				if (predictions == null) {
					predictions = new ArrayList<>();
				}
				results.values = predictions;
				results.count = predictions.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				resultList = (List<T>) results.values;
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				// The text put into an AutoCompleteTextView when a suggestion is picked.
				if (resultValue instanceof AutocompletePrediction) {
					return ((AutocompletePrediction) resultValue).getFullText(null);
				}
				return super.convertResultToString(resultValue);
			}
		};
	}

	/**
	 * Asks the Places service for the suggestions of the text, waiting for the answer on the
	 * filter's worker thread. Returns null when the client is not connected or the query failed.
	 */
	private List<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
		if (googleApiClient == null || !googleApiClient.isConnected()) {
			Logger.error("Google API client is not connected for autocomplete query.");
			return null;
		}
		Logger.info("Starting autocomplete query for: " + constraint);
		PendingResult<AutocompletePredictionBuffer> pendingResult = Places.GeoDataApi
				.getAutocompletePredictions(googleApiClient, constraint.toString(), bounds, placeFilter);
		AutocompletePredictionBuffer autocompletePredictions = pendingResult
				.await(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		Status status = autocompletePredictions.getStatus();
		if (!status.isSuccess()) {
			Logger.error("Error getting autocomplete prediction API call: " + status.toString());
			autocompletePredictions.release();
			return null;
		}
		Logger.info("Query completed. Received " + autocompletePredictions.getCount() + " predictions.");
		List<AutocompletePrediction> predictions = new ArrayList<>();
		for (AutocompletePrediction prediction : autocompletePredictions) {
			predictions.add(prediction.freeze());
		}
		autocompletePredictions.release();
		return predictions;
	}

	private static class ViewHolder {
		TextView txtPrimary;
		TextView txtSecondary;
	}
}
