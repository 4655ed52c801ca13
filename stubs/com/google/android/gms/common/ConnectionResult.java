/*
 * Stand-in for Google Play services' ConnectionResult (the maps library can't be had here): the
 * result of a failed connection, shown by its text.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
