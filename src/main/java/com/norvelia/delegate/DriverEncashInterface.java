package com.norvelia.delegate;

/**
 * Callback of the driver encash dialog: the action ("ENCASH"), the amount and the remark entered.
 */
public interface DriverEncashInterface {
    /**
     * The amount arrives as the typed text; convert it before using it as a number.
     */
    void setCommunication(String comment, String encashAmount, String encashRemark);
}
