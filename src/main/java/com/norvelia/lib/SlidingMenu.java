package com.norvelia.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu that lies behind the screen's content and is uncovered by sliding the content aside,
 * by toggle()/showMenu()/showContent() or by dragging. The behind view is as wide as this view
 * less the behind offset, so a strip of the content stays visible while the menu is open; a tap
 * or drag on that strip closes the menu.
 */
public class SlidingMenu extends FrameLayout {

	/** Dragging opens the menu only from a strip along the menu's edge of the content. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** Dragging anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** Dragging on the content never opens the menu. */
	public static final int TOUCHMODE_NONE = 2;

	/**
	 * Width in dp of the strip at the left edge where a closed menu can be dragged open in
	 * TOUCHMODE_MARGIN.
	 */
	private static final int MARGIN_TOUCH_WIDTH_DP = 48;
	/**
	 * Duration in ms of a full slide. A shorter slide takes its share of it.
	 */
	private static final int MAX_ANIMATION_DURATION = 300;

	private FrameLayout behindContainer;
	private View fadeView;
	private View shadowView;
	private FrameLayout aboveContainer;
	private View menu;
	private View content;

	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private int shadowWidth;
	/**
	 * With 0.33 the closed menu sits a third of its width to the left and moves into place as it
	 * opens.
	 */
	private float behindScrollScale = 0.33f;
	/**
	 * Alpha of the black fade over the closed menu. It falls linearly to 0 as the menu opens.
	 */
	private float fadeDegree = 0.33f;
	private boolean fadeEnabled = true;
	private boolean slidingEnabled = true;

	/**
	 * The state being moved to. It is set as a slide starts, and openFraction catches up during
	 * the animation.
	 */
	private boolean menuShowing;
	/** 0 when the content covers the menu, 1 when the menu is fully open. */
	private float openFraction;
	private ValueAnimator animator;

	private int touchSlop;
	private int minFlingVelocity;
	private int marginTouchWidth;
	private float downX;
	private float downY;
	/**
	 * Open fraction when the drag began. Drag moves are added to it.
	 */
	private float downFraction;
	/**
	 * Whether the current gesture may still move the menu. It is cleared by a vertical move over
	 * the closed menu.
	 */
	private boolean touchAllowed;
	private boolean dragging;
	private VelocityTracker velocityTracker;

	private OnOpenListener onOpenListener;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		behindContainer = new FrameLayout(context);
		fadeView = new View(context);
		fadeView.setBackgroundColor(Color.BLACK);
		shadowView = new View(context);
		aboveContainer = new FrameLayout(context);
		// The content takes the taps that reach it, so none fall through to the menu under it.
		aboveContainer.setClickable(true);
		// Both sides get the window's background, so that neither shows through the other.
		TypedArray windowAttributes = context.getTheme().obtainStyledAttributes(
				new int[]{android.R.attr.windowBackground});
		// Read before recycle(), which frees the TypedArray.
		Drawable windowBackground = windowAttributes.getDrawable(0);
		windowAttributes.recycle();
		if (windowBackground != null) {
			// A drawable keeps one set of bounds and one callback, so the behind side gets a fresh
			// copy when the drawable can make one.
			behindContainer.setBackground(windowBackground.getConstantState() != null
					? windowBackground.getConstantState().newDrawable() : windowBackground);
			aboveContainer.setBackground(windowBackground);
		}
		// Children are added in drawing order: the menu, its fade, the shadow, then the content on
		// top.
		addView(behindContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(fadeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(shadowView, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(aboveContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		// Four times the system minimum, so only a firm flick overrides the halfway rule on
		// release.
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
		marginTouchWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				MARGIN_TOUCH_WIDTH_DP, getResources().getDisplayMetrics());
		// Starts closed, with the menu hidden.
		applyOpenFraction();
	}

	// ---------------------------------------------------------------- views

	/**
	 * Sets the view that lies behind the content.
	 */
	public void setMenu(View view) {
		if (menu != null) {
			behindContainer.removeView(menu);
		}
		menu = view;
		// A view can have only one parent, and addView throws if it already has one.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		behindContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Sets the view that slides aside to uncover the menu.
	 */
	public void setContent(View view) {
		if (content != null) {
			aboveContainer.removeView(content);
		}
		content = view;
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		// The content keeps its own layout params. Only a view without any is made to fill the
		// container.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		aboveContainer.addView(view, params);
	}

	// ---------------------------------------------------------------- settings

	/**
	 * TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN or TOUCHMODE_NONE: where on the content a drag may
	 * start to open the menu.
	 */
	public void setTouchModeAbove(int touchModeAbove) {
		if (touchModeAbove != TOUCHMODE_MARGIN && touchModeAbove != TOUCHMODE_FULLSCREEN
				&& touchModeAbove != TOUCHMODE_NONE) {
			throw new IllegalArgumentException("TouchMode must be set to either "
					+ "TOUCHMODE_FULLSCREEN or TOUCHMODE_MARGIN or TOUCHMODE_NONE.");
		}
		this.touchModeAbove = touchModeAbove;
	}

	/**
	 * When false, touches neither open nor close the menu; the show and toggle calls still do.
	 */
	public void setSlidingEnabled(boolean slidingEnabled) {
		this.slidingEnabled = slidingEnabled;
		if (!slidingEnabled) {
			// Ends a drag in progress and frees its velocity tracker.
			endDrag();
		}
	}

	/**
	 * Width of the content strip left showing when the menu is open, in pixels.
	 */
	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
		// Layout sizes the menu from the offset, so layout must run again.
		requestLayout();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowWidth(int shadowWidth) {
		this.shadowWidth = shadowWidth;
		requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth(getResources().getDimensionPixelSize(resId));
	}

	/**
	 * The drawable drawn along the content's edge that faces the menu.
	 */
	public void setShadowDrawable(Drawable drawable) {
		shadowView.setBackground(drawable);
	}

	public void setShadowDrawable(int resId) {
		setShadowDrawable(ContextCompat.getDrawable(getContext(), resId));
	}

	/**
	 * How far the menu moves along with the content: 0 keeps it still, 1 moves it as far as the
	 * content.
	 */
	public void setBehindScrollScale(float behindScrollScale) {
		if (behindScrollScale < 0 || behindScrollScale > 1) {
			throw new IllegalArgumentException("ScrollScale must be between 0 and 1");
		}
		this.behindScrollScale = behindScrollScale;
		// Applied at once, so the change shows without waiting for a slide.
		applyOpenFraction();
	}

	/**
	 * How dark the menu is while covered, from 0 to 1; it brightens as it opens.
	 */
	public void setFadeDegree(float fadeDegree) {
		if (fadeDegree < 0 || fadeDegree > 1) {
			throw new IllegalArgumentException("The BehindFadeDegree must be between 0.0f and 1.0f");
		}
		this.fadeDegree = fadeDegree;
		applyOpenFraction();
	}

	public void setFadeEnabled(boolean fadeEnabled) {
		this.fadeEnabled = fadeEnabled;
		applyOpenFraction();
	}

	public void setOnOpenListener(OnOpenListener onOpenListener) {
		this.onOpenListener = onOpenListener;
	}

	// ---------------------------------------------------------------- opening and closing

	/**
	 * Slides the content aside to show the menu.
	 */
	public void showMenu() {
		setMenuShowing(true);
	}

	/**
	 * Slides the content back over the menu.
	 */
	public void showContent() {
		setMenuShowing(false);
	}

	/**
	 * Shows the menu when the content is showing, and the content when the menu is.
	 */
	public void toggle() {
		setMenuShowing(!menuShowing);
	}

	/**
	 * Moves to the given state; the listener hears of an opening as the slide starts.
	 */
	private void setMenuShowing(boolean show) {
		// Taken before menuShowing changes. Calling showMenu on an open menu still animates but
		// does not call the listener.
		boolean changed = show != menuShowing;
		menuShowing = show;
		// Animates even when the state is unchanged, so a half-dragged menu settles back.
		animateTo(show ? 1f : 0f);
		if (changed && show && onOpenListener != null) {
			onOpenListener.onOpen();
		}
	}

	private void animateTo(float target) {
		stopAnimation();
		// Nothing to animate, but the views are still placed, since settings may have changed.
		if (openFraction == target) {
			applyOpenFraction();
			return;
		}
		animator = ValueAnimator.ofFloat(openFraction, target);
		// The duration scales with the distance. For example, going from 0.4 open to 1 takes 300 *
		// 0.6 = 180 ms.
		animator.setDuration((long) (MAX_ANIMATION_DURATION * Math.abs(target - openFraction)));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOpenFraction((Float) animation.getAnimatedValue());
			}
		});
		// onAnimationEnd snaps to the target, so the slide never stops short of it.
		final float end = target;
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setOpenFraction(end);
			}
		});
		animator.start();
	}

	private void stopAnimation() {
		if (animator != null) {
			// Cleared and stripped of listeners before cancel(). cancel() also fires
			// onAnimationEnd, which would otherwise snap back to the old target.
			ValueAnimator running = animator;
			animator = null;
			running.removeAllListeners();
			running.cancel();
		}
	}

	private void setOpenFraction(float fraction) {
		// Clamped, since a drag past either end gives a value outside 0 to 1.
		openFraction = Math.max(0f, Math.min(1f, fraction));
		applyOpenFraction();
	}

	private int getBehindWidth() {
		// Never negative, even when the offset is wider than this view or the width is still 0
		// before the first layout.
		return Math.max(0, getWidth() - behindOffset);
	}

	/**
	 * Places the content, its shadow, the menu and the fade for the current open fraction.
	 */
	private void applyOpenFraction() {
		int behindWidth = getBehindWidth();
		// For example, a width of 1080 and an offset of 180 give a behind width of 900, and half
		// open moves the content 450 px.
		float aboveShift = openFraction * behindWidth;
		aboveContainer.setTranslationX(aboveShift);
		shadowView.setTranslationX(aboveShift);
		// Fully open, the menu sits at 0. Closed, it is behindWidth * behindScrollScale to the
		// left, e.g. 900 * 0.33 = 297 px.
		behindContainer.setTranslationX(-(1 - openFraction) * behindWidth * behindScrollScale);
		// With fadeDegree 0.33, half open gives an alpha of 0.165.
		fadeView.setAlpha(fadeEnabled ? fadeDegree * (1 - openFraction) : 0f);
		// A covered menu is hidden so that it neither draws nor takes touches.
		int behindVisibility = openFraction > 0 ? VISIBLE : INVISIBLE;
		behindContainer.setVisibility(behindVisibility);
		fadeView.setVisibility(behindVisibility);
		shadowView.setVisibility(behindVisibility);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		int behindWidth = Math.max(0, width - behindOffset);
		// layoutChild also measures, so the menu is given the behind width rather than this view's
		// full width.
		layoutChild(behindContainer, 0, behindWidth, height);
		fadeView.layout(0, 0, behindWidth, height);
		// Placed just left of the content's edge and moved with it by translation.
		shadowView.layout(-shadowWidth, 0, 0, height);
		layoutChild(aboveContainer, 0, width, height);
		// The width may have changed, so the translations are worked out again.
		applyOpenFraction();
	}

	private void layoutChild(View child, int left, int width, int height) {
		child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		child.layout(left, 0, left + width, height);
	}

	// ---------------------------------------------------------------- dragging

	/**
	 * Whether a touch at x may start a drag: on the visible strip of the content when the menu
	 * is open, else where the touch mode allows.
	 */
	private boolean isTouchAllowed(float x) {
		if (!slidingEnabled) {
			return false;
		}
		int width = getWidth();
		// The translation is included so the hit test uses where the content is drawn.
		float contentLeft = aboveContainer.getLeft() + aboveContainer.getTranslationX();
		if (menuShowing) {
			// While open, any touch on the content as drawn counts, which here is the strip to the
			// right of the menu.
			return x >= contentLeft && x < contentLeft + width;
		}
		switch (touchModeAbove) {
			case TOUCHMODE_FULLSCREEN:
				return true;
			case TOUCHMODE_MARGIN:
				// Measured from this view's left edge, the side the menu opens from.
				return x <= marginTouchWidth;
			default:
				return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				// While the menu is open the content strip only serves to close it.
				return touchAllowed && menuShowing;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev);
				checkDragStart(ev);
				// Returning true takes the gesture from the children, which get a cancel, and
				// sends the rest of it to onTouchEvent.
				return dragging;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A drag that started here ends in onTouchEvent, which settles it first.
				if (!dragging) {
					endDrag();
				}
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Reached when no child took the touch, or when it was intercepted above.
				return touchAllowed;
			case MotionEvent.ACTION_MOVE:
				if (!touchAllowed) {
					return false;
				}
				trackVelocity(ev);
				checkDragStart(ev);
				if (dragging) {
					int behindWidth = getBehindWidth();
					if (behindWidth > 0) {
						// For example, a 225 px drag over a 900 px behind width adds 0.25 to the
						// fraction at the drag's start.
						setOpenFraction(downFraction + (ev.getX() - downX) / behindWidth);
					}
				}
				// Keeps the gesture before a drag starts, so a later sideways move can still begin
				// one.
				return true;
			case MotionEvent.ACTION_UP:
				if (!touchAllowed) {
					return false;
				}
				trackVelocity(ev);
				if (dragging) {
					settleAfterDrag();
				} else if (menuShowing) {
					// A tap on the content strip closes the menu.
					showContent();
				}
				endDrag();
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled drag still settles, so the menu is not left half open.
				if (dragging) {
					settleAfterDrag();
				}
				endDrag();
				return true;
		}
		return false;
	}

	private void startTouch(MotionEvent ev) {
		// Frees any tracker from an earlier gesture whose up or cancel never arrived.
		endDrag();
		downX = ev.getX();
		downY = ev.getY();
		downFraction = openFraction;
		touchAllowed = isTouchAllowed(downX);
		if (touchAllowed) {
			velocityTracker = VelocityTracker.obtain();
			velocityTracker.addMovement(ev);
		}
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker != null) {
			velocityTracker.addMovement(ev);
		}
	}

	/**
	 * A drag starts once the touch has moved past the slop more sideways than up or down.
	 */
	private void checkDragStart(MotionEvent ev) {
		if (!touchAllowed || dragging) {
			return;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			dragging = true;
			stopAnimation();
			// Rebased here, so the menu does not jump by the slop and picks up where a stopped
			// slide left it.
			downX = ev.getX();
			downFraction = openFraction;
			// Keeps ancestors from intercepting the rest of the gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
		} else if (Math.abs(dy) > touchSlop && !menuShowing) {
			// A vertical move belongs to the content.
			touchAllowed = false;
		}
	}

	/**
	 * After a drag the menu opens or closes: a fling decides by its direction, else the side of
	 * the halfway point where the drag ended.
	 */
	private void settleAfterDrag() {
		// Without a fling, past halfway opens and anything less closes.
		boolean open = openFraction > 0.5f;
		if (velocityTracker != null) {
			// Pixels per second, the unit of minFlingVelocity.
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			if (Math.abs(velocity) > minFlingVelocity) {
				// A positive velocity is rightward, the opening direction.
				open = velocity > 0;
			}
		}
		// The state is settled afresh, so that listeners hear of it only when it changes.
		if (open) {
			showMenu();
		} else {
			showContent();
		}
	}

	/**
	 * Returns the tracker to its pool. touchAllowed is left for the next down to set.
	 */
	private void endDrag() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	// ---------------------------------------------------------------- listeners

	/**
	 * Told when the menu starts to open.
	 */
	public interface OnOpenListener {
		void onOpen();
	}
}
