// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common.ConnectionResult):
// the outcome of connecting to Google Play services.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
