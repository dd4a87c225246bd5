/*
 * Describes one referral entry: the passenger's name and photo URL, a user tour id, a date held as
 * a long, and the benefit credited to the referring driver.
 */
package com.norvelia.model;

public class DriverReferralModel {

    private String passengerName;
    /**
     * The primitive long and double fields start at 0 when never set, while the String fields
     * start as null.
     */
    private long date;
    private String userTourId;
    private String passengerPhotoUrl;
    private double referrerDriverBenefit;

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getUserTourId() {
        return userTourId;
    }

    public void setUserTourId(String userTourId) {
        this.userTourId = userTourId;
    }

    public String getPassengerPhotoUrl() {
        return passengerPhotoUrl;
    }

    public void setPassengerPhotoUrl(String passengerPhotoUrl) {
        this.passengerPhotoUrl = passengerPhotoUrl;
    }

    public double getReferrerDriverBenefit() {
        return referrerDriverBenefit;
    }

    public void setReferrerDriverBenefit(double referrerDriverBenefit) {
        this.referrerDriverBenefit = referrerDriverBenefit;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
