/*
 * Wraps a ListAdapter so that each row view sits in a SwipeMenuLayout with a swipe menu beside it.
 * getView either reuses a SwipeMenuLayout the list hands back, swapping only its content view, or
 * builds a new layout whose menu the list's SwipeMenuCreator fills. Button taps come back through
 * onItemClick, which asks the list's listener whether to keep the menu open and otherwise has the
 * list close it.
 */
package com.norvelia.FavoriteSwipeListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps the adapter given to SwipeMenuListView: every row view of that adapter is put into a
 * SwipeMenuLayout together with a menu built by the list's SwipeMenuCreator. Data, ids and
 * observers are those of the wrapped adapter.
 */
public class SwipeMenuAdapter implements WrapperListAdapter,
		SwipeMenuView.OnSwipeItemClickListener {

	private ListAdapter adapter;
	private Context context;
	private SwipeMenuListView listView;

	public SwipeMenuAdapter(Context context, ListAdapter adapter, SwipeMenuListView listView) {
		this.context = context;
		this.adapter = adapter;
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SwipeMenuLayout layout;
		// A reused SwipeMenuLayout keeps the menu, listener and direction it was built with, so
		// the creator runs only once per new layout. The wrapped adapter gets the old content view
		// as its own convertView to recycle.
		if (convertView instanceof SwipeMenuLayout) {
			layout = (SwipeMenuLayout) convertView;
			// A reused row starts closed; its old menu belonged to another position.
			layout.closeMenu();
			View contentView = adapter.getView(position, layout.getContentView(), parent);
			layout.setContentView(contentView);
		} else {
			View contentView = adapter.getView(position, null, parent);
			SwipeMenu menu = new SwipeMenu(context);
			createMenu(menu);
			SwipeMenuView menuView = new SwipeMenuView(menu);
			menuView.setOnSwipeItemClickListener(this);
			// The direction is read only here, so a reused layout keeps the direction of when it
			// was built.
			layout = new SwipeMenuLayout(contentView, menuView, listView.getSwipeDirection());
		}
		// Set on every call, so a reused layout reports the position it now shows rather than the
		// one it was built for.
		layout.setPosition(position);
		return layout;
	}

	private void createMenu(SwipeMenu menu) {
		// Without a creator the menu stays empty, yet the row is still wrapped.
		if (listView.getMenuCreator() != null) {
			listView.getMenuCreator().create(menu);
		}
	}

	@Override
	public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
		// The listener is looked up on each tap, so one set after the adapter still receives
		// clicks.
		SwipeMenuListView.OnMenuItemClickListener listener = listView.getOnMenuItemClickListener();
		boolean keepOpen = false;
		if (listener != null) {
			keepOpen = listener.onMenuItemClick(view.getPosition(), menu, index);
		}
		// The listener returns true to keep the menu open.
		if (!keepOpen) {
			listView.closeOpenMenu();
		}
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return adapter;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return adapter.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}
}
