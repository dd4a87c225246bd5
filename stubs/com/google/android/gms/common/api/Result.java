// Stand-in for Google Play services' Result (com.google.android.gms.common.api.Result):
// what a PendingResult gives, carrying its Status.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
