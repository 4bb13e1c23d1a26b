/*
 * Runs the example app through one start and stop under Robolectric, then prints what the backend
 * replacement recorded and what the screen ended up showing. startBackend sets the example.api.url
 * property, which ShopApp.onCreate reads, so it has to run before the application starts. run
 * waits twice by polling the main looper. The first wait is for the start-up work: the web view
 * check, the coupons text and an added WebView. The second is for the session-end event that
 * stopping sends.
 */
package example;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import emmastub.EmmaBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app under Robolectric, with the SDK's manifest, against the backend
 * replacement, and prints what the replacement received and what the activity shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ShopApp.class)
public class ExampleRun {

    private static EmmaBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new EmmaBackend();
        // ShopApp.onCreate points the SDK at whatever url base this property holds.
        System.setProperty("example.api.url", backend.base());
    }

    @Test
    public void run() throws Exception {
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class).setup();
        ShopActivity activity = controller.get();
        // All three must hold at once: the web view check reached the replacement, the coupons
        // callback put text on screen, and a WebView sits somewhere in the window's views.
        waitFor(() -> !backend.received("checkwebview").isEmpty() && activity.couponsView.getText().length() > 0
                && webView(activity.getWindow().getDecorView()) != null);
        // Stopping runs ShopActivity.onStop, whose eMMa.onStop call is what the next wait looks
        // for, as a trackevent with eventName emma_end_session.
        controller.pause().stop();
        waitFor(() -> backend.received("trackevent").stream().anyMatch(r -> "emma_end_session".equals(r.json.optString("eventName"))));

        System.out.println("The replacement received:");
        for (EmmaBackend.Request request : backend.received()) {
            System.out.println("  " + request.operation + " " + request.json);
        }
        System.out.println("The activity shows:");
        System.out.println("  coupons: " + activity.couponsView.getText().toString().replace("\n", ", "));
        WebView promo = webView(activity.getWindow().getDecorView());
        System.out.println("  web view promo: " + (promo == null ? "none" : shadowOf(promo).getLastLoadedUrl()));
        backend.stop();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds, running queued main-looper tasks
     * each round; it returns without failing if the condition never holds, and idles once more at
     * the end.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree that returns the first WebView met, or null.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
