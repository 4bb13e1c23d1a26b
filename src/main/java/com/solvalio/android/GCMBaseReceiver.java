/*
 * Abstract IntentService that turns push service broadcasts into callbacks. runIntentInService
 * copies a received broadcast into an intent aimed at eMMaGCMReceiver and starts it.
 * onHandleIntent then runs on the service's worker thread and splits REGISTRATION answers into
 * registered, unregistered or error, and RECEIVE broadcasts into onMessage. The registration id is
 * kept in GCMessaging's stored preference, written before onRegistered and cleared after
 * onUnregistered.
 */
package com.solvalio.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the push service's broadcasts, handed on by GCMBroadcastReceiver: registration answers
 * and messages.
 */
public abstract class GCMBaseReceiver extends IntentService {

    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseReceiver(String name) {
        super(name);
    }

    public abstract void onRegistered(Context context, String registrationId);

    public abstract void onUnregistered(Context context);

    public abstract void onError(Context context, String errorId);

    public abstract void onMessage(Context context, Intent intent);

    /**
     * Starts the SDK's eMMaGCMReceiver service with the broadcast received.
     */
    static void runIntentInService(Context context, Intent intent) {
        // Copying keeps the broadcast's action and extras and replaces only the target class, so
        // onHandleIntent sees the original action.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, eMMaGCMReceiver.class.getName());
        context.startService(serviceIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // The extras are tried in the order registration_id, unregistered, error; the first one
        // present decides, and an answer with none of them does nothing.
        if (INTENT_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");

            if (registrationId != null) {
                // Stored before the callback, so onRegistered can already read the new id through
                // GCMessaging.getRegistrationId.
                GCMessaging.setRegistrationId(this, registrationId);
                onRegistered(this, registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                // The stored id is cleared after onUnregistered, which sends it to be deleted.
                onUnregistered(this);
                GCMessaging.setRegistrationId(this, "");
            } else if (intent.getStringExtra("error") != null) {
                onError(this, intent.getStringExtra("error"));
            }
        } else if (INTENT_RECEIVE.equals(action)) {
            onMessage(this, intent);
        }
    }
}
