/*
 * Carries one favourite location as a mutable bean: an id, a nickname, an address, coordinates and
 * a place id. Each value is written by its own setter, and any value left unset stays null.
 */
package com.norvelia.model;

/**
 * Favourite location posted when a passenger adds or renames one.
 */
public class AddLocationModel {

    private String favouriteLocationsId;
    private String favouriteNickname;
    private String favouriteAddress;
    /**
     * The coordinates are boxed Double rather than double, so an unset coordinate stays null
     * instead of reading as 0.0.
     */
    private Double favouriteLatitude;
    private Double favouriteLongitude;
    private String favouritePlaceId;

    public String getFavouriteLocationsId() {
        return favouriteLocationsId;
    }

    public void setFavouriteLocationsId(String favouriteLocationsId) {
        this.favouriteLocationsId = favouriteLocationsId;
    }

    public String getFavouriteNickname() {
        return favouriteNickname;
    }

    public void setFavouriteNickname(String favouriteNickname) {
        this.favouriteNickname = favouriteNickname;
    }

    public String getFavouriteAddress() {
        return favouriteAddress;
    }

    public void setFavouriteAddress(String favouriteAddress) {
        this.favouriteAddress = favouriteAddress;
    }

    public Double getFavouriteLatitude() {
        return favouriteLatitude;
    }

    public void setFavouriteLatitude(Double favouriteLatitude) {
        this.favouriteLatitude = favouriteLatitude;
    }

    public Double getFavouriteLongitude() {
        return favouriteLongitude;
    }

    public void setFavouriteLongitude(Double favouriteLongitude) {
        this.favouriteLongitude = favouriteLongitude;
    }

    /**
     * The place id has a setter but no getter. Other code can write it, but cannot read it back
     * through this class.
     */
    public void setFavouritePlaceId(String favouritePlaceId) {
        this.favouritePlaceId = favouritePlaceId;
    }
}
