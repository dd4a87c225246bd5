package com.norvelia.model;

import java.util.ArrayList;

/**
 * Rental packages offered at a pickup point, with the region they belong to.
 */
public class RentalPackageListResponseModel {

    /**
     * Null when the answer carries no list. The getter returns this list itself, so changes made
     * through it show here.
     */
    private ArrayList<RentalPackageDetailsModel> rentalPackageList;
    private String multicityCityRegionId;
    private String multicityCountryId;

    public ArrayList<RentalPackageDetailsModel> getRentalPackageList() {
        return rentalPackageList;
    }

    public String getMulticityCityRegionId() {
        return multicityCityRegionId;
    }

    public String getMulticityCountryId() {
        return multicityCountryId;
    }
}
