/*
 * Shows the passenger's trips in a pull-to-refresh list, fetched from the server a page at a time.
 * As the advance booking screen it keeps only trips with a nonzero ride later pick-up time. A
 * tapped trip leads by its status to the booking screen, an invoice screen or an info dialog. The
 * scroll listener or a refresh sets the paging fields start, serverRowCount, loadMore and
 * isViewRefreshed, and callBookingHistoryTask requests the page at start.
 * BookingHistoryApiCallResult appends to or replaces tourDetailModels and rebuilds the adapter.
 * setAdapter makes passengerBookingHistoryList the same object as tourDetailModels, so the click
 * and cancel handlers read rows by the indexes the adapter shows.
 */
package com.norvelia.fragment.passenger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.adapter.BookingHistoryListAdapter;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.delegate.CommunicationInterface;
import com.norvelia.dialogs.CommonInfoDialog;
import com.norvelia.model.DriverLocationModel;
import com.norvelia.model.MessageModel;
import com.norvelia.model.TourDetailModel;
import com.norvelia.model.TourResponseModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.passenger.BookingHistoryInvoiceActivity;
import com.norvelia.passenger.PassengerMenuActivity;
import com.norvelia.ui.AbstractFragment;
import com.norvelia.utils.Logger;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressLint("InflateParams")
public class BookingHistoryListFragment extends AbstractFragment {

	/**
	 * The list the adapter, the item click handler and the cancel handlers index into; setAdapter
	 * points it at tourDetailModels.
	 */
	private List<TourDetailModel> passengerBookingHistoryList;
	private BookingHistoryListAdapter passengerBookingHistoryAdapter;

	private ApiCallAsyncTask bookingHistoryApiCallAsyncTask;
	private ApiCallAsyncTask cancelTripApiCallAsyncTask;

	private PullToRefreshListView lvMyHistory;
	private TextView txtMessage;

	/**
	 * Offset of the page to request; callBookingHistoryTask reads it when it builds the request,
	 * so callers set it first.
	 */
	private int start = 0;

	/** Rows the server has sent from offset zero, the ones the advance screen drops too. */
	private int serverRowCount;

	/**
	 * Cleared when a scroll fetch starts or a response brings no rows, set again after a response
	 * with rows, so the scroll listener starts no second fetch while one is pending.
	 */
	private boolean loadMore = true;

	/**
	 * Rows gathered across pages; a refresh swaps in a new list, and each response with rows
	 * appends to it or clears and refills it.
	 */
	private ArrayList<TourDetailModel> tourDetailModels;

	/**
	 * True when the next response should replace the rows instead of appending; only a scroll
	 * fetch sets it false.
	 */
	private boolean isViewRefreshed;

	private int listPosition;

	/**
	 * Chooses where setListPosition scrolls after a response: true selects the top, and it starts
	 * true so the first load shows the top.
	 */
	private boolean isFromPullToRefresh = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With a null parent the root layout params are not applied; the class-level SuppressLint
		// silences the lint warning for this call.
		View view = inflater.inflate(R.layout.fragment_my_history, null);

		initView(view);

		// Replaced after initView, so the adapter keeps the list setAdapter picked while the next
		// response fills this new one and setAdapter then re-aliases to it.
		tourDetailModels = new ArrayList<TourDetailModel>();
		setHeaderTypeface();
		// The progress bar shows only when the list taken over in setAdapter is empty, as on first
		// creation when tourDetailModels is still null.
		callBookingHistoryTask(passengerBookingHistoryList.size() <= 0);
		return view;
	}

	public void initView(View view) {
		super.initUI(view);
		txtHeader.setText(getResources().getString(isAdvanceBooking() ? R.string.my_advance_booking : R.string.header_my_booking_history));
		lvMyHistory = (PullToRefreshListView) view
				.findViewById(R.id.lv_history);
		txtMessage = (TextView) view.findViewById(R.id.txt_msg);
		lvMyHistory.setOnItemClickListener(new BookingHistoryItemOnClickListener());

		lvMyHistory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// Resets paging so the response replaces all rows; until that response calls
				// setAdapter, the adapter still shows the old list.
				isViewRefreshed = true;
				start = 0;
				tourDetailModels = new ArrayList<TourDetailModel>();
				serverRowCount = 0;
				callBookingHistoryTask(false);
				isFromPullToRefresh = true;
			}
		});

		ibtnRefresh.setVisibility(View.GONE);
		lvMyHistory.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalitemCount) {
				// Because position is firstVisibleItem + 1, the first test holds once the visible
				// rows reach the end: with 12 items and 4 visible from index 8, 9 + 4 > 12.
				int position = firstVisibleItem + 1;

				// Fetches the next page only when the last row is visible, no fetch is pending,
				// and the server sent ten or more rows since the current offset; a shorter page
				// (for example 7 rows at offset 20, total 27) is taken as the end of the history.
				if ((position + visibleItemCount > totalitemCount
						&& tourDetailModels != null
						&& loadMore
						&& serverRowCount - start > 9)) {

					listPosition = position;
					isViewRefreshed = false;
					// The next page offset is the count the server has sent, so 20 sent rows
					// request the page starting at 20.
					start = serverRowCount;
					callBookingHistoryTask(true);
					// Stays false until the response handler sets it again, so further scroll
					// events fetch nothing meanwhile.
					loadMore = false;
					// Makes setListPosition scroll near the appended page instead of to the top.
					isFromPullToRefresh = false;
				}
			}
		});

		passengerBookingHistoryList = new ArrayList<TourDetailModel>();

		setAdapter();
	}

	/** True when the menu opened this list as its advance booking screen (position 2). */
	private boolean isAdvanceBooking() {
		return getArguments() != null && getArguments().getBoolean(PassengerMenuActivity.IS_ADVANCE_BOOKING);
	}

	/**
	 * Builds a fresh adapter each time instead of notifying the old one; a null tourDetailModels
	 * gets an empty list that is not stored back.
	 */
	private void setAdapter() {
		passengerBookingHistoryList = tourDetailModels;

		if (passengerBookingHistoryList == null) {
			passengerBookingHistoryList = new ArrayList<TourDetailModel>();
		}

		passengerBookingHistoryAdapter = new BookingHistoryListAdapter(
				getActivity(), passengerBookingHistoryList,
				new TripCancelDelegate());

		lvMyHistory.setAdapter(passengerBookingHistoryAdapter);
	}

	/**
	 * Each call creates a new task for the current start; the response handler then reads
	 * isViewRefreshed to decide between append and replace.
	 */
	public void callBookingHistoryTask(boolean isProgressbarVisible) {

		bookingHistoryApiCallAsyncTask = AsyncTaskForRequest
				.getPassengerHistoryApiTask(getActivity(), start,
						new BookingHistoryApiCallResult());

		bookingHistoryApiCallAsyncTask
				.setProgressBarVisible(isProgressbarVisible);

		bookingHistoryApiCallAsyncTask.execute(bookingHistoryApiCallAsyncTask);
	}

	private void saveBookingHistoryDataIntoDB(
			TourResponseModel tourResponseModel) {
		SaveBookingHistoryIntoDbAsyncTask saveNotificationIntoDbAsyncTask = new SaveBookingHistoryIntoDbAsyncTask(
				tourResponseModel);

		saveNotificationIntoDbAsyncTask
				.execute(saveNotificationIntoDbAsyncTask);
	}

	/**
	 * Shows a dialog with only an OK button; cancelability is set after show.
	 */
	private void showDialog(String dialogMsg, String title,
			boolean isCancelable) {
		CommonInfoDialog commonInfoDialog = new CommonInfoDialog(getActivity(),
				getActivity().getResources().getString(R.string.ok), dialogMsg,
				title, new DialogDelegate());
		commonInfoDialog.show();
		commonInfoDialog.setCancelable(isCancelable);
	}

	public void updateBookingHistoyList() {
		// Reloads from offset zero with a full replace; the progress bar shows only when the list
		// is empty.
		if (passengerBookingHistoryList != null) {
			isViewRefreshed = true;
			start = 0;
			callBookingHistoryTask(passengerBookingHistoryList.size() <= 0);
		}
	}

	/**
	 * Does nothing with the status it receives, so closing a dialog from this fragment triggers no
	 * follow-up.
	 */
	public class DialogDelegate implements CommunicationInterface {

		@Override
		public void setCommunication(String status) {
		}
	}

	private class BookingHistoryApiCallResult implements
			ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String serverResponse) {

			// Ends the pull-to-refresh indicator whatever the response holds.
			lvMyHistory.onRefreshComplete();
			// Errors are not shown as a dialog, and txtMessage is handed to the parser only while
			// no rows are shown, so existing rows are not replaced by an error text.
			responseParser.setToShowErrorDailog(false);

			responseParser
					.setTxtErrorMsg(passengerBookingHistoryList != null
							&& passengerBookingHistoryList.size() > 0 ? null
							: txtMessage);

			TourResponseModel tourResponseModel = responseParser
					.getTourResponseModel(serverResponse);
			// pageSize counts rows before the advance filter, so paging follows the server's
			// offsets: if 10 rows arrive and 3 keep a pick-up time, serverRowCount still grows by
			// 10.
			int pageSize = tourResponseModel != null && tourResponseModel.getTourList() != null
					? tourResponseModel.getTourList().size() : 0;

			// As the advance booking screen, the list keeps only the ride later bookings, the ones
			// with a pick-up time.
			if (tourResponseModel != null && tourResponseModel.getTourList() != null && isAdvanceBooking()) {
				for (Iterator<TourDetailModel> it = tourResponseModel.getTourList().iterator(); it.hasNext(); ) {
					if (it.next().getRideLaterPickupTime() == 0) {
						it.remove();
					}
				}
			}

			// A null, missing or empty tour list ends paging and leaves the current rows and
			// adapter unchanged; a page that the advance screen emptied goes on to the next one.
			if (tourResponseModel == null
					|| tourResponseModel.getTourList() == null
					|| pageSize == 0) {
				loadMore = false;

				return;
			}

			txtMessage.setVisibility(View.GONE);

			// isViewRefreshed stays true until a scroll fetch, so every response after a refresh,
			// updateBookingHistoyList or a cancel clears the rows before adding.
			if (tourDetailModels != null) {
				if (!isViewRefreshed) {
					tourDetailModels.addAll(tourResponseModel.getTourList());
				} else {

					tourDetailModels.clear();
					tourDetailModels.addAll(tourResponseModel.getTourList());
				}

			}
			// setAdapter re-aliases passengerBookingHistoryList to the updated rows before the
			// scroll position is chosen.
			setAdapter();
			setListPosition(tourDetailModels.size());
			// Example: start 20 and pageSize 10 give 30, and since 30 - 20 > 9 the scroll listener
			// may then request offset 30.
			serverRowCount = start + pageSize;
			loadMore = true;
		}

	};

	/**
	 * After a scroll fetch it selects size - 10: with 30 rows, index 20, the first new row when
	 * the page held 10; otherwise it selects the top.
	 */
	public void setListPosition(int size) {
		if (isFromPullToRefresh) {
			lvMyHistory.getRefreshableView().setSelection(0);
		} else {
			lvMyHistory.getRefreshableView().setSelection(size - 10);
		}
	}

	/**
	 * Handed to BookingHistoryListAdapter; the position is an index into
	 * passengerBookingHistoryList.
	 */
	public interface CancelTripDelegate {

		/**
		 * 
		 * @param prosition
		 *            of list item
		 */
		public void cancelTripDelegate(int prosition);
	}

	private class TripCancelDelegate implements CancelTripDelegate {

		@Override
		public void cancelTripDelegate(int position) {
			// Reads the tour id at that index and passes the index on, so the result reads the
			// same index when the response arrives.
			cancelTripApiCallAsyncTask = AsyncTaskForRequest
					.getCancelTripPassengerApiTask(
							passengerBookingHistoryList.get(position)
									.getTourId(), getActivity(),
							new CancelTripApiCallResult(position));

			cancelTripApiCallAsyncTask
					.execute(cancelTripApiCallAsyncTask);
		}

	}

	private class CancelTripApiCallResult implements ApiCallAsyncTaskDelegate {

		int position;

		public CancelTripApiCallResult(int position) {
			this.position = position;
		}

		@Override
		public void apiCallResult(String serverResponse) {

			MessageModel successModel = responseParser
					.getSuccessModel(serverResponse);

			// A missing response model or type ends here without a dialog or reload.
			if (successModel == null
					|| (successModel != null && successModel.getType() == null)) {
				return;
			}

			if (successModel.getType() == null) {
				return;
			}

			// Only a SUCCESS type, in any letter case, goes on; any other type shows nothing and
			// reloads nothing.
			if (successModel.getType().equalsIgnoreCase(
					"SUCCESS")) {

				HashMap<String, String> tripDetails = new HashMap<String, String>();
				tripDetails.put("trip_id", passengerBookingHistoryList.get(position).getUserTourId());
				tripDetails.put("passenger_name", appPreferenceManager.getFirstName() +" "+ appPreferenceManager.getLastName());

				// The broadcast is skipped when the message contains sorry or Sorry, matched
				// case-sensitively, but the dialog and reload still run; a message with SORRY
				// would still broadcast.
				if (!responseParser.getMessage(successModel).contains("sorry") && !responseParser.getMessage(successModel).contains("Sorry")) {

					Intent intent = new Intent();
					intent.setAction("com.example.passengers.PassengerCurrentBookingBrodcast");

					// All six coordinate fields are set to -1, and the status becomes cancelled by
					// passenger; receivers of this action get it as JSON under
					// PASSENGER_CURRENT_BOOKING_JSON.
					DriverLocationModel driverLocationModel = new DriverLocationModel();
					driverLocationModel.setLatitude(-1);
					driverLocationModel.setLongitude(-1);

					driverLocationModel.setSlatitude(-1);
					driverLocationModel.setSlongitude(-1);

					driverLocationModel.setDlatitude(-1);
					driverLocationModel.setDlongitude(-1);

					driverLocationModel.setStatus("cancelled by passenger");

					intent.putExtra(
							"PASSENGER_CURRENT_BOOKING_JSON",
							new Gson().toJson(driverLocationModel));
					getActivity().sendBroadcast(intent);

				}

				showDialog(
						responseParser
								.getMessage(successModel), "", true);

				// Reloads from offset zero with the progress bar, replacing all rows.
				isViewRefreshed = true;
				start = 0;
				callBookingHistoryTask(true);
			}
		}

	}

	/**
	 * Inserts one response's tours into the database off the UI thread behind a non-cancelable
	 * progress dialog, then reloads the list from the database and stores the response's after
	 * time.
	 */
	private class SaveBookingHistoryIntoDbAsyncTask extends
			AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;

		private TourResponseModel tourResponseModel;

		public SaveBookingHistoryIntoDbAsyncTask(
				TourResponseModel tourResponseModel) {
			this.tourResponseModel = tourResponseModel;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (getActivity() != null) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getActivity().getResources().getString(
						R.string.saving_history_into_db));
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (getActivity() != null) {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				for (TourDetailModel tourDetailModel : tourResponseModel
						.getTourList()) {
					TourDetailModel.insertTourHistoryData(tourDetailModel);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (getActivity() != null) {

				progressDialog.dismiss();

				// Reload the full booking history from the db.
				ArrayList<TourDetailModel> tourDetailModels = TourDetailModel
						.getTourDetailList();

				if (tourDetailModels != null) {
					// Refills passengerBookingHistoryList in place, the object the adapter holds,
					// so notifyDataSetChanged shows the database rows; a null result keeps the
					// current rows.
					passengerBookingHistoryList.clear();

					passengerBookingHistoryList.addAll(tourDetailModels);
					passengerBookingHistoryAdapter.notifyDataSetChanged();
				}

				// The after time is saved only while the fragment is attached, after the rows are
				// reloaded.
				appPreferenceManager.setAfterTime(tourResponseModel.getAfterTime());

				super.onPostExecute(result);
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void execute(AsyncTask<Void, Void, Void> asyncTask) {

			// Up to HONEYCOMB_MR1 a plain execute is used; later versions run execute serially, so
			// the task goes to THREAD_POOL_EXECUTOR and does not wait behind other AsyncTasks.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
				asyncTask.execute();
			} else {
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	public class BookingHistoryItemOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int itemPosition,
				long arg3) {

			// itemPosition is one ahead of the data index here, so a click at 1 reads row 0.
			int position = itemPosition - 1;

			String tripStatus = passengerBookingHistoryList
					.get(position).getStatus();

			// Statuses compare case-insensitively; expired and cancelled by driver only show a
			// non-cancelable dialog.
			if (tripStatus.equalsIgnoreCase("expired")) {
				showDialog(getActivity().getResources().getString(
						R.string.trip_expired), "", false);
			}

			else if (tripStatus.equalsIgnoreCase("cancelled by driver")) {
				showDialog(getActivity().getResources().getString(
						R.string.driver_canceled), "", false);
			}

			else {

				// Each of the four live statuses, inprogress, started, accepted and arrived &
				// waiting, replaces content_frame with a new BookACarFragment and, inside
				// PassengerMenuActivity, also calls loadBookACarFragment.
				if (tripStatus.equalsIgnoreCase("inprogress")) {
					Fragment bookACarFragment = new BookACarFragment();
					getActivity()
							.getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_frame, bookACarFragment)
							.commit();

					if (getActivity() instanceof PassengerMenuActivity) {
						((PassengerMenuActivity) getActivity())
								.loadBookACarFragment();
					}
				}

				if (tripStatus.equalsIgnoreCase("started")) {
					Fragment bookACarFragment = new BookACarFragment();
					getActivity()
							.getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_frame, bookACarFragment)
							.commit();

					if (getActivity() instanceof PassengerMenuActivity) {
						((PassengerMenuActivity) getActivity())
								.loadBookACarFragment();
					}
				}

				if (tripStatus.equalsIgnoreCase("accepted")) {

					Fragment bookACarFragment = new BookACarFragment();
					getActivity()
							.getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_frame, bookACarFragment)
							.commit();

					if (getActivity() instanceof PassengerMenuActivity) {
						((PassengerMenuActivity) getActivity())
								.loadBookACarFragment();
					}
				}

				if (tripStatus.equalsIgnoreCase("arrived & waiting")) {

					Fragment bookACarFragment = new BookACarFragment();
					getActivity()
							.getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_frame, bookACarFragment)
							.commit();

					if (getActivity() instanceof PassengerMenuActivity) {
						((PassengerMenuActivity) getActivity())
								.loadBookACarFragment();
					}
				}

				// Finished trips open the invoice screen when the row has an invoice; a status
				// matched by none of these branches does nothing.
				if (tripStatus.equalsIgnoreCase("ended")
						|| tripStatus.equalsIgnoreCase("cancelled by passenger")
						|| tripStatus.equalsIgnoreCase("passenger unavailable")) {

					if (passengerBookingHistoryList.get(position).isInvoice()) {
						Bundle bundle = new Bundle();
						bundle.putString("tourId",
								passengerBookingHistoryList.get(position)
										.getTourId());
						bundle.putString(
								"userTourId",
								passengerBookingHistoryList.get(position)
										.getUserTourId());
						bundle.putString("tripDateTime",
								passengerBookingHistoryList.get(position)
										.getDateTime());
						bundle.putDouble("S_LAT",
								passengerBookingHistoryList.get(position)
										.getSourceLatitude());
						bundle.putDouble("S_LNG",
								passengerBookingHistoryList.get(position)
										.getSourceLongitude());
						bundle.putDouble("D_LAT",
								passengerBookingHistoryList.get(position)
										.getDestinationLatitude());
						bundle.putDouble("D_LNG",
								passengerBookingHistoryList.get(position)
										.getDestinationLongitude());

						bundle.putString("trip_status",
								tripStatus);

						// After logging the user trip id, the activity is cast to
						// SlidingFragmentActivity to open the invoice screen, so the host must be
						// one.
						Logger.debug("User trip id"
								+ passengerBookingHistoryList.get(position)
										.getUserTourId());

						((SlidingFragmentActivity) getActivity())
								.goToActivity(getActivity(),
										BookingHistoryInvoiceActivity.class,
										bundle);

					} else {

						// Without an invoice, a passenger cancellation gets one message, and ended
						// or passenger unavailable get another.
						if (tripStatus
								.equalsIgnoreCase("cancelled by passenger")) {
							showDialog(getActivity().getResources().getString(
									R.string.no_invoice_generated), "", false);
						} else {
							showDialog(getActivity().getResources().getString(
									R.string.no_invoice_generated_driver), "",
									false);
						}

					}
				}
			}

		}

	}
}
