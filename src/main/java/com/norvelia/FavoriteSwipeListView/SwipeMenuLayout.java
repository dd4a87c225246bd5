package com.norvelia.FavoriteSwipeListView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * One list row of SwipeMenuListView: the adapter's own row view on top and its SwipeMenuView
 * just outside the row's edge. Swiping moves both sideways by the same distance, so the menu
 * slides in as the row slides out.
 */
public class SwipeMenuLayout extends FrameLayout {

	private static final int STATE_CLOSE = 0;
	private static final int STATE_OPEN = 1;
	/**
	 * Milliseconds.
	 */
	private static final long ANIMATION_DURATION = 200;

	private View contentView;
	private SwipeMenuView menuView;
	/**
	 * SwipeMenuListView.DIRECTION_LEFT (menu on the right, row moves left) or DIRECTION_RIGHT.
	 */
	private int direction;
	private int position;
	private int state = STATE_CLOSE;
	/**
	 * How far the menu is uncovered, from 0 (closed) to the menu width (open).
	 */
	private int openAmount;
	private float downX;
	private boolean wasOpenAtDown;
	/**
	 * Null until FlingListener sees a qualifying fling in the current gesture; reset on every
	 * down.
	 */
	private Boolean flingOpens;
	private boolean dragging;
	private GestureDetector gestureDetector;
	private ValueAnimator animator;

	public SwipeMenuLayout(View contentView, SwipeMenuView menuView, int direction) {
		super(contentView.getContext());
		this.direction = direction;
		this.menuView = menuView;
		menuView.setLayout(this);
		setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(contentView);
		gestureDetector = new GestureDetector(getContext(), new FlingListener(getContext()));
	}

	public View getContentView() {
		return contentView;
	}

	/**
	 * Puts the adapter's row view in place, keeping its own height when it asks for a fixed one.
	 */
	void setContentView(View view) {
		// The wrapped adapter handed back the same view, so it is already in place.
		if (contentView == view) {
			return;
		}
		if (contentView != null) {
			removeView(contentView);
		}
		contentView = view;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not positive, so only a fixed height is
		// kept.
		if (view.getLayoutParams() != null && view.getLayoutParams().height > 0) {
			height = view.getLayoutParams().height;
		}
		// addView throws IllegalStateException for a view that still has a parent.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		// Index 0 keeps the menu view after the row, so the menu is drawn above it.
		addView(view, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		// The new row view takes the current offset, so it lines up with the menu.
		applyOpenAmount();
	}

	public SwipeMenuView getMenuView() {
		return menuView;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isOpen() {
		return state == STATE_OPEN;
	}

	private int getMenuWidth() {
		return menuView.getMeasuredWidth();
	}

	/**
	 * Follows a touch gesture that SwipeMenuListView hands on: down starts it, moves drag the row
	 * and up (or cancel) settles it open or closed, by fling or by whether more than half the
	 * menu shows.
	 */
	public boolean onSwipe(MotionEvent event) {
		// The detector sees every event first, so flingOpens is already set when ACTION_UP is
		// handled.
		gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				wasOpenAtDown = isOpen();
				dragging = true;
				flingOpens = null;
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag takes over from a running open or close animation.
				stopAnimation();
				setOpenAmount(amountFor(event.getX()));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				boolean open;
				if (flingOpens != null) {
					open = flingOpens;
				} else {
					// Example: with a 300 px menu, the row opens only when more than 150 px are
					// uncovered.
					open = amountFor(event.getX()) > getMenuWidth() / 2;
				}
				if (open) {
					smoothOpenMenu();
				} else {
					smoothCloseMenu();
				}
				break;
		}
		return true;
	}

	private int amountFor(float x) {
		// Direction makes a move towards the menu positive. With DIRECTION_LEFT, down at x=500 and
		// now at 380 gives 120. With the menu already open (300 px), moving right by 120 gives 300
		// - 120 = 180. The result is clamped to 0..menu width.
		int amount = (int) ((downX - x) * direction);
		if (wasOpenAtDown) {
			amount += getMenuWidth();
		}
		return Math.max(0, Math.min(getMenuWidth(), amount));
	}

	public void smoothOpenMenu() {
		// The state changes before the animation, so isOpen() already reports the target.
		state = STATE_OPEN;
		animateTo(getMenuWidth());
	}

	public void smoothCloseMenu() {
		state = STATE_CLOSE;
		animateTo(0);
	}

	/**
	 * Closes at once, with no animation; used when a row view is reused for another position.
	 */
	public void closeMenu() {
		stopAnimation();
		state = STATE_CLOSE;
		setOpenAmount(0);
	}

	private void animateTo(int target) {
		stopAnimation();
		// Starts from the current amount, so an interrupted drag or animation continues without a
		// jump.
		animator = ValueAnimator.ofInt(openAmount, target);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOpenAmount((Integer) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	private void stopAnimation() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}

	private void setOpenAmount(int amount) {
		openAmount = amount;
		applyOpenAmount();
	}

	private void applyOpenAmount() {
		// With DIRECTION_LEFT and openAmount 300, row and menu both move to -300 px, which brings
		// the menu in from past the right edge.
		float translation = -direction * openAmount;
		if (contentView != null) {
			contentView.setTranslationX(translation);
		}
		menuView.setTranslationX(translation);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LayoutParams contentParams = (LayoutParams) contentView.getLayoutParams();
		contentView.measure(getChildMeasureSpec(widthMeasureSpec, 0, contentParams.width),
				getChildMeasureSpec(heightMeasureSpec, 0, contentParams.height));
		// Inside an unspecified width, such as a horizontal scroller, the row takes its content's
		// width.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? contentView.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
		int height = contentView.getMeasuredHeight();
		// The menu takes its natural width and exactly the row's height.
		menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		contentView.layout(0, 0, width, height);
		// The menu waits just past the edge it slides in from.
		if (direction == SwipeMenuListView.DIRECTION_LEFT) {
			menuView.layout(width, 0, width + menuView.getMeasuredWidth(), height);
		} else {
			menuView.layout(-menuView.getMeasuredWidth(), 0, 0, height);
		}
		// An open menu keeps showing in full when the row is laid out again.
		if (isOpen() && animator == null && !dragging) {
			setOpenAmount(getMenuWidth());
		} else {
			applyOpenAmount();
		}
	}

	/**
	 * A quick horizontal flick decides the end state whatever the distance: towards the menu
	 * opens it, away from it closes it.
	 */
	private class FlingListener extends GestureDetector.SimpleOnGestureListener {
		private final int minFlingVelocity;
		private final int minDistance;

		FlingListener(Context context) {
			ViewConfiguration configuration = ViewConfiguration.get(context);
			// Four times the system minimum, so ordinary slow swipes are settled by distance
			// instead.
			minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
			minDistance = configuration.getScaledTouchSlop();
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 != null && Math.abs(e2.getX() - e1.getX()) > minDistance
					&& Math.abs(velocityX) > minFlingVelocity
					&& Math.abs(velocityX) > Math.abs(velocityY)) {
				// Example: with DIRECTION_LEFT (1), a leftward fling has negative velocityX, so it
				// opens. With DIRECTION_RIGHT (-1), a rightward fling gives a negative product and
				// opens.
				flingOpens = velocityX * direction < 0;
			}
			// The fling is only recorded here; onSwipe applies it on ACTION_UP.
			return false;
		}
	}
}
