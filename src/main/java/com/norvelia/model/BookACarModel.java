package com.norvelia.model;

/**
 * Booking request of a passenger, for now, for later or as a rental; posted as JSON.
 */
public class BookACarModel {

    private String carTypeId;
    private String transmissionTypeId;
    private String sourceAddress;
    private String sLatitude;
    private String sLongitude;
    private String destinationAddress;
    private String dLatitude;
    private String dLongitude;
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
    private boolean isPromoCodeApplied;
    private String promoCodeId;
    private double promoDiscount;
    private boolean isSurgePriceApplied;
    private String surgePriceId;
    private Double surgePrice;
    private String multicityCityRegionId;
    private String multicityCountryId;
    private boolean isRentalBooking;
    private String rentalPackageId;
    private boolean isAirportFixedFareApplied;
    private String airportBookingType;

    public String getCarTypeId() {
        return carTypeId;
    }

    public void setCarTypeId(String carTypeId) {
        this.carTypeId = carTypeId;
    }

    public String getTransmissionTypeId() {
        return transmissionTypeId;
    }

    public void setTransmissionTypeId(String transmissionTypeId) {
        this.transmissionTypeId = transmissionTypeId;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public String getsLatitude() {
        return sLatitude;
    }

    public void setsLatitude(String sLatitude) {
        this.sLatitude = sLatitude;
    }

    public String getsLongitude() {
        return sLongitude;
    }

    public void setsLongitude(String sLongitude) {
        this.sLongitude = sLongitude;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public String getdLatitude() {
        return dLatitude;
    }

    public void setdLatitude(String dLatitude) {
        this.dLatitude = dLatitude;
    }

    public String getdLongitude() {
        return dLongitude;
    }

    public void setdLongitude(String dLongitude) {
        this.dLongitude = dLongitude;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public String getRideLaterPickupTimeLogs() {
        return rideLaterPickupTimeLogs;
    }

    public void setRideLaterPickupTimeLogs(String rideLaterPickupTimeLogs) {
        this.rideLaterPickupTimeLogs = rideLaterPickupTimeLogs;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getCharges() {
        return charges;
    }

    public void setCharges(String charges) {
        this.charges = charges;
    }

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

    public double getPromoDiscount() {
        return promoDiscount;
    }

    public void setPromoDiscount(double promoDiscount) {
        this.promoDiscount = promoDiscount;
    }

    public boolean isSurgePriceApplied() {
        return isSurgePriceApplied;
    }

    public void setSurgePriceApplied(boolean surgePriceApplied) {
        isSurgePriceApplied = surgePriceApplied;
    }

    public String getSurgePriceId() {
        return surgePriceId;
    }

    public void setSurgePriceId(String surgePriceId) {
        this.surgePriceId = surgePriceId;
    }

    public Double getSurgePrice() {
        return surgePrice;
    }

    public void setSurgePrice(Double surgePrice) {
        this.surgePrice = surgePrice;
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

    public boolean isRentalBooking() {
        return isRentalBooking;
    }

    public void setRentalBooking(boolean rentalBooking) {
        isRentalBooking = rentalBooking;
    }

    public String getRentalPackageId() {
        return rentalPackageId;
    }

    public void setRentalPackageId(String rentalPackageId) {
        this.rentalPackageId = rentalPackageId;
    }

    public boolean isAirportFixedFareApplied() {
        return isAirportFixedFareApplied;
    }

    public void setAirportFixedFareApplied(boolean airportFixedFareApplied) {
        isAirportFixedFareApplied = airportFixedFareApplied;
    }

    public String getAirportBookingType() {
        return airportBookingType;
    }

    public void setAirportBookingType(String airportBookingType) {
        this.airportBookingType = airportBookingType;
    }
}
