package com.norvelia.FavoriteSwipeListView;

/**
 * Fills the swipe menu of one list row; SwipeMenuListView calls it once for every row view it
 * builds.
 */
public interface SwipeMenuCreator {

	/**
	 * Called only for new row views, never for reused ones, so the menu must not depend on a row's
	 * position or data.
	 */
	void create(SwipeMenu menu);
}
