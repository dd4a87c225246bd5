package com.norvelia.model;

/**
 * Asks the fare and payment settings that apply to a booking from this pickup point.
 */
public class PreBookingModel {

    private String carTypeId;
    private String sLatitude;
    private String sLongitude;

    public String getCarTypeId() {
        return carTypeId;
    }

    public void setCarTypeId(String carTypeId) {
        this.carTypeId = carTypeId;
    }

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
