package com.norvelia.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that remembers whether the last touch of a view was a swipe and in which
 * direction, so a click handler that runs afterwards can tell a swipe from a tap.
 * Set it with view.setOnTouchListener; it never consumes the events.
 */
public class SwipeDetector implements View.OnTouchListener {

    public enum Action {
        /** Left to right */
        LR,
        /** Right to left */
        RL,
        /** Top to bottom */
        TB,
        /** Bottom to top */
        BT,
        /** No swipe */
        None
    }

    private static final int MIN_DISTANCE_DP = 100;

    private final float minDistance;
    private float downX;
    private float downY;
    private Action action = Action.None;

    public SwipeDetector(Context context) {
        // This converts 100 dp to pixels: 100 px at density 1, 300 px at density 3.
        minDistance = MIN_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
    }

    public boolean swipeDetected() {
        return action != Action.None;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Each new touch clears the last result, so a tap after a swipe reads None.
                action = Action.None;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                // The longer axis decides the direction, once it passes the minimum distance
                if (Math.abs(deltaX) >= Math.abs(deltaY)) {
                    if (Math.abs(deltaX) > minDistance) {
                        // A later move can change the direction, but a result once set is not
                        // reset even if the finger comes back, until the next ACTION_DOWN.
                        action = deltaX > 0 ? Action.LR : Action.RL;
                    }
                } else if (Math.abs(deltaY) > minDistance) {
                    action = deltaY > 0 ? Action.TB : Action.BT;
                }
                break;
            default:
                break;
        }
        // Returning false lets the view handle the touch too, so its click listener still fires.
        return false;
    }
}
