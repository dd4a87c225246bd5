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

    private String tourId;
    private String userTourId;
    private String status;
    /**
     * Pickup time in milliseconds.
     */
    private long dateTime;
    private String carTypeId;
    private String driverId;
    private String firstName;
    private String lastName;
    private String phoneNo;
    private String photoUrl;
    private String dPhotoUrl;
    private String pFirstName;
    private String pLastName;
    private String pPhotoUrl;
    private double sourceLatitude;
    private double sourceLongitude;
    private String sourceAddress;
    private double destinationLatitude;
    private double destinationLongitude;
    private String destinationAddress;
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
    private long waitingTime;
    private double avgSpeed;
    private double initialFare;
    private double perMinuteFare;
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
    private double airportBookingFare;
    private double vendorMarkupFare;
    private double discount;
    private double promoDiscount;
    private double usedCredits;
    private double subTotal;
    private double total;
    private double totalTaxAmount;
    /**
     * Amount payable; total is the trip fare before credits and promo.
     */
    private double charges;
    private double fine;
    private double driverAmount;
    private float finalAmountCollected;
    private boolean isCard;
    private boolean isPaymentPaid;
    private boolean isCashNotReceived;
    private boolean isSurgePriceApplied;
    private boolean isAirportFixedFareApplied;
    private boolean isRentalBooking;
    private CarWiseRentalFareModel rentalPackageDetails;
    private boolean isFavouriteDriver;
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

    public void setUserTourId(String userTourId) {
        this.userTourId = userTourId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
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

    public void setDriverId(String driverId) {
        this.driverId = driverId;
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

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getdPhotoUrl() {
        return dPhotoUrl;
    }

    public void setdPhotoUrl(String dPhotoUrl) {
        this.dPhotoUrl = dPhotoUrl;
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

    public void setpPhotoUrl(String pPhotoUrl) {
        this.pPhotoUrl = pPhotoUrl;
    }

    public double getSourceLatitude() {
        return sourceLatitude;
    }

    public void setSourceLatitude(double sourceLatitude) {
        this.sourceLatitude = sourceLatitude;
    }

    public double getSourceLongitude() {
        return sourceLongitude;
    }

    public void setSourceLongitude(double sourceLongitude) {
        this.sourceLongitude = sourceLongitude;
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

    public void setDestinationLatitude(double destinationLatitude) {
        this.destinationLatitude = destinationLatitude;
    }

    public double getDestinationLongitude() {
        return destinationLongitude;
    }

    public void setDestinationLongitude(double destinationLongitude) {
        this.destinationLongitude = destinationLongitude;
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

    public void setStaticMapImgUrl(String staticMapImgUrl) {
        this.staticMapImgUrl = staticMapImgUrl;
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

    public void setFreeDistance(double freeDistance) {
        this.freeDistance = freeDistance;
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

    public void setWaitingTime(long waitingTime) {
        this.waitingTime = waitingTime;
    }

    public double getAvgSpeed() {
        return avgSpeed;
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

    public double getPerMinuteFare() {
        return perMinuteFare;
    }

    public void setPerMinuteFare(double perMinuteFare) {
        this.perMinuteFare = perMinuteFare;
    }

    public double getDistanceFare() {
        return distanceFare;
    }

    public void setDistanceFare(double distanceFare) {
        this.distanceFare = distanceFare;
    }

    public double getTimeFare() {
        return timeFare;
    }

    public void setTimeFare(double timeFare) {
        this.timeFare = timeFare;
    }

    public double getSurgeFare() {
        return surgeFare;
    }

    public void setSurgeFare(double surgeFare) {
        this.surgeFare = surgeFare;
    }

    public Double getSurgePrice() {
        return surgePrice;
    }

    public void setSurgePrice(Double surgePrice) {
        this.surgePrice = surgePrice;
    }

    public Double getArrivedWaitingTimeFare() {
        return arrivedWaitingTimeFare;
    }

    public void setArrivedWaitingTimeFare(Double arrivedWaitingTimeFare) {
        this.arrivedWaitingTimeFare = arrivedWaitingTimeFare;
    }

    public double getAirportBookingFare() {
        return airportBookingFare;
    }

    public void setAirportBookingFare(double airportBookingFare) {
        this.airportBookingFare = airportBookingFare;
    }

    public double getVendorMarkupFare() {
        return vendorMarkupFare;
    }

    public void setVendorMarkupFare(double vendorMarkupFare) {
        this.vendorMarkupFare = vendorMarkupFare;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getPromoDiscount() {
        return promoDiscount;
    }

    public void setPromoDiscount(double promoDiscount) {
        this.promoDiscount = promoDiscount;
    }

    public double getUsedCredits() {
        return usedCredits;
    }

    public void setUsedCredits(double usedCredits) {
        this.usedCredits = usedCredits;
    }

    public double getSubTotal() {
        return subTotal;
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

    public void setTotalTaxAmount(double totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public double getCharges() {
        return charges;
    }

    public void setCharges(double charges) {
        this.charges = charges;
    }

    public double getFine() {
        return fine;
    }

    public void setFine(double fine) {
        this.fine = fine;
    }

    public double getDriverAmount() {
        return driverAmount;
    }

    public void setDriverAmount(double driverAmount) {
        this.driverAmount = driverAmount;
    }

    public float getFinalAmountCollected() {
        return finalAmountCollected;
    }

    public void setFinalAmountCollected(float finalAmountCollected) {
        this.finalAmountCollected = finalAmountCollected;
    }

    public boolean isCard() {
        return isCard;
    }

    public void setCard(boolean card) {
        isCard = card;
    }

    public boolean isPaymentPaid() {
        return isPaymentPaid;
    }

    public void setPaymentPaid(boolean paymentPaid) {
        isPaymentPaid = paymentPaid;
    }

    public boolean isCashNotReceived() {
        return isCashNotReceived;
    }

    public void setCashNotReceived(boolean cashNotReceived) {
        isCashNotReceived = cashNotReceived;
    }

    public boolean isSurgePriceApplied() {
        return isSurgePriceApplied;
    }

    public void setSurgePriceApplied(boolean surgePriceApplied) {
        isSurgePriceApplied = surgePriceApplied;
    }

    public boolean isAirportFixedFareApplied() {
        return isAirportFixedFareApplied;
    }

    public void setAirportFixedFareApplied(boolean airportFixedFareApplied) {
        isAirportFixedFareApplied = airportFixedFareApplied;
    }

    public boolean isRentalBooking() {
        return isRentalBooking;
    }

    public void setRentalBooking(boolean rentalBooking) {
        isRentalBooking = rentalBooking;
    }

    public CarWiseRentalFareModel getRentalPackageDetails() {
        return rentalPackageDetails;
    }

    public void setRentalPackageDetails(CarWiseRentalFareModel rentalPackageDetails) {
        this.rentalPackageDetails = rentalPackageDetails;
    }

    public boolean isFavouriteDriver() {
        return isFavouriteDriver;
    }

    public void setFavouriteDriver(boolean favouriteDriver) {
        isFavouriteDriver = favouriteDriver;
    }

    public boolean isDriverRated() {
        return isDriverRated;
    }

    public void setDriverRated(boolean driverRated) {
        isDriverRated = driverRated;
    }

    public float getDriverRatings() {
        return driverRatings;
    }

    public void setDriverRatings(float driverRatings) {
        this.driverRatings = driverRatings;
    }

    public String getDriverComments() {
        return driverComments;
    }

    public void setDriverComments(String driverComments) {
        this.driverComments = driverComments;
    }

    public boolean isPassengerRated() {
        return isPassengerRated;
    }

    public void setPassengerRated(boolean passengerRated) {
        isPassengerRated = passengerRated;
    }

    public float getPassengerRatings() {
        return passengerRatings;
    }

    public void setPassengerRatings(float passengerRatings) {
        this.passengerRatings = passengerRatings;
    }

    public String getPassengerComments() {
        return passengerComments;
    }

    public void setPassengerComments(String passengerComments) {
        this.passengerComments = passengerComments;
    }

    /**
     * Stores the invoice JSON on the history row of this tour. False when the DAO throws.
     */
    public static boolean updateInvoice(String tourId, String invoiceJson) {
        boolean result = false;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            result = norveLiaDAO.updateInvoice(tourId, invoiceJson);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }
}
