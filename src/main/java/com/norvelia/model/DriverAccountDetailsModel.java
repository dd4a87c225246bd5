package com.norvelia.model;

/**
 * Balance of a driver's account.
 */
public class DriverAccountDetailsModel {

    /**
     * Reads as 0 when the answer omits it, the same as a zero balance.
     */
    private double currentBalance;

    public double getCurrentBalance() {
        return currentBalance;
    }
}
