package com.google.android.gms.location;

/** Stand-in for Play services' location priority constants. */
public final class Priority {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
