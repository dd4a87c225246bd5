package com.norvelia.model;

/**
 * A driver's request to be paid out part of the account balance.
 */
public class DriverEncashRequestModel {

    /**
     * Setters only; the values are read when the object is serialized.
     */
    private double requestedAmount;
    private String remark;

    public void setRequestedAmount(double requestedAmount) {
        this.requestedAmount = requestedAmount;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
