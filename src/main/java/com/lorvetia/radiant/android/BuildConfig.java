package com.lorvetia.radiant.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
