/*
 * Plain data holder with getters and setters for a pre-booking response: fare amounts and flags,
 * wallet and recharge figures, ids, a currency symbol and a nested FareDetailModel. It has no
 * logic of its own.
 */
package com.norvelia.model;

public class PreBookingResponseModel {

	
	private double fixedFare;
	private boolean isFixedFare;
	private double minimumRechargeAmount;
	private double walletAmount;
	private String distanceType;
	private int paymentGatewayId;
	private int multicityCountryId;
	private FareDetailModel carFare;
	private String currencySymbol;
	/**
	 * The region id is a String while the country id above is an int, so the two cannot be
	 * compared or passed in place of each other.
	 */
	private String multicityCityRegionId;
	private boolean isCardAvailable;
	
	public double getFixedFare() {
		return fixedFare;
	}

	public void setFixedFare(double fixedFare) {
		this.fixedFare = fixedFare;
	}

	/**
	 * Returns the isFixedFare flag; the fare amount comes from getFixedFare.
	 */
	public boolean isFixedFare() {
		return isFixedFare;
	}

	/**
	 * Overloads setFixedFare(double), and Java picks the overload by argument type:
	 * setFixedFare(true) sets the flag, while setFixedFare(5) widens the int to double and sets
	 * the amount.
	 */
	public void setFixedFare(boolean isFixedFare) {
		this.isFixedFare = isFixedFare;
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

	/**
	 * Drops the "is" prefix to pair with the getter isCardAvailable.
	 */
	public void setCardAvailable(boolean isCardAvailable) {
		this.isCardAvailable = isCardAvailable;
	}

}
