/*
 * Base class for the job tests, giving each test a fresh loopback EmmaBackend, the Robolectric
 * application and the SDK's static state reset as a new process would have it. AsyncTask work is
 * caught in a queue instead of running at once, so a test can call setAPIeMMaURL after starting
 * the session before any request leaves. settle then runs that queue and the main looper together
 * until both are empty. The other helpers read what the backend received and search an activity's
 * view tree.
 */
package com.solvalio.android;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import emmastub.EmmaBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for the job tests: the backend replacement on loopback, the SDK's background
 * tasks run when the test lets them (so the app can set the url base first, as it does), and the
 * SDK's static state as a fresh process has it.
 */
public abstract class SdkHarness {

    static final String APP_KEY = "demoUser123456789";
    /**
     * Classes whose static, non-final fields newProcess resets.
     */
    static final Class<?>[] STATEFUL = {eMMaBaseSDK.class, eMMaSessionManager.class, SecurityManager.class,
            eMMaWebViewManager.class, eMMaWebView.class, eMMaStripManager.class, eMMaFragmentWebView.class};
    /**
     * Static so it outlives each test instance: a field's value is recorded the first time
     * newProcess sees it, and that same value is restored on every later reset.
     */
    private static final Map<Field, Object> initialState = new HashMap<>();

    protected EmmaBackend backend;
    protected Application app;
    /**
     * Filled by the executor installed in newProcess and drained only by settle.
     */
    private final ArrayDeque<Runnable> background = new ArrayDeque<>();

    @Before
    public void startDevice() throws Exception {
        // Resets before the backend and app are set, so statics from an earlier test don't leak
        // into this one.
        newProcess();
        backend = new EmmaBackend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopDevice() {
        backend.stop();
    }

    /** The SDK's statics as a new process of the app has them; the app's stored data stays. */
    protected void newProcess() throws Exception {
        // The SDK's timer is cancelled first so tasks scheduled by the old process cannot fire
        // after the reset.
        Timer timer = (Timer) field(eMMaBaseSDK.class, "timer").get(null);
        if (timer != null) {
            timer.cancel();
        }
        for (Class<?> type : STATEFUL) {
            for (Field f : type.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    // A field typed as its own class holds a single instance; it gets a new object
                    // from the no-arg constructor instead of a recorded value.
                    if (f.getType() == type) {
                        Constructor<?> c = type.getDeclaredConstructor();
                        c.setAccessible(true);
                        f.set(null, c.newInstance());
                    } else {
                        if (!initialState.containsKey(f)) {
                            initialState.put(f, f.get(null));
                        }
                        // Restores the same object recorded earlier, not a copy, so a mutable
                        // value keeps any changes made to it.
                        f.set(null, initialState.get(f));
                    }
                }
            }
        }
        // Work queued by the old process is dropped, and from here on tasks are only collected
        // until settle runs them.
        background.clear();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    /** The app's start: the session with its key, then the url base of the replacement. */
    protected void startSession() {
        eMMa.starteMMaSession(app, APP_KEY);
        eMMa.setAPIeMMaURL(backend.base());
        settle();
    }

    /** Runs the SDK's background work and the main looper until neither has anything left. */
    protected void settle() {
        // Each round idles the main looper, then runs every queued task, since tasks can post to
        // the looper and looper work can queue tasks. It returns once the looper is idle with
        // nothing queued, or silently after 50 rounds.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (background.isEmpty()) {
                return;
            }
            while (!background.isEmpty()) {
                Runnable task = background.poll();
                // Each task runs on its own thread and is joined for at most 30 seconds; a task
                // still running then does not fail the test, and the loop moves on.
                Thread worker = new Thread(task);
                worker.start();
                try {
                    worker.join(30000);
                } catch (InterruptedException e) {
                    // An interrupted wait fails the test.
                    throw new AssertionError(e);
                }
            }
        }
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    protected List<String> operations() {
        List<String> ops = new ArrayList<>();
        for (EmmaBackend.Request r : backend.received()) {
            ops.add(r.operation);
        }
        return ops;
    }

    /** The json of the last request of that operation, null when none arrived. */
    protected JSONObject last(String operation) {
        List<EmmaBackend.Request> list = backend.received(operation);
        return list.isEmpty() ? null : list.get(list.size() - 1).json;
    }

    protected List<String> events() {
        List<String> names = new ArrayList<>();
        for (EmmaBackend.Request r : backend.received("trackevent")) {
            // optString gives an empty string for a trackevent that carries no eventName.
            names.add(r.json.optString("eventName"));
        }
        return names;
    }

    protected <T extends Activity> T startActivity(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        // Robolectric's setup does not make the SDK's lifecycle calls, so onStart is called here
        // by hand.
        eMMa.onStart(activity);
        return activity;
    }

    /**
     * Depth-first: returns the view itself or the first match in child order, or null when the
     * tree has none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
