package com.norvelia.model;

/**
 * Credit balance and referral details of a user.
 */
public class CreditModel {

    private double credit;
    private String referralCode;
    /**
     * Credit the referring user gets, and the one the new user gets.
     */
    private double senderBenefit;
    private double receiverBenefit;
    /**
     * Credit earned by all referrals so far.
     */
    private double totalBenefit;

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public double getSenderBenefit() {
        return senderBenefit;
    }

    public void setSenderBenefit(double senderBenefit) {
        this.senderBenefit = senderBenefit;
    }

    public double getReceiverBenefit() {
        return receiverBenefit;
    }

    public void setReceiverBenefit(double receiverBenefit) {
        this.receiverBenefit = receiverBenefit;
    }

    public double getTotalBenefit() {
        return totalBenefit;
    }

    public void setTotalBenefit(double totalBenefit) {
        this.totalBenefit = totalBenefit;
    }
}
