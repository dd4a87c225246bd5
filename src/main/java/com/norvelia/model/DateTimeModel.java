/*
 * Wraps a single String of ride-later pickup time logs, which is stored and returned as given and
 * is null until set.
 */
package com.norvelia.model;

public class DateTimeModel {


    private String rideLaterPickupTimeLogs;

    public String getRideLaterPickupTimeLogs() {
        return rideLaterPickupTimeLogs;
    }

    public void setRideLaterPickupTimeLogs(String rideLaterPickupTimeLogs) {
        this.rideLaterPickupTimeLogs = rideLaterPickupTimeLogs;
    }

}
