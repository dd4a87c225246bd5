package com.norvelia.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.norvelia.lib.SlidingMenu;
import com.norvelia.ui.AbstractFragmentActivity;

/**
 * A support FragmentActivity (through the app's AbstractFragmentActivity, so the menu screens
 * share the other screens' helpers) whose window holds a SlidingMenu: setContentView fills the
 * sliding content and setBehindContentView the menu behind it. Both are in the view tree as soon
 * as they are set, so fragments can be put into either at once.
 */
public class SlidingFragmentActivity extends AbstractFragmentActivity {

	private SlidingMenu slidingMenu;
	private boolean slidingMenuAttached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made after super.onCreate, so subclasses must call super.onCreate before any
		// setContentView.
		slidingMenu = new SlidingMenu(this);
	}

	/**
	 * Makes the sliding menu the window's content, once.
	 */
	private void attachSlidingMenu() {
		if (!slidingMenuAttached) {
			slidingMenuAttached = true;
			// Calls super so the override below is not re-entered; the SlidingMenu becomes the
			// window's content once, whichever of content or menu is set first.
			super.setContentView(slidingMenu);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// The SlidingMenu is passed as parent only so the root's layout params are read; attach is
		// false because setContent places the view.
		setContentView(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
	}

	@Override
	public void setContentView(View view) {
		slidingMenu.setContent(view);
		attachSlidingMenu();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// The params go on the view because the SlidingMenu, not the window, holds it.
		view.setLayoutParams(params);
		setContentView(view);
	}

	/**
	 * Sets the menu that lies behind the content, from a layout.
	 */
	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
	}

	/**
	 * Sets the menu that lies behind the content.
	 */
	public void setBehindContentView(View view) {
		slidingMenu.setMenu(view);
		attachSlidingMenu();
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/**
	 * Opens the menu when the content shows, closes it when it is open.
	 */
	public void toggle() {
		slidingMenu.toggle();
	}
}
