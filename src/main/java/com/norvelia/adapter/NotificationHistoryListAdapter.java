/*
 * Backs a list of notification history rows. Each row greets the user by the stored first name,
 * then shows the message and a relative time. The row whose position was set through
 * setPositionSwipeToDelete also shows a delete button and an overlay. The list is sorted in the
 * model's natural order at construction and again on every notifyDataSetChanged, so positions
 * always refer to the sorted order. Pressing delete starts an API task, and a successful result
 * removes the notification from the database and the list, clears the swipe position and
 * refreshes.
 */
package com.norvelia.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.app.SlidingFragmentActivity;
import com.norvelia.model.NotificationModel;
import com.norvelia.networking.ApiCallAsyncTask;
import com.norvelia.networking.ApiCallAsyncTaskDelegate;
import com.norvelia.networking.AsyncTaskForRequest;
import com.norvelia.networking.ResponseParser;
import com.norvelia.utils.AppPreferenceManager;
import com.norvelia.utils.DateUtils;

import java.util.Collections;
import java.util.List;

public class NotificationHistoryListAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater inflater;
	private List<NotificationModel> notificationMapsList;
	private Typeface typeFaceMyriad, typeFaceButton;
	private AppPreferenceManager appPreferenceManager;
	/**
	 * Position of the row showing the delete controls. -1 means no row, since no row has a
	 * negative position.
	 */
	private int positionSwipeToDelete = -1;

	public NotificationHistoryListAdapter(Activity activity,
			List<NotificationModel> notificationMapsList) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		this.notificationMapsList = notificationMapsList;
		// The activity must be a SlidingFragmentActivity, or this cast throws ClassCastException
		// during construction.
		typeFaceMyriad = ((SlidingFragmentActivity) activity)
				.createTypeFace("VarelaRound-Regular.ttf");
		typeFaceButton = ((SlidingFragmentActivity) activity)
				.createTypeFace("Varela-Regular.ttf");
		appPreferenceManager = new AppPreferenceManager(activity);

		// Sorts the caller's list in place, so the caller sees the new order too;
		// NotificationModel must be Comparable.
		Collections.sort(notificationMapsList);
	}

	/**
	 * Swaps the backing list without sorting or redrawing. Call notifyDataSetChanged afterwards,
	 * which sorts the new list and refreshes the rows.
	 */
	public void setNotificationMapsList(
			List<NotificationModel> notificationMapsList) {
		this.notificationMapsList = notificationMapsList;
	}

	/**
	 * Only records the position. The controls appear at the next getView for that row, so the
	 * caller must trigger a redraw for them to show.
	 */
	public void setPositionSwipeToDelete(int positionSwipeToDelete) {
		this.positionSwipeToDelete = positionSwipeToDelete;
	}

	@Override
	public int getCount() {
		return notificationMapsList.size();
	}

	@Override
	public Object getItem(int location) {
		return notificationMapsList.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// This fresh holder is used only when a row is inflated; a recycled row replaces it with
		// the holder stored in its tag.
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {

			convertView = inflater
					.inflate(R.layout.item_notification_list, null);
			// Fonts and view lookups run only on inflation, and recycled rows keep them.
			// setAllTypeface must run before setHolderView so that the delete button's own font is
			// not overwritten.
			setAllTypeface(convertView);
			setHolderView(holder, convertView);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String temp = activity.getResources().getString(R.string.hi_text);
		holder.txtName.setText(temp + " "
				+ appPreferenceManager.getFirstName() + ",");
		holder.txtMessage.setText(notificationMapsList.get(position)
				.getMessage());
		Long createdAt = notificationMapsList.get(position).getCreatedAt();
		holder.txtTimeAgo.setText(DateUtils.getInstance().getTimeDifference(
				createdAt, activity));

		// Both branches are needed because a recycled row may still show the controls from the
		// position it displayed before.
		if (positionSwipeToDelete == position) {
			// Swiped row: show the delete button and overlay
			holder.btnDelete.setVisibility(View.VISIBLE);
			holder.imgOverlay.setVisibility(View.VISIBLE);
			holder.imgOverlay.setOnClickListener(new OverlayClickListner(holder));
			// The listener keeps the model object rather than the position, so the later removal
			// finds the right item even if sorting moves it.
			holder.btnDelete.setOnClickListener(new DeleteClickListener(notificationMapsList.get(position)));
		} else {
			// Other rows: hide the delete button and overlay
			holder.btnDelete.setVisibility(View.GONE);
			holder.imgOverlay.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {

		TextView txtName, txtMessage, txtTimeAgo;
		ImageView imgOverlay;
		Button btnDelete;

	}

	private void setHolderView(ViewHolder holder, View convertView) {

		holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
		holder.txtMessage = (TextView) convertView.findViewById(R.id.txt_msg);
		holder.txtTimeAgo = (TextView) convertView
				.findViewById(R.id.txt_time_ago);
		holder.imgOverlay = (ImageView) convertView
				.findViewById(R.id.img_my_booking_history_overlay);
		holder.btnDelete = (Button) convertView.findViewById(R.id.btn_delete);
		holder.btnDelete.setTypeface(typeFaceButton);
	}

	/**
	 * Descends into every ViewGroup that has children and gives each leaf TextView, including
	 * subclasses such as Button, the regular font. An empty ViewGroup is left unchanged.
	 */
	private void setAllTypeface(View view) {
		if (view instanceof ViewGroup
				&& ((ViewGroup) view).getChildCount() != 0) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
				View nextChild = ((ViewGroup) view).getChildAt(i);
				this.setAllTypeface(nextChild);
			}
		} else if (view instanceof TextView)
			((TextView) view).setTypeface(typeFaceMyriad);
	}

	@Override
	public void notifyDataSetChanged() {
		// Sorting before the base call keeps the positions used by getView in line with the order
		// after any change, including a delete.
		Collections.sort(notificationMapsList);
		super.notifyDataSetChanged();
	}

	/**
	 * The delete button removes the notification on the server, then from the database and the
	 * list.
	 */
	private class DeleteClickListener implements View.OnClickListener {
		private NotificationModel notification;

		public DeleteClickListener(NotificationModel notification) {
			this.notification = notification;
		}

		@Override
		public void onClick(View v) {
			// The request is keyed by the notification message id, and the result delegate keeps
			// the same model for the local removal.
			ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getDeleteNotificationMessageApiTask(
					notification.getNotificationMessageId(), activity, new DeleteNotificationApiCallResult(notification));
			apiCallAsyncTask.execute(apiCallAsyncTask);
		}
	}

	private class DeleteNotificationApiCallResult implements ApiCallAsyncTaskDelegate {
		private NotificationModel notification;

		public DeleteNotificationApiCallResult(NotificationModel notification) {
			this.notification = notification;
		}

		@Override
		public void apiCallResult(String json) {
			// An error answer is shown by the parser and keeps the row.
			if (new ResponseParser(activity).getSuccessModel(json) != null) {
				// Runs only after the server reports success. The database row is deleted first,
				// then the list entry is removed by equals through remove(Object).
				NotificationModel.deleteNotification(notification.getNotificationMessageId());
				notificationMapsList.remove(notification);
				// Cleared so that, after positions shift, no other row inherits the delete
				// controls.
				positionSwipeToDelete = -1;
				notifyDataSetChanged();
			}
		}
	}

	private class OverlayClickListner implements View.OnClickListener {
		private ViewHolder holder;

		public OverlayClickListner(ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			// Hides the views directly without a redraw. Because the position is cleared, later
			// getView calls also keep them hidden.
			holder.btnDelete.setVisibility(View.GONE);
			holder.imgOverlay.setVisibility(View.GONE);
			positionSwipeToDelete = -1;
		}

	}

}
