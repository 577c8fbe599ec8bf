/*
 * Returns the newest last-known fix across all providers.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' fused location client: answers from Android's own LocationManager,
 * the newest fix of its providers, or null when it has none.
 */
public class FusedLocationProviderClient {

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation() {
        Location best = null;
        try {
            for (String provider : locationManager.getAllProviders()) {
                Location fix = locationManager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(best);
    }

    /**
     * Ignores both arguments and returns the cached fix, unlike Play services, which requests a
     * fresh one.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        return getLastLocation();
    }
}
