package com.norvelia.model;

/**
 * Credit balance and referral details of a user.
 */
public class CreditModel {

    /**
     * Primitive doubles, so a missing value reads as 0, not null.
     */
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

    public String getReferralCode() {
        return referralCode;
    }

    public double getSenderBenefit() {
        return senderBenefit;
    }

    public double getReceiverBenefit() {
        return receiverBenefit;
    }

    public double getTotalBenefit() {
        return totalBenefit;
    }
}
