/*
 * Stand-in for Google's push service, which can't be had here. It answers the REGISTER and
 * UNREGISTER requests that GCMessaging starts, and delivers pushes, as the broadcasts that the
 * app's GCMBroadcastReceiver receives. Whoever plays the device hands it the started request.
 */
package emmastub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class PushService {

    public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** The id this service gives an app for a sender. */
    public static String registrationId(String packageName, String sender) {
        // The id is derived from the package and sender, so one pair always gets the same id,
        // whereas the real service issues ids from its servers.
        return "APA91-" + Integer.toHexString((packageName + "/" + sender).hashCode());
    }

    /** Answers a REGISTER or UNREGISTER request with the REGISTRATION broadcast to its app. */
    public void handle(Context device, Intent request) {
        PendingIntent app = request.getParcelableExtra("app");
        String packageName = app.getCreatorPackage();
        Intent answer = new Intent(REGISTRATION);
        answer.setPackage(packageName);
        answer.addCategory(packageName);

        if (REGISTER.equals(request.getAction())) {
            answer.putExtra("registration_id", registrationId(packageName, request.getStringExtra("sender")));
        } else if (UNREGISTER.equals(request.getAction())) {
            answer.putExtra("unregistered", packageName);
        } else {
            return;
        }
        // The stub never answers with an error extra, which the real service can send in place of
        // an id.
        device.sendBroadcast(answer);
    }

    /** Delivers a push to an app: a RECEIVE broadcast with the message's fields as extras. */
    public void deliver(Context device, String packageName, Map<String, String> message) {
        Intent push = new Intent(RECEIVE);
        push.setPackage(packageName);
        push.addCategory(packageName);
        for (Map.Entry<String, String> field : message.entrySet()) {
            push.putExtra(field.getKey(), field.getValue());
        }
        device.sendBroadcast(push);
    }
}
