package com.norvelia.model;

/**
 * Car of a driver; the car type picks the map marker.
 */
public class DriverCarModel {

    /**
     * Kept as text, like the carTypeId fields of the booking models.
     */
    private String carTypeId;

    public String getCarTypeId() {
        return carTypeId;
    }

    public void setCarTypeId(String carTypeId) {
        this.carTypeId = carTypeId;
    }
}
