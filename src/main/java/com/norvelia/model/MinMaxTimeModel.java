/*
 * Gathers booking settings: minimum and maximum booking times, card availability, a wallet amount
 * and a minimum recharge, a distance type, a payment gateway id, multicity country and region ids,
 * a FareDetailModel car fare, a currency symbol and fixed-fare data. Each accessor reads or writes
 * one field with no checks, so nothing here ties minBookingTime to maxBookingTime.
 */
package com.norvelia.model;

public class MinMaxTimeModel {
	private int minBookingTime;
	private int maxBookingTime;
	private boolean isCardAvailable;
	private double walletAmount;
	private double minimumRechargeAmount;
	private String distanceType;
	private int paymentGatewayId;
	private int multicityCountryId;
	private FareDetailModel carFare;
	private String currencySymbol;
	private boolean isFixedFare;
	/**
	 * The fixed-fare flag and the fixed-fare amount share the setter name setFixedFare, which is
	 * overloaded by parameter type. setFixedFare(true) writes isFixedFare, while setFixedFare(25)
	 * widens the int to a double and writes fixedFare.
	 */
	private double fixedFare;
	/**
	 * The region id is a String while the country id is an int, so the two start as null and 0
	 * respectively.
	 */
	private String multicityCityRegionId;

	public double getFixedFare() {
		return fixedFare;
	}

	public void setFixedFare(double fixedFare) {
		this.fixedFare = fixedFare;
	}



	public boolean isFixedFare() {
		return isFixedFare;
	}

	public void setFixedFare(boolean fixedFare) {
		isFixedFare = fixedFare;
	}

	public double getMinimumRechargeAmount() {
		return minimumRechargeAmount;
	}

	public void setMinimumRechargeAmount(double minimumRechargeAmount) {
		this.minimumRechargeAmount = minimumRechargeAmount;
	}

	public double getWalletAmount() {
		return walletAmount;
	}

	public void setWalletAmount(double walletAmount) {
		this.walletAmount = walletAmount;
	}

	public String getDistanceType() {
		return distanceType;
	}

	public void setDistanceType(String distanceType) {
		this.distanceType = distanceType;
	}

	public int getPaymentGatewayId() {
		return paymentGatewayId;
	}

	public void setPaymentGatewayId(int paymentGatewayId) {
		this.paymentGatewayId = paymentGatewayId;
	}

	public int getMulticityCountryId() {
		return multicityCountryId;
	}

	public void setMulticityCountryId(int multicityCountryId) {
		this.multicityCountryId = multicityCountryId;
	}

	public FareDetailModel getCarFare() {
		return carFare;
	}

	public void setCarFare(FareDetailModel carFare) {
		this.carFare = carFare;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}

	public String getMulticityCityRegionId() {
		return multicityCityRegionId;
	}

	public void setMulticityCityRegionId(String multicityCityRegionId) {
		this.multicityCityRegionId = multicityCityRegionId;
	}

	public boolean isCardAvailable() {
		return isCardAvailable;
	}

	public void setCardAvailable(boolean cardAvailable) {
		isCardAvailable = cardAvailable;
	}

	public int getMinBookingTime() {
		return minBookingTime;
	}

	public void setMinBookingTime(int minBookingTime) {
		this.minBookingTime = minBookingTime;
	}

	public int getMaxBookingTime() {
		return maxBookingTime;
	}

	public void setMaxBookingTime(int maxBookingTime) {
		this.maxBookingTime = maxBookingTime;
	}
}
