/*
 * Holds one emergency contact: a name, a phone number, a selection flag and a personal id, behind
 * accessors whose names differ from the fields, so getContactName reads name and getContactNumber
 * reads phoneNo.
 */
package com.norvelia.model;

public class ContactModel {

	/**
	 * The strings start empty rather than null, so a fresh instance returns "" until a setter
	 * stores something else.
	 */
	private String name = "";
	private String phoneNo = "";
	private boolean isSelected = false;
	private String emergencyNumberPersonalId = "";

	public String getContactName() {
		return name;
	}

	public void setContactName(String name) {
		this.name = name;
	}

	public String getContactNumber() {
		return phoneNo;
	}

	public void setContactNumber(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getEmergencyNumberPersonalId() {
		return emergencyNumberPersonalId;
	}

	public void setEmergencyNumberPersonalId(String emergencyNumberPersonalId) {
		this.emergencyNumberPersonalId = emergencyNumberPersonalId;
	}

}
