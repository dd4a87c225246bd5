package com.norvelia.models;

/**
 * Asks the fare estimate of a ride.
 */
public class EstimateFareRequestModel {

    private String carTypeId;
    private String sLatitude;
    private String sLongitude;
    /**
     * Null when no destination is set yet.
     */
    private String dLatitude;
    private String dLongitude;
    private String promoCode;
    private boolean isRideLater;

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

    public String getdLatitude() {
        return dLatitude;
    }

    public void setdLatitude(String dLatitude) {
        this.dLatitude = dLatitude;
    }

    public String getdLongitude() {
        return dLongitude;
    }

    public void setdLongitude(String dLongitude) {
        this.dLongitude = dLongitude;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public boolean isRideLater() {
        return isRideLater;
    }

    public void setRideLater(boolean rideLater) {
        isRideLater = rideLater;
    }
}
