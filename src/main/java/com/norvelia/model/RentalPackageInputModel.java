package com.norvelia.model;

/**
 * Asks the rental packages offered at this pickup point.
 */
public class RentalPackageInputModel {

    private String sLatitude;
    private String sLongitude;

    public String getsLatitude() {
        return sLatitude;
    }

    public void setsLatitude(String sLatitude) {
        this.sLatitude = sLatitude;
    }

    public String getsLongitude() {
        return sLongitude;
    }

    public void setsLongitude(String sLongitude) {
        this.sLongitude = sLongitude;
    }
}
