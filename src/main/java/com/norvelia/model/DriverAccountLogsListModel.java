package com.norvelia.model;

/**
 * One entry of a driver's account history.
 */
public class DriverAccountLogsListModel {

    /**
     * Milliseconds, as text.
     */
    private String date;
    /**
     * "CREDIT" or "DEBIT".
     */
    private String transactionType;
    /**
     * State of a debit (an encash request), as the server names it.
     */
    private String transactionStatus;
    /**
     * Primitives, so an omitted amount reads as 0. transactionType tells which of the two applies.
     */
    private double creditedAmount;
    private double debitedAmount;
    private String remark;

    public String getDate() {
        return date;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public double getCreditedAmount() {
        return creditedAmount;
    }

    public double getDebitedAmount() {
        return debitedAmount;
    }

    public String getRemark() {
        return remark;
    }
}
