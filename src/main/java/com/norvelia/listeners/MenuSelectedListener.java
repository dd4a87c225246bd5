/*
 * Callback that reports a chosen menu entry by its integer index.
 */
package com.norvelia.listeners;

public interface MenuSelectedListener {

    public void onMenuSelected(int index);
}
