/*
 * Holds one fare estimate as a plain data holder: fares with and without discount, car type,
 * promo, surge, airport and multicity identifiers, booking-time bounds and a nested
 * FareDetailModel. It does no calculation or validation. Every getter returns its field unchanged
 * and every setter overwrites it, so how the two fares relate to discount depends entirely on the
 * values the producer stored.
 */
package com.norvelia.models;

import com.norvelia.model.FareDetailModel;

public class EstimateFareResponseModel {
    /**
     * Independent of estimateFareWithDiscount and discount, since nothing here derives one from
     * the others; for example, setting discount to 5 leaves both fares unchanged.
     */
    private double estimateFareWithoutDiscount;
    private double estimateFareWithDiscount;
    private String carTypeId;
    private String mode;
    private String promoCodeId;
    private String promoCode;
    private String surgePriceId;
    private String multicityCityRegionId;
    private String multicityCountryId;
    private String currencySymbol;
    /**
     * Stored by reference, so later changes to the passed FareDetailModel show through
     * getCarFareDetails.
     */
    private FareDetailModel carFareDetails;
    /**
     * Both bounds default to 0 until set, and no check keeps minBookingTime at or below
     * maxBookingTime.
     */
    private int minBookingTime;
    private int maxBookingTime;


    private double distanceInMeters;
    private double discount;
    /**
     * Boxed, unlike the other numbers, so it is null until set. Unboxing it into a double while it
     * is null throws NullPointerException.
     */
    private Double surgePrice;
    /**
     * These boolean flags default to false. Their setters drop the "is" prefix
     * (setSurgePriceApplied) while the getters keep it (isSurgePriceApplied).
     */
    private boolean isSurgePriceApplied;
    private boolean isPromoCodeApplied;
    private boolean isPaymentPaid;
    private String airportBookingType;
    private boolean isAirportFixedFareApplied;
    private String surgeMessage;


    public int getMaxBookingTime() {
        return maxBookingTime;
    }

    /**
     * Accepts any int, including negative values or values below minBookingTime.
     */
    public void setMaxBookingTime(int maxBookingTime) {
        this.maxBookingTime = maxBookingTime;
    }

    public int getMinBookingTime() {
        return minBookingTime;
    }

    public void setMinBookingTime(int minBookingTime) {
        this.minBookingTime = minBookingTime;
    }

    public double getEstimateFareWithoutDiscount() {
        return estimateFareWithoutDiscount;
    }

    public void setEstimateFareWithoutDiscount(double estimateFareWithoutDiscount) {
        this.estimateFareWithoutDiscount = estimateFareWithoutDiscount;
    }

    public double getEstimateFareWithDiscount() {
        return estimateFareWithDiscount;
    }

    public void setEstimateFareWithDiscount(double estimateFareWithDiscount) {
        this.estimateFareWithDiscount = estimateFareWithDiscount;
    }

    /**
     * A free-form string; this class enforces no set of allowed modes.
     */
    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Returns only the stored flag; it is not derived from whether promoCodeId or promoCode is
     * set.
     */
    public boolean isPromoCodeApplied() {
        return isPromoCodeApplied;
    }

    public void setPromoCodeApplied(boolean promoCodeApplied) {
        isPromoCodeApplied = promoCodeApplied;
    }

    public String getPromoCodeId() {
        return promoCodeId;
    }

    public void setPromoCodeId(String promoCodeId) {
        this.promoCodeId = promoCodeId;
    }


    public double getDistanceInMeters() {
        return distanceInMeters;
    }

    public void setDistanceInMeters(double distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getCarTypeId() {
        return carTypeId;
    }

    public void setCarTypeId(String carTypeId) {
        this.carTypeId = carTypeId;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getMulticityCityRegionId() {
        return multicityCityRegionId;
    }

    public void setMulticityCityRegionId(String multicityCityRegionId) {
        this.multicityCityRegionId = multicityCityRegionId;
    }

    public String getMulticityCountryId() {
        return multicityCountryId;
    }

    public void setMulticityCountryId(String multicityCountryId) {
        this.multicityCountryId = multicityCountryId;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public String getSurgePriceId() {
        return surgePriceId;
    }

    public void setSurgePriceId(String surgePriceId) {
        this.surgePriceId = surgePriceId;
    }

    public FareDetailModel getCarFareDetails() {
        return carFareDetails;
    }

    public void setCarFareDetails(FareDetailModel carFareDetails) {
        this.carFareDetails = carFareDetails;
    }

    public Double getSurgePrice() {
        return surgePrice;
    }

    public void setSurgePrice(Double surgePrice) {
        this.surgePrice = surgePrice;
    }

    /**
     * Independent of surgePrice: the flag can be true while surgePrice is null or 0.
     */
    public boolean isSurgePriceApplied() {
        return isSurgePriceApplied;
    }

    public void setSurgePriceApplied(boolean surgePriceApplied) {
        isSurgePriceApplied = surgePriceApplied;
    }

    public boolean isPaymentPaid() {
        return isPaymentPaid;
    }

    public void setPaymentPaid(boolean paymentPaid) {
        isPaymentPaid = paymentPaid;
    }

    public String getAirportBookingType() {
        return airportBookingType;
    }

    public void setAirportBookingType(String airportBookingType) {
        this.airportBookingType = airportBookingType;
    }

    /**
     * Returns only the stored flag; nothing here ties it to airportBookingType.
     */
    public boolean isAirportFixedFareApplied() {
        return isAirportFixedFareApplied;
    }

    public void setAirportFixedFareApplied(boolean airportFixedFareApplied) {
        isAirportFixedFareApplied = airportFixedFareApplied;
    }
    /**
     * Has no link to surgePrice or the surge flag, and stays null when no message was set.
     */
    public String getSurgeMessage() {
        return surgeMessage;
    }

    public void setSurgeMessage(String surgeMessage) {
        this.surgeMessage = surgeMessage;
    }
}
