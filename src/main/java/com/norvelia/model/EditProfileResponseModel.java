package com.norvelia.model;

/**
 * Answer to a profile edit.
 */
public class EditProfileResponseModel {

    /**
     * Text of the answer; isVerified is the only other field sent with it.
     */
    private String message;
    /**
     * False when a changed phone number has still to be verified; null when not sent.
     */
    private Boolean isVerified;
}
