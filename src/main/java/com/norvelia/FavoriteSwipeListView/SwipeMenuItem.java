package com.norvelia.FavoriteSwipeListView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * One button of a swipe menu: a background, an icon and a width in pixels.
 */
public class SwipeMenuItem {

	private Context context;
	private Drawable icon;
	private Drawable background;
	private int width;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(int resId) {
		// Loaded at once from the item's context.
		this.icon = ContextCompat.getDrawable(context, resId);
	}

	/**
	 * Same as setIcon(int).
	 */
	public void setImageResource(int resId) {
		setIcon(resId);
	}

	public Drawable getBackground() {
		return background;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * In pixels; callers convert from dp themselves.
	 */
	public void setWidth(int width) {
		this.width = width;
	}
}
