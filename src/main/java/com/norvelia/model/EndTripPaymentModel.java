/*
 * Holds just a message and an int payment status code from an end-trip payment step; the code is 0
 * until it is set.
 */
package com.norvelia.model;

public class EndTripPaymentModel {
	private String message;
	private int paymentStatusCode;
	
	public int getPaymentStatusCode() {
		return paymentStatusCode;
	}
	public void setPaymentStatusCode(int paymentStatusCode) {
		this.paymentStatusCode = paymentStatusCode;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
}
