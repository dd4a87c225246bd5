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
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Place suggestions for a typed address, from the Places autocomplete service through the given
 * GoogleApiClient (which must be connected). Filtering a text starts the query and the answer
 * fills the list when it comes; each item is an AutocompletePrediction whose place id the caller
 * looks up for the coordinates.
 *
 * @param <T> the prediction type, AutocompletePrediction
 */
public class AddressAutoCompleteAdapter<T extends AutocompletePrediction> extends BaseAdapter
		implements Filterable {

	/**
	 * One span object, reused for the bold part of every row.
	 */
	private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

	private LayoutInflater inflater;
	private GoogleApiClient googleApiClient;
	/**
	 * Area the results are biased to; null for the whole world.
	 */
	private LatLngBounds bounds;
	private AutocompleteFilter placeFilter;
	private List<T> resultList = new ArrayList<>();
	/**
	 * Number of the latest query; older answers are dropped.
	 */
	private int latestRequest;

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
		// Ids are positions, so they change whenever an answer replaces the list.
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
				// The query itself is asked in publishResults and answers later; until then the
				// list keeps what it shows.
				FilterResults results = new FilterResults();
				// Reports the current size, not the new query's, since that answer is not known
				// yet.
				results.count = getCount();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// publishResults runs on the main thread, so latestRequest is changed only there,
				// and onResult compares against it on the same thread.
				requestPredictions(constraint);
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
	 * Asks the Places service for the suggestions of the text; the answer replaces the list when
	 * it arrives, on the main thread, unless a newer text was asked for meanwhile. Blank text, a
	 * client that is not connected or a failed query empty the list.
	 */
	private void requestPredictions(CharSequence constraint) {
		// The number goes up before the blank check, so a blank text also outdates a query still
		// pending, and that query's late answer cannot refill the cleared list.
		final int request = ++latestRequest;
		if (constraint == null || constraint.toString().trim().length() == 0) {
			showPredictions(new ArrayList<T>());
			return;
		}
		if (googleApiClient == null || !googleApiClient.isConnected()) {
			Logger.error("Google API client is not connected for autocomplete query.");
			showPredictions(new ArrayList<T>());
			return;
		}
		Logger.info("Starting autocomplete query for: " + constraint);
		PendingResult<AutocompletePredictionBuffer> pendingResult = Places.GeoDataApi
				.getAutocompletePredictions(googleApiClient, constraint.toString(), bounds, placeFilter);
		pendingResult.setResultCallback(new ResultCallback<AutocompletePredictionBuffer>() {
			@Override
			@SuppressWarnings("unchecked")
			public void onResult(AutocompletePredictionBuffer autocompletePredictions) {
				// An answer for an older text, say "ab" arriving after "abc" was asked, is
				// dropped; its buffer is still released.
				if (request != latestRequest) {
					autocompletePredictions.release();
					return;
				}
				List<T> predictions = new ArrayList<>();
				Status status = autocompletePredictions.getStatus();
				if (status.isSuccess()) {
					Logger.info("Query completed. Received " + autocompletePredictions.getCount() + " predictions.");
					for (AutocompletePrediction prediction : autocompletePredictions) {
						// freeze copies the prediction out of the buffer, so it stays usable after
						// the release below.
						predictions.add((T) prediction.freeze());
					}
				} else {
					Logger.error("Error getting autocomplete prediction API call: " + status.toString());
				}
				// Released on success and on failure alike, and only after every prediction was
				// copied.
				autocompletePredictions.release();
				showPredictions(predictions);
			}
		});
	}

	private void showPredictions(List<T> predictions) {
		resultList = predictions;
		// An empty answer invalidates the data; any other answer reports a change.
		if (predictions.isEmpty()) {
			notifyDataSetInvalidated();
		} else {
			notifyDataSetChanged();
		}
	}

	private static class ViewHolder {
		TextView txtPrimary;
		TextView txtSecondary;
	}
}
