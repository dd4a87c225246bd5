/*
 * Carries one rental package fare tied to a car type id: a base fare, extra fares per kilometre
 * and per minute, and the package time and distance. Each value sits behind its own getter and
 * setter pair and is stored and returned unchanged.
 */
package com.norvelia.model;

public class CarWiseRentalFareModel {
    /**
     * Every field is a String, including the fare, time and distance ones, so a caller who does
     * arithmetic must parse the value and handle null, which each field holds until it is set.
     */
    private String rentalPackageFareId;
    private String baseFare;
    private String additionalPerKmFare;
    private String additionalPerMinuteFare;
    private String carTypeId;
    private String packageTime;
    private String packageDistance;

    public String getRentalPackageFareId() {
        return rentalPackageFareId;
    }

    public void setRentalPackageFareId(String rentalPackageFareId) {
        this.rentalPackageFareId = rentalPackageFareId;
    }

    public String getBaseFare() {
        return baseFare;
    }

    public void setBaseFare(String baseFare) {
        this.baseFare = baseFare;
    }

    public String getAdditionalPerKmFare() {
        return additionalPerKmFare;
    }

    public void setAdditionalPerKmFare(String additionalPerKmFare) {
        this.additionalPerKmFare = additionalPerKmFare;
    }

    public String getAdditionalPerMinuteFare() {
        return additionalPerMinuteFare;
    }

    public void setAdditionalPerMinuteFare(String additionalPerMinuteFare) {
        this.additionalPerMinuteFare = additionalPerMinuteFare;
    }

    public String getCarTypeId() {
        return carTypeId;
    }

    public void setCarTypeId(String carTypeId) {
        this.carTypeId = carTypeId;
    }

    public String getPackageTime() {
        return packageTime;
    }

    public void setPackageTime(String packageTime) {
        this.packageTime = packageTime;
    }

    public String getPackageDistance() {
        return packageDistance;
    }

    public void setPackageDistance(String packageDistance) {
        this.packageDistance = packageDistance;
    }
}
