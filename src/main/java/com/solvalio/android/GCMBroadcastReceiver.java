/*
 * Receives push broadcasts and hands each intent unchanged to GCMBaseReceiver.runIntentInService,
 * then reports RESULT_OK with no data or extras to the broadcast.
 */
package com.solvalio.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	
    @Override
    public final void onReceive(Context context, Intent intent) {   
    	
    	GCMBaseReceiver.runIntentInService(context, intent);
        setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
    }
}
