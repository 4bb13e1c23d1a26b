/*
 * Sends register and unregister requests to the push service as started services in the Google
 * Play services package. It keeps the id that comes back in the SDK's private preferences file.
 * Both requests are built by requestIntent, which sets the package and the "app" extra. The answer
 * arrives later as a broadcast, so register returns before any id is stored and getRegistrationId
 * returns its default until then.
 */
package com.solvalio.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Registration with the push service, the platform's way: REGISTER and UNREGISTER requests
 * started as a service of Google Play services, answered by a REGISTRATION broadcast that
 * GCMBaseReceiver handles.
 */
class GCMessaging {

    static final String GSF_PACKAGE = "com.google.android.gms";
    static final String INTENT_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String INTENT_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    private static final String kRegistrationId = "eMMa_GCM_Registration_Id";

    static void register(Context context, String senderId) {
        Intent intent = requestIntent(context, INTENT_REGISTER);
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }

    static void unregister(Context context) {
        context.startService(requestIntent(context, INTENT_UNREGISTER));
    }

    /**
     * The registration id the push service gave this app, "" when there is none.
     */
    static String getRegistrationId(Context context) {
        // Reads the same file and key that setRegistrationId writes.
        return context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE).getString(kRegistrationId, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        // commit writes synchronously, so the id is stored when this returns, before
        // GCMBaseReceiver calls onRegistered.
        context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE).edit().putString(kRegistrationId, registrationId).commit();
    }

    private static Intent requestIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(GSF_PACKAGE);
        // The "app" extra tells the push service which application is asking.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        return intent;
    }
}
