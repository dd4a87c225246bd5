/*
 * Read-only holder of the operator's contact fields. With no setters or constructor, only
 * reflection-based parsing can fill them.
 */
package com.norvelia.model;

/**
 * Contact details of the operator.
 */
public class ContactUsModel {

    private String email;
    private String phoneNo;
    private String address;

    public String getEmail() {
        return email;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public String getAddress() {
        return address;
    }
}
