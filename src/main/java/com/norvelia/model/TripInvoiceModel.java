/*
 * Carries the full invoice of one trip as plain fields with accessors, plus one static helper that
 * writes an invoice, given as JSON text, into the local database. Most fields are read-only here.
 * Setters exist for tourId, carTypeId, the names, addresses, photo and phone of the other party,
 * and for a few fare figures: distance, duration, avgSpeed, initialFare, perMinuteFare, discount,
 * subTotal and total. The helper uses the same order as the storage helpers of the other models:
 * open the database, call the DAO, then close in finally.
 */
package com.norvelia.model;

import android.database.sqlite.SQLiteDatabase;

import com.norvelia.dao.DbHelper;
import com.norvelia.dao.NorveLiaDAO;

/**
 * Invoice of one trip: who, where, the fare breakdown, how it was paid and the ratings. The
 * plain names (firstName, photoUrl ...) describe the other party as the server sends them; the
 * d- and p- prefixed ones are the driver's and the passenger's.
 */
public class TripInvoiceModel {

    /**
     * Two separate ids: tourId has a setter, while userTourId can only be read.
     */
    private String tourId;
    private String userTourId;
    /**
     * The status is free text as received; nothing in this class checks its value.
     */
    private String status;
    /**
     * Pickup time in milliseconds.
     */
    private long dateTime;
    /**
     * carTypeId has both a getter and a setter, while driverId below is read-only.
     */
    private String carTypeId;
    private String driverId;
    private String firstName;
    private String lastName;
    /**
     * phoneNo and photoUrl have setters but no getters here, so they can be written through this
     * class but not read through it.
     */
    private String phoneNo;
    private String photoUrl;
    /**
     * Unlike photoUrl, dPhotoUrl has a getter and no setter.
     */
    private String dPhotoUrl;
    private String pFirstName;
    private String pLastName;
    private String pPhotoUrl;
    /**
     * The coordinates have getters only, while the two addresses beside them also have setters.
     */
    private double sourceLatitude;
    private double sourceLongitude;
    private String sourceAddress;
    private double destinationLatitude;
    private double destinationLongitude;
    private String destinationAddress;
    /**
     * The map image URL is read-only here.
     */
    private String staticMapImgUrl;
    /**
     * Metres, as text.
     */
    private String distance;
    /**
     * Metres included in the initial fare.
     */
    private double freeDistance;
    /**
     * Trip and waiting times in milliseconds.
     */
    private double duration;
    /**
     * waitingTime is a long while duration above is a double, though both are milliseconds; adding
     * them widens waitingTime, e.g. 90000 plus 600000.0 gives 690000.0.
     */
    private long waitingTime;
    /**
     * avgSpeed can be set but has no getter here.
     */
    private double avgSpeed;
    /**
     * initialFare and perMinuteFare both have setters, but only initialFare has a getter.
     */
    private double initialFare;
    private double perMinuteFare;
    /**
     * distanceFare, timeFare and surgeFare are read-only amounts. surgeFare is a plain double and
     * reads 0.0 when never assigned, unlike the nullable surgePrice.
     */
    private double distanceFare;
    private double timeFare;
    private double surgeFare;
    /**
     * Null when no surge multiplier was sent.
     */
    private Double surgePrice;
    /**
     * Null when the trip had no waiting charge.
     */
    private Double arrivedWaitingTimeFare;
    /**
     * The airport and vendor markup amounts have getters only.
     */
    private double airportBookingFare;
    private double vendorMarkupFare;
    /**
     * discount can only be set here, while promoDiscount and usedCredits can only be read.
     */
    private double discount;
    private double promoDiscount;
    private double usedCredits;
    /**
     * subTotal is write-only here, total has both accessors, and totalTaxAmount is read-only.
     */
    private double subTotal;
    private double total;
    private double totalTaxAmount;
    /**
     * Amount payable; total is the trip fare before credits and promo.
     */
    private double charges;
    /**
     * fine and driverAmount are read-only amounts.
     */
    private double fine;
    private double driverAmount;
    /**
     * finalAmountCollected is a float while the other amounts are doubles, so it keeps about seven
     * significant digits; 1234567.89 is stored as 1234567.875.
     */
    private float finalAmountCollected;
    /**
     * The payment flags are read-only and false unless assigned.
     */
    private boolean isCard;
    private boolean isPaymentPaid;
    private boolean isCashNotReceived;
    private boolean isSurgePriceApplied;
    private boolean isAirportFixedFareApplied;
    /**
     * Nothing in this class ties rentalPackageDetails to isRentalBooking, so the object can be
     * null even when the flag is true.
     */
    private boolean isRentalBooking;
    private CarWiseRentalFareModel rentalPackageDetails;
    /**
     * isFavouriteDriver is read-only.
     */
    private boolean isFavouriteDriver;
    /**
     * Each side's rating has its own flag, score and comment; a false flag, a 0.0 score and a null
     * comment are the defaults when nothing is assigned.
     */
    private boolean isDriverRated;
    private float driverRatings;
    private String driverComments;
    private boolean isPassengerRated;
    private float passengerRatings;
    private String passengerComments;

    public String getTourId() {
        return tourId;
    }

    public void setTourId(String tourId) {
        this.tourId = tourId;
    }

    public String getUserTourId() {
        return userTourId;
    }

    public String getStatus() {
        return status;
    }

    public long getDateTime() {
        return dateTime;
    }

    public String getCarTypeId() {
        return carTypeId;
    }

    public void setCarTypeId(String carTypeId) {
        this.carTypeId = carTypeId;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getdPhotoUrl() {
        return dPhotoUrl;
    }

    public String getpFirstName() {
        return pFirstName;
    }

    public void setpFirstName(String pFirstName) {
        this.pFirstName = pFirstName;
    }

    public String getpLastName() {
        return pLastName;
    }

    public void setpLastName(String pLastName) {
        this.pLastName = pLastName;
    }

    public String getpPhotoUrl() {
        return pPhotoUrl;
    }

    public double getSourceLatitude() {
        return sourceLatitude;
    }

    public double getSourceLongitude() {
        return sourceLongitude;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public double getDestinationLatitude() {
        return destinationLatitude;
    }

    public double getDestinationLongitude() {
        return destinationLongitude;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public String getStaticMapImgUrl() {
        return staticMapImgUrl;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public double getFreeDistance() {
        return freeDistance;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public long getWaitingTime() {
        return waitingTime;
    }

    public void setAvgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public double getInitialFare() {
        return initialFare;
    }

    public void setInitialFare(double initialFare) {
        this.initialFare = initialFare;
    }

    public void setPerMinuteFare(double perMinuteFare) {
        this.perMinuteFare = perMinuteFare;
    }

    public double getDistanceFare() {
        return distanceFare;
    }

    public double getTimeFare() {
        return timeFare;
    }

    public double getSurgeFare() {
        return surgeFare;
    }

    public Double getSurgePrice() {
        return surgePrice;
    }

    public Double getArrivedWaitingTimeFare() {
        return arrivedWaitingTimeFare;
    }

    public double getAirportBookingFare() {
        return airportBookingFare;
    }

    public double getVendorMarkupFare() {
        return vendorMarkupFare;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getPromoDiscount() {
        return promoDiscount;
    }

    public double getUsedCredits() {
        return usedCredits;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public double getCharges() {
        return charges;
    }

    public double getFine() {
        return fine;
    }

    public double getDriverAmount() {
        return driverAmount;
    }

    public float getFinalAmountCollected() {
        return finalAmountCollected;
    }

    public boolean isCard() {
        return isCard;
    }

    public boolean isPaymentPaid() {
        return isPaymentPaid;
    }

    public boolean isCashNotReceived() {
        return isCashNotReceived;
    }

    public boolean isSurgePriceApplied() {
        return isSurgePriceApplied;
    }

    public boolean isAirportFixedFareApplied() {
        return isAirportFixedFareApplied;
    }

    public boolean isRentalBooking() {
        return isRentalBooking;
    }

    public CarWiseRentalFareModel getRentalPackageDetails() {
        return rentalPackageDetails;
    }

    public boolean isFavouriteDriver() {
        return isFavouriteDriver;
    }

    public boolean isDriverRated() {
        return isDriverRated;
    }

    public float getDriverRatings() {
        return driverRatings;
    }

    public String getDriverComments() {
        return driverComments;
    }

    public boolean isPassengerRated() {
        return isPassengerRated;
    }

    public float getPassengerRatings() {
        return passengerRatings;
    }

    public String getPassengerComments() {
        return passengerComments;
    }

    /**
     * Stores the invoice JSON on the history row of this tour. False when the DAO throws.
     */
    public static boolean updateInvoice(String tourId, String invoiceJson) {
        // Starts false so that a DAO exception, caught below, still returns false.
        boolean result = false;
        // Opened outside the try, so if openDatabase itself throws, the exception leaves the
        // method and closeDatabase is not called.
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            // The DAO's result is returned unchanged.
            result = norveLiaDAO.updateInvoice(tourId, invoiceJson);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after both success and a caught exception, pairing each open that succeeded
            // with one close.
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }
}
