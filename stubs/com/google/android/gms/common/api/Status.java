// Stand-in for Google Play services' Status (com.google.android.gms.common.api.Status):
// the status code and message of a call (0 is success).
package com.google.android.gms.common.api;

public final class Status implements Result {

    public static final int SUCCESS = 0;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int INTERRUPTED = 14;

    public static final Status RESULT_SUCCESS = new Status(SUCCESS, null);

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= SUCCESS;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        // Prints the raw numeric code and the message, where Play services prints a name for the
        // code and the resolution.
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
