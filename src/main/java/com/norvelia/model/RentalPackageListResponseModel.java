package com.norvelia.model;

import java.util.ArrayList;

/**
 * Rental packages offered at a pickup point, with the region they belong to.
 */
public class RentalPackageListResponseModel {

    private ArrayList<RentalPackageDetailsModel> rentalPackageList;
    private String multicityCityRegionId;
    private String multicityCountryId;

    public ArrayList<RentalPackageDetailsModel> getRentalPackageList() {
        return rentalPackageList;
    }

    public void setRentalPackageList(ArrayList<RentalPackageDetailsModel> rentalPackageList) {
        this.rentalPackageList = rentalPackageList;
    }

    public String getMulticityCityRegionId() {
        return multicityCityRegionId;
    }

    public void setMulticityCityRegionId(String multicityCityRegionId) {
        this.multicityCityRegionId = multicityCityRegionId;
    }

    public String getMulticityCountryId() {
        return multicityCountryId;
    }

    public void setMulticityCountryId(String multicityCountryId) {
        this.multicityCountryId = multicityCountryId;
    }
}
