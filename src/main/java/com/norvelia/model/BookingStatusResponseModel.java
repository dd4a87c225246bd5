package com.norvelia.model;

/**
 * Passenger's current booking: its id and status, and the driver and car assigned to it.
 */
public class BookingStatusResponseModel {

    private String tourId;
    /**
     * Kept as the text the server sends. All fields here are filled by deserialization, having no
     * setters.
     */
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

    public String getStatus() {
        return status;
    }

    public String getFullName() {
        return fullName;
    }

    public String getdPhotoUrl() {
        return dPhotoUrl;
    }

    public String getRating() {
        return rating;
    }

    public String getCarTypeId() {
        return carTypeId;
    }

    public String getModelName() {
        return modelName;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarPlateNo() {
        return carPlateNo;
    }
}
