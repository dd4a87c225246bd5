/*
 * Holds the driver id, car type id and coordinates of one car; only latitude and longitude can be
 * read back.
 */
package com.norvelia.model;

/**
 * A free car near the passenger.
 */
public class NearbyCarsModel {

    private String driverId;
    private String carTypeId;
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
