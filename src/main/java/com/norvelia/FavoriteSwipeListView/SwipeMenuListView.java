package com.norvelia.FavoriteSwipeListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows uncover a menu of buttons when swiped sideways. The buttons come from
 * the SwipeMenuCreator; a tap on one reports the row's position, the menu and the button's index
 * to the OnMenuItemClickListener. Vertical scrolling and row clicks work as in a plain ListView.
 */
public class SwipeMenuListView extends ListView {

	/** Rows slide to the left and the menu comes in from the right edge. */
	public static final int DIRECTION_LEFT = 1;
	/** Rows slide to the right and the menu comes in from the left edge. */
	public static final int DIRECTION_RIGHT = -1;

	private static final int TOUCH_STATE_NONE = 0;
	private static final int TOUCH_STATE_X = 1;
	private static final int TOUCH_STATE_Y = 2;

	private int direction = DIRECTION_LEFT;
	private int touchSlop;
	private float downX;
	private float downY;
	private int touchState;
	/**
	 * True for the rest of a gesture whose down only closed an open menu.
	 */
	private boolean gestureUsedToClose;
	private SwipeMenuLayout touchView;
	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;

	public SwipeMenuListView(Context context) {
		super(context);
		init();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		touchState = TOUCH_STATE_NONE;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// getAdapter() then returns the wrapper, not the adapter passed in; that one is
		// getWrappedAdapter().
		super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(getContext(), adapter, this));
	}

	/**
	 * DIRECTION_LEFT (1) or DIRECTION_RIGHT (-1); applies to row views built after the call.
	 */
	public void setSwipeDirection(int direction) {
		this.direction = direction;
	}

	public int getSwipeDirection() {
		return direction;
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public SwipeMenuCreator getMenuCreator() {
		return menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		this.onMenuItemClickListener = onMenuItemClickListener;
	}

	public OnMenuItemClickListener getOnMenuItemClickListener() {
		return onMenuItemClickListener;
	}

	/**
	 * Closes the menu of the row last swiped, if it is open.
	 */
	void closeOpenMenu() {
		if (touchView != null && touchView.isOpen()) {
			touchView.smoothCloseMenu();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The list still sees the down, so it keeps its own press and scroll handling.
				super.onInterceptTouchEvent(ev);
				// True only when the down merely closes a menu; the row's children then get none
				// of the gesture.
				return onDown(ev);
			case MotionEvent.ACTION_MOVE:
				// Taking over a sideways move keeps clickable views inside a row from swallowing
				// the swipe.
				if (gestureUsedToClose || isHorizontalSwipe(ev)) {
					return true;
				}
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Every event of a closing gesture is consumed, so it neither clicks nor scrolls. The flag
		// ends with that gesture.
		if (gestureUsedToClose) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				gestureUsedToClose = false;
			}
			return true;
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				return super.onTouchEvent(ev);
			case MotionEvent.ACTION_MOVE:
				// touchView is non-null whenever the state is X, because isHorizontalSwipe sets X
				// only when touchView exists.
				if (touchState == TOUCH_STATE_X || isHorizontalSwipe(ev)) {
					touchView.onSwipe(ev);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (touchState == TOUCH_STATE_X) {
					touchView.onSwipe(ev);
					touchState = TOUCH_STATE_NONE;
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Starts a gesture. Returns true when the touch only closes a menu left open (a touch
	 * anywhere but on that menu's buttons); the rest of that gesture is then ignored.
	 */
	private boolean onDown(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		touchState = TOUCH_STATE_NONE;
		gestureUsedToClose = false;
		if (touchView != null && touchView.isOpen() && !isOnMenu(touchView, ev)) {
			touchView.smoothCloseMenu();
			touchView = null;
			gestureUsedToClose = true;
			return true;
		}
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		// getChildAt counts only visible children, hence the offset. INVALID_POSITION gives a
		// meaningless index, so the position is checked next.
		View view = getChildAt(position - getFirstVisiblePosition());
		if (position != INVALID_POSITION && view instanceof SwipeMenuLayout) {
			touchView = (SwipeMenuLayout) view;
			// The row records where the gesture started and whether it was open then.
			touchView.onSwipe(ev);
		} else {
			touchView = null;
		}
		return false;
	}

	/**
	 * Decides once per gesture whether it is a sideways swipe of a row: it becomes one when it
	 * moves past the touch slop horizontally before doing so vertically. The list's own press and
	 * scroll handling is then cancelled.
	 */
	private boolean isHorizontalSwipe(MotionEvent ev) {
		if (touchState == TOUCH_STATE_NONE && touchView != null) {
			float dx = Math.abs(ev.getX() - downX);
			float dy = Math.abs(ev.getY() - downY);
			// A tie goes to vertical. With a slop of 8, dx 10 and dy 10 scrolls, while dx 12 and
			// dy 5 swipes.
			if (dy > touchSlop && dy >= dx) {
				touchState = TOUCH_STATE_Y;
			} else if (dx > touchSlop) {
				touchState = TOUCH_STATE_X;
				// A cancelled copy makes the list drop its pressed state and scroll tracking; the
				// original event stays unchanged for the row.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
		}
		return touchState == TOUCH_STATE_X;
	}

	private boolean isOnMenu(SwipeMenuLayout row, MotionEvent ev) {
		View menu = row.getMenuView();
		// The menu is laid out outside the row and shown only by translation, so its translation
		// is added to find where it appears.
		float left = row.getLeft() + menu.getLeft() + menu.getTranslationX();
		float top = row.getTop() + menu.getTop();
		return ev.getX() >= left && ev.getX() < left + menu.getWidth()
				&& ev.getY() >= top && ev.getY() < top + menu.getHeight();
	}

	public interface OnMenuItemClickListener {
		/**
		 * @param position the adapter position of the row
		 * @param menu     that row's menu
		 * @param index    the button's index in the order the creator added them
		 * @return true to keep the menu open, false to close it
		 */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}
}
