/*
 * Binds the sliding menu rows from a list of menu items plus three values set from outside: the
 * selected row, the row that carries the badge, and the unread count. None of the setters
 * refreshes the list, so the caller must call notifyDataSetChanged after them for the rows to
 * redraw.
 */
package com.norvelia.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvelia.R;
import com.norvelia.model.MenuItem;
import com.norvelia.utils.AppConstants;

import java.util.ArrayList;

/**
 * Rows of the sliding menu: icon and title, the selected row highlighted with its selected icon,
 * and the unread count as a badge on the row at the notification count position.
 */
public class MenuListAdapter extends BaseAdapter {

	private ArrayList<MenuItem> menuList;
	private LayoutInflater inflater;
	private Activity activity;
	/**
	 * Starts at 0, so the first row shows as selected until setSelectedItem is called.
	 */
	private int selectedItem;
	/**
	 * Row that carries the badge; -1 until the fragment sets it.
	 */
	private int notificationCountPosition = -1;
	/**
	 * A count of zero or less hides the badge.
	 */
	private int notificationCount;

	public MenuListAdapter(Activity activity, ArrayList<MenuItem> menuList) {
		this.activity = activity;
		this.menuList = menuList;
		inflater = LayoutInflater.from(activity);
	}

	/**
	 * The position is not checked against the row count, so an out-of-range value highlights no
	 * row.
	 */
	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}

	/**
	 * A value that matches no row, such as the default -1, keeps the badge off every row.
	 */
	public void setNotificationCountPosition(int notificationCountPosition) {
		this.notificationCountPosition = notificationCountPosition;
	}

	public void setNotificationCount(int notificationCount) {
		this.notificationCount = notificationCount;
	}

	@Override
	public int getCount() {
		return menuList.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return menuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_menu_list, parent, false);
			holder = new ViewHolder();
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_menu_icon);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_menu_title);
			holder.txtCount = (TextView) convertView.findViewById(R.id.txt_menu_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MenuItem menuItem = menuList.get(position);
		holder.txtTitle.setText(menuItem.getItemTitle());
		// Both branches set every look, because a recycled row may come from the other state.
		if (position == selectedItem) {
			holder.imgIcon.setImageResource(menuItem.getIconSelected());
			convertView.setBackgroundColor(activity.getResources().getColor(R.color.menu_selector_color));
			holder.txtTitle.setTextColor(Color.WHITE);
		} else {
			holder.imgIcon.setImageResource(menuItem.getIcon());
			convertView.setBackgroundColor(Color.TRANSPARENT);
			holder.txtTitle.setTextColor(activity.getResources().getColor(R.color.black));
		}

		// The badge shows only on the badge row and only for a positive count. With a cap of 9, a
		// count of 12 reads "9+" and a count of 9 reads "9".
		if (position == notificationCountPosition && notificationCount > 0) {
			holder.txtCount.setVisibility(View.VISIBLE);
			holder.txtCount.setText(notificationCount > AppConstants.MAX_NOTIFICATION_COUNT_TO_DISPLAY
					? AppConstants.MAX_NOTIFICATION_COUNT_TO_DISPLAY + "+"
					: String.valueOf(notificationCount));
		} else {
			// GONE, rather than hiding the badge in place, frees its space. A recycled row needs
			// the badge cleared here because it may have shown one before.
			holder.txtCount.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtCount;
	}
}
