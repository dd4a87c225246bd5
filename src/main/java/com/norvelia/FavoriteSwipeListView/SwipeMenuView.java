package com.norvelia.FavoriteSwipeListView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The row of buttons that a swipe uncovers; each button is one SwipeMenuItem, as wide as the item
 * says and as high as the list row.
 */
public class SwipeMenuView extends LinearLayout {

	private SwipeMenu menu;
	private SwipeMenuLayout layout;
	private OnSwipeItemClickListener onItemClickListener;

	public SwipeMenuView(SwipeMenu menu) {
		super(menu.getContext());
		this.menu = menu;
		setOrientation(HORIZONTAL);
		List<SwipeMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			// The index is the item's place in getMenuItems, and the click listener reports it
			// unchanged.
			addItem(items.get(i), i);
		}
	}

	/**
	 * One button per item, added in list order, so the child order matches the item index.
	 */
	private void addItem(SwipeMenuItem item, final int index) {
		ImageView button = new ImageView(getContext());
		button.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(),
				ViewGroup.LayoutParams.MATCH_PARENT));
		button.setScaleType(ImageView.ScaleType.CENTER);
		// The item background fills the whole button, and the icon stays centred at its own size.
		button.setBackground(item.getBackground());
		if (item.getIcon() != null) {
			button.setImageDrawable(item.getIcon());
		}
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click is reported only while the menu is open, so a button still hidden
				// behind the row never fires.
				if (onItemClickListener != null && layout != null && layout.isOpen()) {
					onItemClickListener.onItemClick(SwipeMenuView.this, menu, index);
				}
			}
		});
		addView(button);
	}

	/**
	 * Adapter position of the row that owns this menu.
	 */
	public int getPosition() {
		// Call this only after setLayout; the layout is null until then.
		return layout.getPosition();
	}

	void setLayout(SwipeMenuLayout layout) {
		this.layout = layout;
	}

	public void setOnSwipeItemClickListener(OnSwipeItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public interface OnSwipeItemClickListener {
		void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
	}
}
