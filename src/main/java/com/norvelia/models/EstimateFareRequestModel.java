package com.norvelia.models;

/**
 * Asks the fare estimate of a ride.
 */
public class EstimateFareRequestModel {

    private String carTypeId;
    /**
     * Coordinates travel as decimal text, not numbers.
     */
    private String sLatitude;
    private String sLongitude;
    /**
     * Null when no destination is set yet.
     */
    private String dLatitude;
    /**
     * Set together with dLatitude: both are null or both are given.
     */
    private String dLongitude;
    private String promoCode;
    /**
     * A primitive, so it is always present, with false for a ride now.
     */
    private boolean isRideLater;

    public void setCarTypeId(String carTypeId) {
        this.carTypeId = carTypeId;
    }

    public void setsLatitude(String sLatitude) {
        this.sLatitude = sLatitude;
    }

    public void setsLongitude(String sLongitude) {
        this.sLongitude = sLongitude;
    }

    public void setdLatitude(String dLatitude) {
        this.dLatitude = dLatitude;
    }

    public void setdLongitude(String dLongitude) {
        this.dLongitude = dLongitude;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setRideLater(boolean rideLater) {
        isRideLater = rideLater;
    }
}
