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
    private double creditedAmount;
    private double debitedAmount;
    private String remark;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public double getCreditedAmount() {
        return creditedAmount;
    }

    public void setCreditedAmount(double creditedAmount) {
        this.creditedAmount = creditedAmount;
    }

    public double getDebitedAmount() {
        return debitedAmount;
    }

    public void setDebitedAmount(double debitedAmount) {
        this.debitedAmount = debitedAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
