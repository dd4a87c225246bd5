/*
 * Holds a live trip's current fare as a boxed Double, which is null until set, together with a
 * currency symbol string.
 */
package com.norvelia.model;

public class LiveTripFareResponseModel {

    private Double currentFare;
    private String currencySymbol;

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public Double getCurrentFare() {
        return currentFare;
    }

    public void setCurrentFare(Double currentFare) {
        this.currentFare = currentFare;
    }
}
