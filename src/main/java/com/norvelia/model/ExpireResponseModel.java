package com.norvelia.model;

/**
 * Answer to expiring a passenger's booking that no driver took.
 */
public class ExpireResponseModel {

    private String tourId;
    /**
     * Status of the booking after the expire call, kept as the text the server sends.
     */
    private String status;

    public String getStatus() {
        return status;
    }
}
