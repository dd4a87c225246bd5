/*
 * Holds the reply to a booking request as a plain mutable bean: a message and a type, a status
 * code, the tour id, and surge-pricing details with the fare estimate before discount. Nothing is
 * computed here, and every getter returns exactly what its setter last stored.
 */
package com.norvelia.model;

public class BookingResponseModel {

    private String messages;
    private String type;
    /**
     * This flag is read through isSurgePriceApplied and written through setSurgePriceApplied, and
     * it is false until a setter stores true.
     */
    private boolean isSurgePriceApplied;
    private String surgePriceId;
    /**
     * The boxed Doubles stay null until set, so callers must check them before unboxing, while
     * statusCode, an int, starts at 0 instead.
     */
    private Double surgePrice;
    private Double estimateFareWithoutDiscount;
    private int statusCode;
    private String tourId;

    public String getTourId() {
        return tourId;
    }

    public void setTourId(String tourId) {
        this.tourId = tourId;
    }

    public String getMessages() {
        return messages;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public Double getEstimateFareWithoutDiscount() {
        return estimateFareWithoutDiscount;
    }

    public void setEstimateFareWithoutDiscount(Double estimateFareWithoutDiscount) {
        this.estimateFareWithoutDiscount = estimateFareWithoutDiscount;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
