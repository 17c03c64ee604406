// A plain stand-in for Play services in this project: the one result code the app reads. No Google code is used.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
