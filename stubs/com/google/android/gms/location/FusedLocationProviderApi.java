// Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location.FusedLocationProviderApi).
// There is no fused provider here: it hands on to android.location.LocationManager. Updates are
// asked of the GPS and network providers that the device has, at the request's interval and
// smallest displacement, and each fix goes to the listener on the main thread; the last location
// is the newest last-known fix of those providers. Like the real API it needs a connected client
// and a location permission (SecurityException otherwise).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /** The LocationManager listener that stands for each app listener. */
    private final Map<LocationListener, android.location.LocationListener> registered =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location best = null;
        for (String provider : providers(manager)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        LocationManager manager = locationManager(client);
        synchronized (registered) {
            android.location.LocationListener old = registered.remove(listener);
            if (old != null) {
                manager.removeUpdates(old);
            }
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            for (String provider : providers(manager)) {
                // Only the interval and the smallest displacement reach LocationManager; the
                // request's priority and fastest interval are ignored here, while Play services
                // honours both.
                manager.requestLocationUpdates(provider, request.getInterval(),
                        request.getSmallestDisplacement(), forward, Looper.getMainLooper());
            }
            registered.put(listener, forward);
        }
        // The result is always success once LocationManager has taken the request, since that work
        // is done before this returns; Play services reports the outcome of the call.
        return done();
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager manager = locationManager(client);
        synchronized (registered) {
            android.location.LocationListener forward = registered.remove(listener);
            if (forward != null) {
                manager.removeUpdates(forward);
            }
        }
        return done();
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> providers(LocationManager manager) {
        List<String> all = manager.getAllProviders();
        List<String> wanted = new ArrayList<String>();
        for (String provider : PROVIDERS) {
            if (all.contains(provider)) {
                wanted.add(provider);
            }
        }
        return wanted;
    }

    private static PendingResult<Status> done() {
        return new PendingResult<Status>(new Callable<Status>() {
            @Override
            public Status call() {
                return Status.RESULT_SUCCESS;
            }
        }) {
            @Override
            protected Status createFailedResult(Status status) {
                return status;
            }
        };
    }
}
