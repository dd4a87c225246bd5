package com.norvelia.delegate;

/**
 * Callback of the emergency contact dialog: the confirmed name and mobile number, or two empty
 * strings when the dialog was cancelled.
 */
public interface ContactConfirmationInterface {
    /**
     * Detect a cancelled dialog by two empty strings, not by null.
     */
    void setContactDetails(String contactName, String contactNo);
}
