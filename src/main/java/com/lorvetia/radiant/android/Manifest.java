/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.lorvetia.radiant.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lorvetia.radiant.android.permission.C2D_MESSAGE";
    }
}
