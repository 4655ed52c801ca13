/*
 * Stand-in for Google's BitmapDescriptor (maps library not available here): a drawable resource,
 * or the default marker in a hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    public final int resourceId;
    public final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
