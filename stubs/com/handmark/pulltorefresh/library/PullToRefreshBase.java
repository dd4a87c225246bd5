// Stand-in for the handmark pull-to-refresh library's PullToRefreshBase
// (com.handmark.pulltorefresh.library.PullToRefreshBase): a container around a scrolling view.
// When that view is at its top and the user drags further down, a header row grows with the drag
// ("Pull to refresh", then "Release to refresh" past 64 dp); letting go past that point shows
// "Loading..." and calls the OnRefreshListener; onRefreshComplete() hides the header again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** How far the header is pulled for each pixel the finger moves. */
    private static final float FRICTION = 0.5f;

    private final T refreshableView;
    private final HeaderRow header;
    private final TextView headerText;
    private final int touchSlop;
    private final int refreshHeight;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private boolean beingDragged;
    private float startY;
    private int pulled;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshHeight = Math.round(64 * context.getResources().getDisplayMetrics().density);

        header = new HeaderRow(context);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        headerText.setText("Pull to refresh");
        header.addView(headerText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addHeaderView(header);
        setHeaderHeight(0);
    }

    /** Makes the scrolling view, taking its own attributes from the layout. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Puts the header row at the top of the scrolling view's content. */
    protected abstract void addHeaderView(View header);

    /** Whether the scrolling view shows its very top, so a further drag down is a pull. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final void onRefreshComplete() {
        if (refreshing) {
            refreshing = false;
            headerText.setText("Pull to refresh");
            // The header goes at once here; the library scrolls it away smoothly.
            setHeaderHeight(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!refreshing && !beingDragged && event.getY() - startY > touchSlop && isReadyForPull()) {
                    beingDragged = true;
                    startY = event.getY();
                }
                break;
            default:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // reached when the scrolling view does not take the touch, e.g. while it is empty
                startY = event.getY();
                beingDragged = false;
                return !refreshing && isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    if (!refreshing && event.getY() - startY > touchSlop && isReadyForPull()) {
                        beingDragged = true;
                        startY = event.getY();
                    }
                    return true;
                }
                pulled = Math.max(0, Math.round((event.getY() - startY) * FRICTION));
                headerText.setText(pulled >= refreshHeight ? "Release to refresh" : "Pull to refresh");
                setHeaderHeight(pulled);
                return true;
            case MotionEvent.ACTION_UP:
                if (!beingDragged) {
                    return false;
                }
                beingDragged = false;
                if (pulled >= refreshHeight) {
                    startRefreshing();
                } else {
                    setHeaderHeight(0);
                }
                pulled = 0;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    pulled = 0;
                    setHeaderHeight(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void startRefreshing() {
        refreshing = true;
        headerText.setText("Loading...");
        setHeaderHeight(refreshHeight);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    private void setHeaderHeight(int height) {
        header.shownHeight = height;
        header.requestLayout();
    }

    /** The header row: exactly as high as it has been pulled, its text centred and clipped. */
    private static final class HeaderRow extends FrameLayout {

        int shownHeight;

        HeaderRow(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(shownHeight, MeasureSpec.EXACTLY));
            setMeasuredDimension(getMeasuredWidth(), shownHeight);
        }
    }
}
