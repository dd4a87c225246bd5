package com.norvelia.model;

/**
 * One driver of the passenger's favourite drivers list.
 */
public class FavouriteDriverModel {

    /**
     * Identifies the driver; the names and photo are for display.
     */
    private String driverId;
    private String firstName;
    private String lastName;
    private String photoUrl;
    /**
     * Set on the device while the row is swiped open; the server never sends it.
     */
    private boolean isSelected;

    public String getDriverId() {
        return driverId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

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
