/*
 * Configures the SDK once per process: debug output off, the session started with the app key,
 * then the API url taken from the example.api.url system property that ExampleRun sets.
 */
package example;

import android.app.Application;

import com.solvalio.android.eMMa;

/**
 * The example app's Application: it starts the SDK's session, then points the SDK at the backend
 * replacement whose url base the runner passes in the "example.api.url" property.
 */
public class ShopApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        eMMa.setDebuggerOutput(false);
        eMMa.starteMMaSession(this, "shopUser123456789");
        eMMa.setAPIeMMaURL(System.getProperty("example.api.url"));
    }
}
