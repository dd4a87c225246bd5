/*
 * Bundles a driver's referral entries with a totalBenefit figure. The total is stored as given and
 * is not computed from the list here, so the caller must keep the two in step.
 */
package com.norvelia.model;

import java.util.ArrayList;

public class DriverReferralListModel {

    private ArrayList<DriverReferralModel> referralList;
    private double totalBenefit;

    public ArrayList<DriverReferralModel> getReferralList() {
        return referralList;
    }

    public void setReferralList(ArrayList<DriverReferralModel> referralList) {
        this.referralList = referralList;
    }

    public double getTotalBenefit() {
        return totalBenefit;
    }

    public void setTotalBenefit(double totalBenefit) {
        this.totalBenefit = totalBenefit;
    }
}
