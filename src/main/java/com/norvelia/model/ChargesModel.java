package com.norvelia.model;

/**
 * What the passenger pays for cancelling the current booking.
 */
public class ChargesModel {

    /**
     * Reads as 0 when the answer omits it.
     */
    private double cancellationCharges;

    public double getCancellationCharges() {
        return cancellationCharges;
    }
}
