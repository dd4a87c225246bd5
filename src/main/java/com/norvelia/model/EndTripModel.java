/*
 * Carries the result of ending a trip: a message and payment status, amounts to collect and
 * collected, fare parts, trip measures such as waiting time, duration, average speed and distance,
 * a destination address, and wallet, promo, credit, invoice and tax figures. Nothing is derived,
 * and each accessor reads or writes one field. The fields mix boxed Doubles, which stay null until
 * set, with primitives, which start at zero or false, so null checks apply only to the boxed ones.
 */
package com.norvelia.model;

public class EndTripModel {

    private String message;
    private Integer paymentStatusCode;
    /**
     * This is boxed like the later invoice fields, so it can be null until it is set.
     */
    private Double amountToCollect;
    private double cashCollected;
    private boolean cashReceived;
    private long waitingTime;
    private double distanceFare;
    private double minimumFare;
    private double perKmFare;
    private double discount;
    private String tourId;
    private double total;
    private double duration;
    private double avgSpeed;
    /**
     * Starts as a fixed non-empty string, so getDestiAddess returns that string rather than null
     * until setDestiAddess overwrites it.
     */
    private String destiAddess = "abc";
    /**
     * Distance and charges are kept as Strings, unlike the numeric fare fields around them.
     */
    private String distance;
    private String charges;
    private Double usedCredits;
    private Double promoCodeDiscount;
    private Double invoiceTotal;
    private Double cashToBeCollected;
    private Double walletNegative;
    private Double remainingPromoDiscount;
    private Double totalTaxAmount;

    public Double getWalletNegative() {
        return walletNegative;
    }

    public void setWalletNegative(Double walletNegative) {
        this.walletNegative = walletNegative;
    }

    public Double getRemainingPromoDiscount() {
        return remainingPromoDiscount;
    }

    public void setRemainingPromoDiscount(Double remainingPromoDiscount) {
        this.remainingPromoDiscount = remainingPromoDiscount;
    }

    public Double getUsedCredits() {
        return usedCredits;
    }

    public void setUsedCredits(Double usedCredits) {
        this.usedCredits = usedCredits;
    }

    public Double getPromoCodeDiscount() {
        return promoCodeDiscount;
    }

    public void setPromoCodeDiscount(Double promoCodeDiscount) {
        this.promoCodeDiscount = promoCodeDiscount;
    }

    public Double getInvoiceTotal() {
        return invoiceTotal;
    }

    public void setInvoiceTotal(Double invoiceTotal) {
        this.invoiceTotal = invoiceTotal;
    }

    public Double getCashToBeCollected() {
        return cashToBeCollected;
    }

    public void setCashToBeCollected(Double cashToBeCollected) {
        this.cashToBeCollected = cashToBeCollected;
    }

    public Integer getPaymentStatusCode() {
        return paymentStatusCode;
    }

    public void setPaymentStatusCode(Integer paymentStatusCode) {
        this.paymentStatusCode = paymentStatusCode;
    }

    /**
     * Unboxes the Double field into a double, so calling this before amountToCollect is set throws
     * NullPointerException. The setter boxes its primitive argument, so after any setter call the
     * field is non-null.
     */
    public double getAmountToCollect() {
        return amountToCollect;
    }

    public void setAmountToCollect(double amountToCollect) {
        this.amountToCollect = amountToCollect;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public double getCashCollected() {
        return cashCollected;
    }

    public void setCashCollected(double cashCollected) {
        this.cashCollected = cashCollected;
    }

    /**
     * cashReceived starts false and is kept apart from the cashCollected amount; nothing here
     * links the two.
     */
    public boolean isCashReceived() {
        return cashReceived;
    }

    public void setCashReceived(boolean cashReceived) {
        this.cashReceived = cashReceived;
    }

    public long getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(long waitingTime) {
        this.waitingTime = waitingTime;
    }

    public double getDistanceFare() {
        return distanceFare;
    }

    public void setDistanceFare(double distanceFare) {
        this.distanceFare = distanceFare;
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

    /**
     * The value is stored in charges even though the parameter is named surchargeTag.
     */
    public void setCharges(String surchargeTag) {
        this.charges = surchargeTag;
    }

    public double getMinimumFare() {
        return minimumFare;
    }

    /**
     * Takes a boxed Double but stores it into a primitive field, so a null argument throws
     * NullPointerException on unboxing, and the getter returns a plain double.
     */
    public void setMinimumFare(Double minimumFare) {
        this.minimumFare = minimumFare;
    }

    public double getPerKmFare() {
        return perKmFare;
    }

    public void setPerKmFare(double perKmFare) {
        this.perKmFare = perKmFare;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getTourId() {
        return tourId;
    }

    public void setTourId(String tourId) {
        this.tourId = tourId;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public String getDestiAddess() {
        return destiAddess;
    }

    public void setDestiAddess(String destiAddess) {
        this.destiAddess = destiAddess;
    }

    public Double getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(Double totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }
}
