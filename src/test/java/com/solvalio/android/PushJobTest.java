/*
 * Drives the SDK's push flow under Robolectric. It covers registration with the push service stub,
 * a delivered message becoming a posted notification, the tap, handing message and tag to the
 * activity, and rich push limited by a whitelist. It also covers the last-push check at start,
 * unregistration and a test notification. runDevice plays the device by routing each started
 * service intent either to PushService or to an eMMaGCMReceiver built from that intent.
 * registered() must come before deliver(), because notifications appear only after the receiver
 * has handled the pushed data. Requests are checked through what the loopback backend recorded.
 */
package com.solvalio.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import emmastub.PushService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, receipt, open and unregistration. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest extends SdkHarness {

    /**
     * Records the last value each SDK callback passed; each field stays null until its callback
     * fires, so a null in an assertion means that callback never ran.
     */
    public static class MainActivity extends Activity implements eMMaGCMRegistrationInterface, eMMaNotificationInterface {
        String registrationId;
        String message;
        String tag;

        @Override
        public void onGCMRegister(String id) {
            registrationId = id;
        }

        @Override
        public void pushMessage(String msg) {
            message = msg;
        }

        @Override
        public void pushTag(String pushTag) {
            tag = pushTag;
        }
    }

    /**
     * One instance per test: runDevice hands it the registration requests, and deliver pushes data
     * through it.
     */
    private final PushService pushService = new PushService();

    /** The device's part: started requests go to the push service, its answers to the SDK's service. */
    private void runDevice() {
        ShadowApplication device = shadowOf(app);
        // Drains until getNextStartedService returns null; handling one intent can start another,
        // and settling after each one lets those new intents join the same loop.
        for (Intent started = device.getNextStartedService(); started != null; started = device.getNextStartedService()) {
            // Intents addressed to the "com.google.android.gms" package go to the push service
            // stub; every other started intent is taken as one for the SDK's receiver service.
            if ("com.google.android.gms".equals(started.getPackage())) {
                pushService.handle(app, started);
            } else {
                // The service is created with the started intent and onHandleIntent is called
                // directly, so its work runs synchronously on the test thread.
                eMMaGCMReceiver service = Robolectric.buildService(eMMaGCMReceiver.class, started).create().get();
                service.onHandleIntent(started);
            }
            settle();
        }
    }

    /**
     * Order matters: the session and url base come first, then an activity, then startPushSystem
     * and getGcmInfo. The closing settle and runDevice carry registration through the stub and
     * back to the activity's onGCMRegister.
     */
    private MainActivity registered() {
        eMMa.starteMMaSession(app, APP_KEY);
        eMMa.setAPIeMMaURL(backend.base());
        MainActivity activity = startActivity(MainActivity.class);
        eMMa.startPushSystem(app, MainActivity.class);
        eMMa.getGcmInfo(activity);
        settle();
        runDevice();
        return activity;
    }

    /**
     * Builds the data map the SDK reads; productId is what the tests expect the activity to
     * receive as its tag, and url may be null for a plain push.
     */
    private Notification deliver(String id, String url) {
        Map<String, String> push = new HashMap<>();
        push.put("eMMa", "1");
        push.put("message", "Your order has shipped");
        push.put("productId", "51");
        push.put("id", id);
        push.put("url", url);
        pushService.deliver(app, app.getPackageName(), push);
        settle();
        runDevice();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Returns the most recently posted notification, or null when none was posted.
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    @Test
    public void registrationOnALaterStartSendsTokenAndTellsTheActivity() throws Exception {
        // The first run stores the sender id; push is turned on in the next one.
        startSession();
        // newProcess clears the SDK's statics but keeps stored data, so the sender id saved by the
        // first run is there when push starts in this one.
        newProcess();
        MainActivity activity = registered();

        // The stub derives the id from package name and sender id; the same value must reach both
        // the activity callback and the updateuser request.
        String id = PushService.registrationId(app.getPackageName(), "123456789012");
        assertEquals(id, activity.registrationId);
        assertEquals(id, last("updateuser").getString("token"));
        assertEquals("1", last("updateuser").getString("gcmenabled"));
    }

    @Test
    public void pushBecomesNotificationWithLabelAndStoredIcon() {
        registered();

        Notification notification = deliver("7", null);

        assertNotNull(notification);
        assertEquals("eMMa", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your order has shipped", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon must be the app's own icon resource from ApplicationInfo.
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
    }

    @Test
    public void tapRecordsSeenOpensAppAndHandsOnMessageTagAndRichPush() throws Exception {
        registered();
        String richUrl = backend.base() + "promo/push";
        // Whitelisting the backend base allows the rich url under it; the whitelist test below
        // uses a base that excludes it.
        eMMa.setWhitelist(Collections.singletonList(backend.base()));
        Notification notification = deliver("8", richUrl);

        // Sending the contentIntent plays the tap; after settle the backend must hold a setviewed
        // request for push 8, and the main activity must have been started.
        notification.contentIntent.send();
        settle();
        assertEquals("8", last("setviewed").getString("pushId"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // The app opens in a fresh process: the activity's first SDK call is onNewNotification.
        newProcess();
        startSession();
        // Built from the opened intent so that onNewNotification reads the push extras from it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        eMMa.onNewNotification(activity, opened, true);
        settle();

        assertEquals("Your order has shipped", activity.message);
        assertEquals("51", activity.tag);
        // find walks the content view tree; a WebView in it means the rich url was shown.
        assertNotNull(find(activity.findViewById(android.R.id.content), WebView.class));
    }

    @Test
    public void richPushOutsideWhitelistOpensNothing() throws Exception {
        MainActivity activity = registered();
        eMMa.setWhitelist(Collections.singletonList("https://shop.example.com/"));
        Notification notification = deliver("9", backend.base() + "promo/push");
        notification.contentIntent.send();
        settle();

        // Even with an empty intent the message is expected to reach the activity; only the
        // WebView must be missing, because the url is outside the whitelist.
        eMMa.onNewNotification(activity, new Intent(), true);
        settle();

        assertEquals("Your order has shipped", activity.message);
        assertNull(find(activity.findViewById(android.R.id.content), WebView.class));
    }

    @Test
    public void lastPushAtStartOpensTheAppOnceOnlyWhenNotSeenAndHandsItOn() throws Exception {
        registered();
        // Clears earlier started activities so the next read sees only the one opened by the
        // last-push check.
        shadowOf(app).clearNextStartedActivities();
        // Advances the main looper clock by five seconds so the timed last-push check runs; settle
        // then sends the request it queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertNotNull(last("getlastpushnotification"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // The opened activity's start is no second check; onNewNotification hands the push on.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // onStart on the opened activity must not open the app again; the null next started
        // activity checks this.
        eMMa.onStart(activity);
        eMMa.onNewNotification(activity, activity.getIntent(), true);
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Your order has shipped", activity.message);
        assertEquals("51", activity.tag);

        // Push 7 seen through its notification: the next check opens nothing.
        deliver("7", null).contentIntent.send();
        settle();
        shadowOf(app).clearNextStartedActivities();
        newProcess();
        startSession();
        startActivity(Activity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        // Two getlastpushnotification requests in all, one per process, so the check did run again
        // but started no activity.
        assertEquals(2, backend.received("getlastpushnotification").size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unregistrationDeletesTheTokenOnTheServer() throws Exception {
        MainActivity activity = registered();
        String token = last("updateuser").getString("token");

        // settle and runDevice let the push service stub handle the unregistration request the SDK
        // starts.
        eMMa.unregisterPushService(activity);
        settle();
        runDevice();

        // A further event and device round; the deletetoken request is checked only after it.
        eMMa.trackEvent("after unregistration");
        settle();
        runDevice();

        assertEquals(token, last("deletetoken").getString("token"));
        // After unregistration the stored registration id reads as empty.
        assertEquals("", GCMessaging.getRegistrationId(app));
    }

    @Test
    public void testNotificationPostsANotification() {
        MainActivity activity = registered();

        eMMa.testNotification(activity, "12");
        settle();

        // Exactly one notification: registered() posts none, so the count is the test notification
        // alone.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).size());
    }
}
