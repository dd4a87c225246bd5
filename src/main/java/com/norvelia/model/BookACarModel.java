/*
 * Collects every field of one booking through setters only. With no getters, the values can be
 * read back only by reflection. Each part of the booking is written by its own setters: the route,
 * car, payment, promo, surge, city, rental and airport parts. Any value left unset keeps its
 * default: null for text and boxed numbers, 0 or false for primitives. Under a serializer that
 * uses field names as keys, renaming a field changes its key.
 */
package com.norvelia.model;

/**
 * Booking request of a passenger, for now, for later or as a rental; posted as JSON.
 */
public class BookACarModel {

    private String carTypeId;
    private String transmissionTypeId;
    private String sourceAddress;
    /**
     * Pickup and destination coordinates are held as text, so callers must convert numbers before
     * setting them. Their setter names keep the lower-case prefix, as in setsLatitude and
     * setdLongitude.
     */
    private String sLatitude;
    private String sLongitude;
    private String destinationAddress;
    private String dLatitude;
    private String dLongitude;
    /**
     * This field is primitive, so an unset payment type is sent as 0 rather than left out.
     */
    private int paymentType;
    /**
     * Pickup time of a later booking; null for a booking now.
     */
    private String rideLaterPickupTimeLogs;
    /**
     * Metres, as text.
     */
    private String distance;
    private String charges;
    /**
     * The boolean flags keep the "is" prefix in their field names, but their setters drop it. For
     * example, setPromoCodeApplied writes isPromoCodeApplied, so a name-based serializer emits the
     * "is" form.
     */
    private boolean isPromoCodeApplied;
    private String promoCodeId;
    private double promoDiscount;
    private boolean isSurgePriceApplied;
    private String surgePriceId;
    /**
     * This field is boxed, so it stays null when no surge is set. By contrast, the primitive
     * promoDiscount defaults to 0.0.
     */
    private Double surgePrice;
    private String multicityCityRegionId;
    private String multicityCountryId;
    /**
     * This flag is set independently of rentalPackageId, and nothing in this class keeps the two
     * consistent.
     */
    private boolean isRentalBooking;
    private String rentalPackageId;
    private boolean isAirportFixedFareApplied;
    private String airportBookingType;

    public void setCarTypeId(String carTypeId) {
        this.carTypeId = carTypeId;
    }

    public void setTransmissionTypeId(String transmissionTypeId) {
        this.transmissionTypeId = transmissionTypeId;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public void setsLatitude(String sLatitude) {
        this.sLatitude = sLatitude;
    }

    public void setsLongitude(String sLongitude) {
        this.sLongitude = sLongitude;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public void setdLatitude(String dLatitude) {
        this.dLatitude = dLatitude;
    }

    public void setdLongitude(String dLongitude) {
        this.dLongitude = dLongitude;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public void setRideLaterPickupTimeLogs(String rideLaterPickupTimeLogs) {
        this.rideLaterPickupTimeLogs = rideLaterPickupTimeLogs;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setCharges(String charges) {
        this.charges = charges;
    }

    public void setPromoCodeApplied(boolean promoCodeApplied) {
        isPromoCodeApplied = promoCodeApplied;
    }

    public void setPromoCodeId(String promoCodeId) {
        this.promoCodeId = promoCodeId;
    }

    public void setPromoDiscount(double promoDiscount) {
        this.promoDiscount = promoDiscount;
    }

    public void setSurgePriceApplied(boolean surgePriceApplied) {
        isSurgePriceApplied = surgePriceApplied;
    }

    public void setSurgePriceId(String surgePriceId) {
        this.surgePriceId = surgePriceId;
    }

    public void setSurgePrice(Double surgePrice) {
        this.surgePrice = surgePrice;
    }

    public void setMulticityCityRegionId(String multicityCityRegionId) {
        this.multicityCityRegionId = multicityCityRegionId;
    }

    public void setMulticityCountryId(String multicityCountryId) {
        this.multicityCountryId = multicityCountryId;
    }

    public void setRentalBooking(boolean rentalBooking) {
        isRentalBooking = rentalBooking;
    }

    public void setRentalPackageId(String rentalPackageId) {
        this.rentalPackageId = rentalPackageId;
    }

    public void setAirportFixedFareApplied(boolean airportFixedFareApplied) {
        isAirportFixedFareApplied = airportFixedFareApplied;
    }

    public void setAirportBookingType(String airportBookingType) {
        this.airportBookingType = airportBookingType;
    }
}
