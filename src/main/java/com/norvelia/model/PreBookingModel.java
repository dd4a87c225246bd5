package com.norvelia.model;

/**
 * Asks the fare and payment settings that apply to a booking from this pickup point.
 */
public class PreBookingModel {

    /**
     * The coordinates are text here, unlike the doubles in the answer models.
     */
    private String carTypeId;
    private String sLatitude;
    private String sLongitude;
}
