package com.norvelia.model;

/**
 * Passenger's current booking as broadcast on the device and sent over the socket: the
 * driver's position, the pickup and destination points and the booking status.
 */
public class DriverLocationModel {

    /**
     * Driver's position; -1 while no driver has one yet.
     */
    private double latitude;
    /**
     * Set to -1 together with latitude while no driver position is known.
     */
    private double longitude;
    /**
     * The four point fields have setters but no getters; they are read when the object is
     * serialized.
     */
    private double slatitude;
    private double slongitude;
    private double dlatitude;
    private double dlongitude;
    private String status;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSlatitude(double slatitude) {
        this.slatitude = slatitude;
    }

    public void setSlongitude(double slongitude) {
        this.slongitude = slongitude;
    }

    public void setDlatitude(double dlatitude) {
        this.dlatitude = dlatitude;
    }

    public void setDlongitude(double dlongitude) {
        this.dlongitude = dlongitude;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
