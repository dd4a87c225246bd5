package com.norvelia.model;

import android.database.sqlite.SQLiteDatabase;

import com.norvelia.dao.DbHelper;
import com.norvelia.dao.NorveLiaDAO;

import java.util.ArrayList;

/**
 * One tour (trip) as the server sends it for the current job, the job and booking history and
 * the advance bookings; the static helpers keep the running tour and the history in the local
 * database, each pairing its open with a close in finally.
 */
public class TourDetailModel {

    /**
     * The key every static helper below works by; userTourId is kept apart from it.
     */
    private String tourId;
    private String userTourId;
    /**
     * isValidDriverTrip compares this text ignoring case; getCurrentTourId looks for "started".
     */
    private String status;
    /**
     * Pickup time in milliseconds, kept as the text the server sends.
     */
    private String dateTime;
    /**
     * updateStartTime changes only the stored row, not this field.
     */
    private long startTime;
    private long updatedAt;
    private long rideLaterPickupTime;
    /**
     * Seconds the driver has to answer a new job; null when the server sends none.
     */
    private Integer jobExpireTime;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Phone of the other party (for the driver, the passenger) and its country code.
     */
    private String phone;
    private String phoneCode;
    /**
     * Passenger's phone and its country code.
     */
    private String pPhone;
    private String pPhoneCode;
    private String photoUrl;
    private String driverId;
    private String passengerId;
    /**
     * Primitive, so an unsent position reads 0.0 and cannot be told from a real zero.
     */
    private double sourceLatitude;
    private double sourceLongitude;
    private String sourceAddress;
    private double destinationLatitude;
    private double destinationLongitude;
    private String destinationAddress;
    /**
     * Amount as text, e.g. "123.5".
     */
    private String charges;
    /**
     * Text like charges, so parse it before any arithmetic, e.g. Double.parseDouble("123.5") gives
     * 123.5.
     */
    private String total;
    /**
     * 0 when unrated or not sent.
     */
    private float rating;
    private String carType;
    private String carTypeId;
    private String paymentType;
    /**
     * updateTourAcknowledgeStatus changes only the stored row, not this field.
     */
    private boolean isAcknowledged;
    private boolean isInvoice;
    /**
     * Sent apart from surgePrice. A true flag does not make surgePrice non-null, since the Double
     * can still be null.
     */
    private boolean isSurgePriceApplied;
    /**
     * Null when no surge multiplier was sent.
     */
    private Double surgePrice;
    private boolean isAirportFixedFareApplied;
    private boolean isRentalBooking;
    /**
     * The package and car fare of a rental booking, else null.
     */
    private CarWiseRentalFareModel rentalPackageDetails;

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

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public long getRideLaterPickupTime() {
        return rideLaterPickupTime;
    }

    public Integer getJobExpireTime() {
        return jobExpireTime;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getpPhone() {
        return pPhone;
    }

    public void setpPhone(String pPhone) {
        this.pPhone = pPhone;
    }

    public String getpPhoneCode() {
        return pPhoneCode;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getPassengerId() {
        return passengerId;
    }

    public void setPassengerId(String passengerId) {
        this.passengerId = passengerId;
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

    public String getCharges() {
        return charges;
    }

    public void setCharges(String charges) {
        this.charges = charges;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public String getCarTypeId() {
        return carTypeId;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public boolean isAcknowledged() {
        return isAcknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        isAcknowledged = acknowledged;
    }

    public boolean isInvoice() {
        return isInvoice;
    }

    public void setInvoice(boolean invoice) {
        isInvoice = invoice;
    }

    public boolean isSurgePriceApplied() {
        return isSurgePriceApplied;
    }

    public void setSurgePriceApplied(boolean surgePriceApplied) {
        isSurgePriceApplied = surgePriceApplied;
    }

    public Double getSurgePrice() {
        return surgePrice;
    }

    public void setSurgePrice(Double surgePrice) {
        this.surgePrice = surgePrice;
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

    /**
     * A driver's current job is one the driver still has to run: assigned, accepted, arrived &
     * waiting or started. Other statuses (new, ended, cancelled, expired ...) are not.
     */
    public boolean isValidDriverTrip(String status) {
        // A null status is no current job. Returning here also keeps equalsIgnoreCase off a null
        // receiver.
        if (status == null) {
            return false;
        }
        // Checks the argument, not this object's status. Case is ignored, so "STARTED" counts, but
        // "arrived&waiting" without the spaces does not.
        return status.equalsIgnoreCase("assigned")
                || status.equalsIgnoreCase("accepted")
                || status.equalsIgnoreCase("arrived & waiting")
                || status.equalsIgnoreCase("started");
    }

    /**
     * Keeps this tour as the one running tour; the DAO drops every other row. False when the DAO
     * throws.
     */
    public static boolean insertTourData(TourDetailModel tourDetailModel) {
        // Starts false, so an exception in the DAO reports failure.
        boolean result = false;
        // Open and close are paired through finally, as in every helper here, so the shared helper
        // is released even when the DAO throws.
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            // This stores only the running tour; the history row is written separately through
            // insertTourHistoryData.
            result = norveLiaDAO.insertTourData(tourDetailModel);
        } catch (Exception e) {
            // Only printed; the caller sees false.
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }

    /**
     * The stored running tour with this id, or null when there is none or the DAO throws.
     */
    public static TourDetailModel getTourDetailModel(String tourId) {
        // Null also when the DAO throws, so a failure looks the same as no stored tour.
        TourDetailModel result = null;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            result = norveLiaDAO.getTourDetailModel(tourId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }

    /**
     * Id of the latest stored tour whose status is "started", or null when there is none.
     */
    public static String getCurrentTourId() {
        // Null when no stored tour is started or the DAO throws. A tour only assigned or accepted
        // is not returned.
        String result = null;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            result = norveLiaDAO.getCurrentTourId();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }

    /**
     * False when the DAO throws.
     */
    public static boolean updateTourStatus(String tourId, String status) {
        boolean result = false;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            // Only the stored row changes; a TourDetailModel already in memory keeps its old
            // status.
            result = norveLiaDAO.updateTourStatus(tourId, status);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }

    /**
     * False when the DAO throws.
     */
    public static boolean updateStartTime(String tourId, long startTime) {
        boolean result = false;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            // Only the stored row changes; startTime on objects in memory stays as it was.
            result = norveLiaDAO.updateStartTime(tourId, startTime);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }

    /**
     * False when the DAO throws.
     */
    public static boolean updateTourAcknowledgeStatus(String tourId, boolean isAcknowledged) {
        boolean result = false;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            // Only the stored row changes; isAcknowledged on objects in memory stays as it was.
            result = norveLiaDAO.updateTourAcknowledgeStatus(tourId, isAcknowledged);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }

    /**
     * Removes the stored running tour with this id. False when the DAO throws.
     */
    public static boolean deleteTourData(String tourId) {
        boolean result = false;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            // Touches only the running-tour row. The history row of the same tour stays until
            // deleteJobDetail.
            result = norveLiaDAO.deleteTourData(tourId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }

    /**
     * Removes every stored running tour except this one. False when the DAO throws.
     */
    public static boolean deleteOtherTourData(String tourId) {
        boolean result = false;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            // Same clean-up of other rows as insertTourData performs, but without writing this
            // tour.
            result = norveLiaDAO.deleteOtherTourData(tourId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }

    /**
     * Inserts the tour into the booking/job history, or updates the row of the same tour id.
     * False when the DAO throws.
     */
    public static boolean insertTourHistoryData(TourDetailModel tourDetailModel) {
        boolean result = false;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            // Keyed by tourId, so storing the same tour twice updates its row instead of adding a
            // second one.
            result = norveLiaDAO.insertHistoryData(tourDetailModel);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }

    /**
     * Stored history, newest first; null (not an empty list) when it is empty or the DAO throws.
     */
    public static ArrayList<TourDetailModel> getTourDetailList() {
        // Stays null when the history is empty; check for null before iterating.
        ArrayList<TourDetailModel> result = null;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            result = norveLiaDAO.getTourDetailList();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }

    /**
     * Removes one tour from the stored history. False when the DAO throws.
     */
    public static boolean deleteJobDetail(String tourId) {
        boolean result = false;
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            // Only the history row; the running tour with this id is removed through
            // deleteTourData.
            result = norveLiaDAO.deleteJobDetails(tourId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
        return result;
    }

    /**
     * Empties the stored history; an exception is only printed.
     */
    public static void clearHistoryTable() {
        // Returns nothing, so the caller cannot learn that a clear failed.
        SQLiteDatabase database = DbHelper.sharedDbHelper().openDatabase();
        try {
            NorveLiaDAO norveLiaDAO = new NorveLiaDAO(database);
            norveLiaDAO.clearHistoryTable();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbHelper.sharedDbHelper().closeDatabase();
        }
    }
}
