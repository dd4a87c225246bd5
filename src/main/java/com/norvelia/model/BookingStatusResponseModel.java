package com.norvelia.model;

/**
 * Passenger's current booking: its id and status, and the driver and car assigned to it.
 */
public class BookingStatusResponseModel {

    private String tourId;
    private String status;
    private String fullName;
    private String dPhotoUrl;
    /**
     * The driver's average rating as text, e.g. "4.5".
     */
    private String rating;
    private String carTypeId;
    private String modelName;
    private String carColor;
    private String carPlateNo;

    public String getTourId() {
        return tourId;
    }

    public void setTourId(String tourId) {
        this.tourId = tourId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getdPhotoUrl() {
        return dPhotoUrl;
    }

    public void setdPhotoUrl(String dPhotoUrl) {
        this.dPhotoUrl = dPhotoUrl;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getCarTypeId() {
        return carTypeId;
    }

    public void setCarTypeId(String carTypeId) {
        this.carTypeId = carTypeId;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getCarColor() {
        return carColor;
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    public String getCarPlateNo() {
        return carPlateNo;
    }

    public void setCarPlateNo(String carPlateNo) {
        this.carPlateNo = carPlateNo;
    }
}
