package com.norvelia.model;

/**
 * Answer to adding a favourite location: the text to show and the id the server gave it.
 */
public class AddLocationResponseModel {

    private String message;
    /**
     * Both fields have no setters and are filled by deserialization.
     */
    private String favouriteLocationsId;

    public String getMessage() {
        return message;
    }

    public String getFavouriteLocationsId() {
        return favouriteLocationsId;
    }
}
