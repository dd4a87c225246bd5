package com.norvelia.model;

/**
 * Answer to expiring a passenger's booking that no driver took.
 */
public class ExpireResponseModel {

    private String tourId;
    private String status;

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
}
