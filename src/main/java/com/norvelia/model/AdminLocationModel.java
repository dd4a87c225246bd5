package com.norvelia.model;

/**
 * A place the back office offers to every passenger as a pickup or destination.
 */
public class AdminLocationModel {

    /**
     * Has no accessors; its fields are set by deserialization.
     */
    private String placeName;
    private String address;
    private double latitude;
    private double longitude;
}
