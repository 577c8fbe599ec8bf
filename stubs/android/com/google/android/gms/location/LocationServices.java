package com.google.android.gms.location;

import android.content.Context;

/** Stand-in for Play services' location entry point (there is no Play services app here). */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
