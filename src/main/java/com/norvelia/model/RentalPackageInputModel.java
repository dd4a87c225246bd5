package com.norvelia.model;

/**
 * Asks the rental packages offered at this pickup point.
 */
public class RentalPackageInputModel {

    /**
     * Text, as in PreBookingModel. The setter names keep the s of the field names.
     */
    private String sLatitude;
    private String sLongitude;

    public void setsLatitude(String sLatitude) {
        this.sLatitude = sLatitude;
    }

    public void setsLongitude(String sLongitude) {
        this.sLongitude = sLongitude;
    }
}
