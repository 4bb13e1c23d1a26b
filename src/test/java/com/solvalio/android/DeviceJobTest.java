/*
 * Robolectric tests of device-facing SDK work, each driven through the public eMMa calls. They
 * check the last request the backend replacement received for an operation, the cookie store, or
 * the dialogs shown. Each action is followed by settle before its result is read.
 */
package com.solvalio.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web cookies, install referrer, location and the rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobTest extends SdkHarness {

    @Test
    public void installReferrerIdIsSentWithTheNextRequestOnce() throws Exception {
        startSession();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
        referrer.setPackage(app.getPackageName());
        // URL-encoded referrer; decoding gives utm_medium=emma&utm_campaign=c1, and its campaign
        // c1 is what emma_referrer_id must carry.
        referrer.putExtra("referrer", "utm_medium%3Demma%26utm_campaign%3Dc1");
        app.sendBroadcast(referrer);
        settle();

        eMMa.trackExtraUserInfo(app, Collections.singletonMap("plan", "gold"));
        settle();
        assertEquals("c1", last("updateuser").getString("emma_referrer_id"));
        eMMa.trackExtraUserInfo(app, Collections.singletonMap("plan", "silver"));
        settle();
        // The second update has no referrer id, so the id is sent once.
        assertFalse(last("updateuser").has("emma_referrer_id"));

        // A referrer that can't be decoded is read as it came.
        referrer.putExtra("referrer", "utm_medium=emma&utm_campaign=c2&utm_term=50%");
        // The trailing "50%" is a lone percent sign, which is what makes this one undecodable.
        app.sendBroadcast(referrer);
        settle();
        eMMa.trackExtraUserInfo(app, Collections.singletonMap("plan", "bronze"));
        settle();
        assertEquals("c2", last("updateuser").getString("emma_referrer_id"));
    }

    @Test
    public void locationIsSentUntilTrackingIsDisabled() throws Exception {
        // The coarse permission and a last known network fix are what let the SDK read a location;
        // the expected coordinates are those of the fix set here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        // Disabled before the session starts, so the session's trackevent has no latitude.
        eMMa.disableReportLocation();
        startSession();
        assertFalse(last("trackevent").has("latitude"));

        // Enabling again with a context makes the next event carry the fix, as the strings
        // "40.4168" and "-3.7038".
        eMMa.enableTrackLocation(app);
        eMMa.trackEvent(app, "located");
        settle();
        assertEquals("40.4168", last("trackevent").getString("latitude"));
        assertEquals("-3.7038", last("trackevent").getString("longitude"));
    }

    @Test
    public void webCookiesCarryUdidAndLastPushOnce() throws Exception {
        startSession();
        // The udid is taken from the newuser request so the cookie can be matched against it.
        String udid = last("newuser").getString("udid");
        eMMaNotification push = new eMMaNotification("77", null, "Hi", "51", null, null);
        Intent open = new Intent(app.getPackageName() + ".PUSH_OPEN");
        open.setPackage(app.getPackageName());
        // The push-open broadcast carries an activity class and the notification; its id 77 is the
        // push_id expected in the cookie.
        open.putExtra("eMMa_Push_class", Activity.class);
        open.putExtra("eMMa_new_notification", push);
        app.sendBroadcast(open);
        settle();

        String url = "https://shop.example.com/";
        eMMa.syncWithSdkWeb(app, url);
        settle();
        String cookies = CookieManager.getInstance().getCookie(url);
        assertTrue(cookies, cookies.contains("emma_udid=" + udid));
        assertTrue(cookies, cookies.contains("push_id=77"));

        // After the cookies are cleared, a second sync sets no push_id, so the last push is
        // written only once.
        CookieManager.getInstance().removeAllCookies(null);
        eMMa.syncWithSdkWeb(app, url);
        settle();
        assertFalse(CookieManager.getInstance().getCookie(url).contains("push_id"));
    }

    @Test
    public void rateDialogFirstTimeLaterOnceAndNoThanks() {
        Activity activity = startActivity(Activity.class);
        final int[] notShown = {0};
        eMMaRate.NotShowCallback counter = () -> notShown[0]++;

        new eMMaRate(activity).setNotShowCallback(counter).init();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        first.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling the main looper lets the click's dialog handling run before the next init.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Clearing the shadow's record means a third dialog that never appears reads as null
        // rather than as the old one.
        ShadowAlertDialog.reset();
        new eMMaRate(activity).setNotShowCallback(counter).init();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ShadowAlertDialog.reset();
        new eMMaRate(activity).setNotShowCallback(counter).init();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, notShown[0]);
    }
}
