/*
 * Pairs a driver's account details with a list of account log entries, so that both travel in one
 * object.
 */
package com.norvelia.model;

import java.util.ArrayList;

public class DriverAccountDetailsLogsModel {
	private DriverAccountDetailsModel accountDetails;
	/**
	 * The getter hands back the stored list reference itself, so changes made through it affect
	 * this object; the list is null until set.
	 */
	private ArrayList<DriverAccountLogsListModel> accountLogsList;
	public ArrayList<DriverAccountLogsListModel> getAccountLogsList() {
		return accountLogsList;
	}
	public void setAccountLogsList(ArrayList<DriverAccountLogsListModel> accountLogsList) {
		this.accountLogsList = accountLogsList;
	}
	public DriverAccountDetailsModel getAccountDetails() {
		return accountDetails;
	}
	public void setAccountDetails(DriverAccountDetailsModel accountDetails) {
		this.accountDetails = accountDetails;
	}
	
}
