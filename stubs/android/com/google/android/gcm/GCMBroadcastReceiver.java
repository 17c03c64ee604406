// A small replacement of the GCM client library for this project, written from the app's manifest,
// which declares this receiver for c2dm RECEIVE and REGISTRATION. No Google code is used.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands every intent it gets to the app's GCMIntentService (package + ".GCMIntentService"). */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(GCMRegistrar.serviceIntent(context, intent));
    }
}
