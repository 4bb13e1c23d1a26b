/*
 * Builds the Intents used to broadcast push enabled, disabled, error and message events, each with
 * its action and the default category, plus an app-specific action name for opening a push.
 */
package com.solvalio.android;

import android.content.Context;
import android.content.Intent;

public class eMMaBroadcast{
    
static final String PUSH_ENABLED = "com.solvalio.android.PUSH_ENABLED";
static final String PUSH_DISABLED = "com.solvalio.android.PUSH_DISABLED";
static final String PUSH_MESSAGE = "com.solvalio.android.PUSH_MESSAGE";
static final String PUSH_ERROR = "com.solvalio.android.PUSH_ERROR";

/**
 * Extra key under which broadcastPushMessage stores the payload string.
 */
private static final String INTENT_EXTRA_PAYLOAD = "Payload";

    static Intent broadcastPushEnabled() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PUSH_ENABLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcastIntent;
    }

    static Intent broadcastPushDisabled() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PUSH_DISABLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcastIntent;
    }

    static Intent broadcastPushMessage(String payload) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PUSH_MESSAGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the message broadcast carries data; the other three carry just their action and
        // category.
        broadcastIntent.putExtra(INTENT_EXTRA_PAYLOAD, payload);
        return broadcastIntent;
    }

    static Intent broadcastPushError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PUSH_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcastIntent;
    }

    /**
     * Derived from the app's package name, so each app gets its own action; for example, a package
     * com.example.app gives com.example.app.PUSH_OPEN.
     */
    static String getPushOpenAction(Context context){
        return context.getPackageName().concat(".PUSH_OPEN");
    }
}
