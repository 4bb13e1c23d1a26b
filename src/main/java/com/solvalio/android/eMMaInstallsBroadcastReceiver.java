/*
 * Forwards the install referrer broadcast to the app's other receivers declared for the same
 * action, then hands it to eMMaReferralReceiver. It asks the PackageManager for every receiver of
 * INSTALL_REFERRER and creates each one in this app's package by reflection.
 */
package com.solvalio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class eMMaInstallsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("eMMa","eMMaInstallsBroadcastReceiver onReceived()");
        PackageManager pm = context.getPackageManager();
        // Flag 0 returns matching receivers from every package, so the package check below narrows
        // the list to this app.
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent(
                "com.android.vending.INSTALL_REFERRER"), 0);
        // now we have a list of registered receivers,
        // and let's check every one
        // if we should finish with BrcastReceiver.onReceived for each
        Iterator<ResolveInfo> i = receivers.iterator();
        while (i.hasNext()) {
            ResolveInfo resolveInfo = i.next();
            String packageName = resolveInfo.activityInfo.packageName;
            //ensure this is for our package
            if (packageName.equals(context.getPackageName())) {
                String action = intent.getAction();
                // When the action is anything else nothing is forwarded, but eMMaReferralReceiver
                // below still runs.
                if ("com.android.vending.INSTALL_REFERRER".equals(action)) {
                    // and do not self-trigger
                    if (!eMMaInstallsBroadcastReceiver.this.getClass().getName().equals(resolveInfo.activityInfo.name)) {
                        Log.d("eMMa","trigger onReceive: class: " +resolveInfo.activityInfo.name);
                        try {
                            // the class receiver should be instantiated and fired
                            Class<?> clazz = Class.forName(resolveInfo.activityInfo.name);
                            BroadcastReceiver installReceiver = (BroadcastReceiver)
                                    clazz.newInstance();
                            installReceiver.onReceive(context, intent);
                        } catch (Throwable th) {
                            Log.d("eMMa","error in BroadcastReceiver " + resolveInfo.activityInfo.name, th);
                        }
                    }
                }
            }
        }
        // Runs for every broadcast this receiver gets, after all forwarding is done.
        eMMaReferralReceiver eMMaReceiver = new eMMaReferralReceiver();
        eMMaReceiver.onReceive(context, intent);
    };

}
