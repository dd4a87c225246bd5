package com.norvelia.utils;

/**
 * This interface class defines the Bundle Constants for
 * the norvelia application.
 */
public interface BundleConstants {

    String EMERGENCY_CONTACTS="EMERGENCY_CONTACTS";
    String MACHINE_ID="MACHINE_ID";
    String RELEASE_ID="RELEASE_ID";
    String CARD_NUMBER="CARD_NUMBER";
    String PHONE_NUMBER="PHONE_NUMBER";
}
