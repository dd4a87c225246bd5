package com.norvelia.model;

/**
 * One favourite location of the passenger's list.
 */
public class FavouriteLocationModel extends AddLocationModel {

    /**
     * Set on the device while the row is swiped open; the server never sends it.
     */
    private boolean isSelected;

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Only sets the local flag; nothing is sent or saved.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
