// A plain stand-in for Play services sign-in in this project: the Google account type. No Google code is used.
package com.google.android.gms.auth;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }
}
