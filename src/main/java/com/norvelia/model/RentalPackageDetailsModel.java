/*
 * Plain data holder for one rental package: an id, time, distance and type, all as Strings, plus a
 * list of CarWiseRentalFareModel entries.
 */
package com.norvelia.model;

import java.util.ArrayList;

public class RentalPackageDetailsModel {

	private String rentalPackageId;
	/**
	 * Time and distance are kept as Strings, so callers must parse them before doing arithmetic.
	 */
	private String packageTime;
	private String packageDistance;
	private ArrayList<CarWiseRentalFareModel> carWiseFareDetails;
	private String rentalPackageType;

	public String getRentalPackageId() {
		return rentalPackageId;
	}

	public void setRentalPackageId(String rentalPackageId) {
		this.rentalPackageId = rentalPackageId;
	}

	public String getPackageTime() {
		return packageTime;
	}

	public void setPackageTime(String packageTime) {
		this.packageTime = packageTime;
	}

	public String getPackageDistance() {
		return packageDistance;
	}

	public void setPackageDistance(String packageDistance) {
		this.packageDistance = packageDistance;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller alter this object's list; null
	 * until set.
	 */
	public ArrayList<CarWiseRentalFareModel> getCarWiseFareDetails() {
		return carWiseFareDetails;
	}

	public void setCarWiseFareDetails(
			ArrayList<CarWiseRentalFareModel> carWiseFareDetails) {
		this.carWiseFareDetails = carWiseFareDetails;
	}

	public String getRentalPackageType() {
		return rentalPackageType;
	}

	public void setRentalPackageType(String rentalPackageType) {
		this.rentalPackageType = rentalPackageType;
	}
}
