/*
 * Checks the session side of the SDK against the loopback backend. It covers the request order at
 * start, how the session key becomes apiUser and apiKey, limits on event names, and session time
 * at the last stop. It also covers reuse of the udid on later starts, the offline queue across
 * restarts, the resend limit, disabling per key and the debug log. Each test starts from the
 * harness's fresh process; newProcess inside a test plays a restart that keeps stored data, and
 * settle sends whatever the SDK queued.
 */
package com.solvalio.android;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import emmastub.EmmaBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Sessions, events, session time, the offline queue, remote disable, log. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobTest extends SdkHarness {

    @Test
    public void startSessionSplitsKeyRegistersUserTracksStartAndFetchesSenderId() {
        startSession();

        // Exactly these three operations, in this order, with nothing else sent.
        assertEquals(Arrays.asList("newuser", "trackevent", "getgcmprojectid"), operations());
        EmmaBackend.Request newUser = backend.received("newuser").get(0);
        // The key is split: "demoUser123456789" gives apiUser "demoUser" and apiKey "123456789".
        assertEquals("demoUser", newUser.fields.get("apiUser"));
        assertEquals("123456789", newUser.fields.get("apiKey"));
        assertEquals("yes", newUser.json.optString("emma_retrieve"));
        assertFalse(newUser.json.optString("udid").isEmpty());
        assertEquals(Collections.singletonList("emma_start_session"), events());
    }

    @Test
    public void startSessionFromManifestKey() {
        Bundle metaData = new Bundle();
        metaData.putString("io.emma.SESSION_KEY", "fromManifest987654321");
        // Puts the key in the application metadata under io.emma.SESSION_KEY for
        // startEMMASession(app) to read; "fromManifest987654321" should give apiUser
        // "fromManifest".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        eMMa.startEMMASession(app);
        eMMa.setAPIeMMaURL(backend.base());
        settle();

        assertEquals("fromManifest", backend.received("newuser").get(0).fields.get("apiUser"));
    }

    @Test
    public void missingOrShortKeyIsRefused() {
        // Without a metadata key, startEMMASession throws a RuntimeException whose message starts
        // with the quoted text.
        try {
            eMMa.startEMMASession(app);
            fail("a missing key starts no session");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("EMMA Session Key not defined"));
        }

        // A too-short key still starts a session, but newuser carries empty apiUser and apiKey.
        eMMa.starteMMaSession(app, "short");
        eMMa.setAPIeMMaURL(backend.base());
        settle();
        EmmaBackend.Request newUser = backend.received("newuser").get(0);
        assertEquals("", newUser.fields.get("apiUser"));
        assertEquals("", newUser.fields.get("apiKey"));
    }

    @Test
    public void eventNamesAreCutTo255AndEmptyNamesSkipped() {
        startSession();
        startActivity(Activity.class);
        char[] longName = new char[300];
        Arrays.fill(longName, 'e');

        eMMa.trackEvent(new String(longName));
        eMMa.trackEvent(app, "");
        settle();

        // The 300-character name arrives cut to its first 255, and the empty name sends no event
        // at all.
        assertEquals(Arrays.asList("emma_start_session", new String(longName, 0, 255)), events());
        // An app that never starts the push system is not registered with the push service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void lastStopStoresSessionTimeSendsEndAndLaterUpdatesCarryIt() throws Exception {
        startSession();
        Activity first = startActivity(Activity.class);
        Activity second = startActivity(Activity.class);
        // A short pause so the measured session time is above zero.
        Thread.sleep(30);

        // Only one of two started activities stops, which is not the last stop, so no end event
        // yet.
        eMMa.onStop(second);
        settle();
        assertFalse(events().contains("emma_end_session"));
        eMMa.onStop(first);
        // The updateuser sent after the last stop must carry an emma_session_time above zero.
        eMMa.trackExtraUserInfo(first, Collections.singletonMap("plan", "gold"));
        settle();

        assertTrue(events().contains("emma_end_session"));
        assertTrue(Double.parseDouble(last("updateuser").getString("emma_session_time")) > 0);
    }

    @Test
    public void laterStartKeepsUdidUpdatesUserAndStartsSession() throws Exception {
        startSession();
        String udid = last("newuser").getString("udid");

        newProcess();
        startSession();

        // Only the first run sends newuser; the restart sends updateuser with the stored udid
        // instead.
        assertEquals(1, backend.received("newuser").size());
        JSONObject update = last("updateuser");
        assertEquals(udid, update.getString("udid"));
        assertEquals("yes", update.getString("emma_retrieve"));
        assertEquals(Arrays.asList("emma_start_session", "emma_start_session"), events());
    }

    @Test
    public void launchRequestsArriveOnceAndKeptOnesSurviveOfflineAndScreenlessStarts() throws Exception {
        // Port 1 on loopback takes no requests, so events tracked while this base is set stay
        // unsent.
        String offline = "http://127.0.0.1:1/ws/";
        eMMa.starteMMaSession(app, APP_KEY);
        eMMa.setAPIeMMaURL(backend.base());
        startActivity(Activity.class);
        eMMa.trackEvent("first launch");
        settle();
        assertEquals(1, Collections.frequency(events(), "first launch"));

        eMMa.setAPIeMMaURL(offline);
        eMMa.trackEvent("offline purchase intent");
        settle();
        assertFalse(events().contains("offline purchase intent"));

        // The next start is offline too, then one starts with no activity, offline as well.
        newProcess();
        eMMa.starteMMaSession(app, APP_KEY);
        eMMa.setAPIeMMaURL(offline);
        startActivity(Activity.class);
        settle();
        eMMa.trackEvent("second offline run");
        settle();
        // Then a start with no activity, still offline; requests kept from earlier runs must
        // survive it too.
        newProcess();
        eMMa.starteMMaSession(app, APP_KEY);
        eMMa.setAPIeMMaURL(offline);
        settle();

        newProcess();
        eMMa.starteMMaSession(app, APP_KEY);
        // Back online, each event kept from the offline runs is expected exactly once.
        eMMa.setAPIeMMaURL(backend.base());
        startActivity(Activity.class);
        // Requests of the new run go on from the stored counter, so none takes a kept entry's key.
        for (int i = 0; i < 6; i++) {
            eMMa.trackEvent("new run " + i);
        }
        settle();

        assertEquals(1, Collections.frequency(events(), "offline purchase intent"));
        assertEquals(1, Collections.frequency(events(), "second offline run"));
        // The sixth new-run event arriving once shows it did not replace or collide with a kept
        // entry.
        assertEquals(1, Collections.frequency(events(), "new run 5"));
    }

    @Test
    public void failingRequestIsResentAtMostThreeTimes() throws Exception {
        startSession();
        startActivity(Activity.class);
        // The backend first answers trackevent with an empty body, then fails it outright.
        backend.data().put("empty_operations", new JSONArray().put("trackevent"));
        eMMa.trackEvent("answered with no body");
        settle();
        backend.data().remove("empty_operations");
        backend.data().put("failing_operations", new JSONArray().put("trackevent"));

        eMMa.trackEvent("always failing");
        settle();
        // Runs RetryTimerTask five times by hand, through reflection, in place of the SDK's timer.
        Class<?> timerPass = Class.forName("com.solvalio.android.eMMaBaseSDK$RetryTimerTask");
        java.lang.reflect.Constructor<?> c = timerPass.getDeclaredConstructor();
        c.setAccessible(true);
        for (int pass = 0; pass < 5; pass++) {
            ((Runnable) c.newInstance()).run();
            settle();
        }

        // Four arrivals each: the first send plus three resends, even after five passes. The
        // empty-body answer is counted the same way, so it is treated as a failure.
        assertEquals(4, Collections.frequency(events(), "always failing"));
        assertEquals(4, Collections.frequency(events(), "answered with no body"));
    }

    @Test
    public void answer666DisablesUntilTheKeyChanges() throws Exception {
        // The backend treats this key as disabled.
        backend.data().put("disabled_app_keys", new JSONArray().put(APP_KEY));
        startSession();
        startActivity(Activity.class);
        int before = backend.received().size();

        eMMa.trackEvent("while disabled");
        newProcess();
        startSession();
        // After the restart with the same key, no request at all reaches the backend.
        assertEquals(before, backend.received().size());

        newProcess();
        // A different key sends again: its start event carries apiUser "otherUser".
        eMMa.starteMMaSession(app, "otherUser123456789");
        eMMa.setAPIeMMaURL(backend.base());
        settle();
        java.util.List<EmmaBackend.Request> events = backend.received("trackevent");
        EmmaBackend.Request start = events.get(events.size() - 1);
        assertEquals("emma_start_session", start.json.getString("eventName"));
        assertEquals("otherUser", start.fields.get("apiUser"));
    }

    @Test
    public void debugLogAndVersion() {
        eMMa.setDebuggerOutput(true);
        startSession();
        assertFalse(ShadowLog.getLogsForTag("eMMa").isEmpty());
        assertEquals("2.5.9.1", eMMa.getSDKVersion());
    }
}
