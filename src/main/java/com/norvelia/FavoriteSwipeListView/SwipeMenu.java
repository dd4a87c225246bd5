package com.norvelia.FavoriteSwipeListView;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons shown behind one list row, in the order they were added; that order is the index
 * passed to SwipeMenuListView.OnMenuItemClickListener.
 */
public class SwipeMenu {

	private Context context;
	private List<SwipeMenuItem> menuItems;

	public SwipeMenu(Context context) {
		this.context = context;
		menuItems = new ArrayList<>();
	}

	public Context getContext() {
		return context;
	}

	public void addMenuItem(SwipeMenuItem item) {
		menuItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		// This is the list itself, not a copy, so adding to it changes this menu.
		return menuItems;
	}

}
