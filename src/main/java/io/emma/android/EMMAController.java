/*
 * Holds the application context and creates one EMMAWebViewController at construction, handing
 * that same instance to every caller of getWebViewController.
 */
package io.emma.android;

import android.content.Context;

public class EMMAController {
    private EMMAWebViewController webViewController;
    private Context applicationContext;

    public EMMAController(Context applicationContext) {
        this.applicationContext = applicationContext;
        this.webViewController = new EMMAWebViewController();
    }

    public EMMAWebViewController getWebViewController() {
        return this.webViewController;
    }

}
