/*
 * Holds a list of emergency contacts plus a trackMe string, and exposes the list through
 * getmContactModel and setmContactModel.
 */
package com.norvelia.model;

import java.util.ArrayList;

public class EmergencyModel {
	private ArrayList<ContactModel> emergencyContact;
	/**
	 * trackMe starts as an empty string, while the contact list starts as null.
	 */
	private String trackMe = "";

	public String getTrackMe() {
		return trackMe;
	}

	public void setTrackMe(String trackMe) {
		this.trackMe = trackMe;
	}

	public ArrayList<ContactModel> getmContactModel() {
		return emergencyContact;
	}

	public void setmContactModel(ArrayList<ContactModel> emergencyContact) {
		this.emergencyContact = emergencyContact;
	}
}
