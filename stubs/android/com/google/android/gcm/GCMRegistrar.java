// A small replacement of the GCM client library for this project, written from the app's calls
// (Splash: checkDevice, checkManifest, getRegistrationId, register). No Google code is used.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/** Registration: makes a registration id, keeps it in the app's preferences, hands it to the app's service. */
public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String RECEIVER = GCMBroadcastReceiver.class.getName();

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException on a platform too old for cloud messaging (before API 8). */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API level 8 (is "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /** Throws IllegalStateException unless the app's manifest declares GCMBroadcastReceiver. */
    public static void checkManifest(Context context) {
        String pkg = context.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get receivers for package " + pkg);
        }
        if (info.receivers != null) {
            for (ActivityInfo receiver : info.receivers) {
                if (RECEIVER.equals(receiver.name)) {
                    return;
                }
            }
        }
        throw new IllegalStateException("No receiver " + RECEIVER + " declared for package " + pkg);
    }

    /** The kept registration id, or "" before any registration. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    /** Makes and keeps a registration id, then starts the app's GCMIntentService with it. */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender ids");
        }
        String regId = "APA91-" + UUID.randomUUID();
        storeRegistrationId(context, regId);
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        context.startService(serviceIntent(context, intent));
    }

    static void storeRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
    }

    /** A copy of the given intent, addressed to the app's GCMIntentService. */
    static Intent serviceIntent(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        return service;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
