/*
 * Carries the outcome of processing a trip's end: a message and payment status, the amount to
 * collect, the cash collected and a received flag, credits used, the promo discount and what
 * remains of it, an invoice total, a wallet-negative figure, tax, the final amount collected and a
 * total. Every numeric field is a primitive, so each starts at 0 rather than null. The fields
 * total, finalAmountCollected and walletNegative are declared between the accessors but behave
 * like the rest.
 */
package com.norvelia.model;

public class EndTripProcessModel {
	private String message;
	private int paymentStatusCode;
	private double amountToCollect;
	/**
	 * cashCollected is an int, so it cannot hold a fractional amount, unlike the double amount
	 * fields.
	 */
	private int cashCollected;
	private boolean cashReceived;
	private double usedCredits;
	private double promoCodeDiscount;
	private double invoiceTotal;
	private double remainingPromoDiscount;
	private double totalTaxAmount;

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	private double finalAmountCollected;
	private double total;

	public double getFinalAmountCollected() {
		return finalAmountCollected;
	}
	public void setFinalAmountCollected(double finalAmountCollected) {
		this.finalAmountCollected = finalAmountCollected;
	}
	private double walletNegative;
	public double getWalletNegative() {
		return walletNegative;
	}
	public void setWalletNegative(double walletNegative) {
		this.walletNegative = walletNegative;
	}
	public double getRemainingPromoDiscount() {
		return remainingPromoDiscount;
	}
	public void setRemainingPromoDiscount(double remainingPromoDiscount) {
		this.remainingPromoDiscount = remainingPromoDiscount;
	}
	public double getInvoiceTotal() {
		return invoiceTotal;
	}
	public void setInvoiceTotal(double invoiceTotal) {
		this.invoiceTotal = invoiceTotal;
	}
	public double getPromoCodeDiscount() {
		return promoCodeDiscount;
	}
	public void setPromoCodeDiscount(double promoCodeDiscount) {
		this.promoCodeDiscount = promoCodeDiscount;
	}
	public double getUsedCredits() {
		return usedCredits;
	}
	public void setUsedCredits(double usedCredits) {
		this.usedCredits = usedCredits;
	}
	public boolean isCashReceived() {
		return cashReceived;
	}
	public void setCashReceived(boolean cashReceived) {
		this.cashReceived = cashReceived;
	}
	public int getCashCollected() {
		return cashCollected;
	}
	public void setCashCollected(int cashCollected) {
		this.cashCollected = cashCollected;
	}
	public int getPaymentStatusCode() {
		return paymentStatusCode;
	}
	public void setPaymentStatusCode(int paymentStatusCode) {
		this.paymentStatusCode = paymentStatusCode;
	}
	public double getAmountToCollect() {
		return amountToCollect;
	}
	public void setAmountToCollect(double amountToCollect) {
		this.amountToCollect = amountToCollect;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * The primitive field is returned boxed, so this getter never returns null.
	 */
	public Double getTotalTaxAmount() {
		return totalTaxAmount;
	}

	/**
	 * Unboxes the argument into the primitive field, so passing null throws NullPointerException.
	 */
	public void setTotalTaxAmount(Double totalTaxAmount) {
		this.totalTaxAmount = totalTaxAmount;
	}
}
