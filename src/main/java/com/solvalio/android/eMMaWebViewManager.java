package com.solvalio.android;

import java.util.List;

/**
 *
 * SingletonClass for use information of webview in the events
 */
class eMMaWebViewManager {

    // SingletonObject:begin

    private static eMMaWebViewManager ourInstance = new eMMaWebViewManager();
    public static eMMaWebViewManager getInstance() {
        return ourInstance;
    }

    private eMMaWebViewManager() {
    }

    // SingletonObject:end

    /**
     * Use for control the scheme url observing State
     */
    private List<String> schemesUrl;

    /**
     * Returns the stored list itself, which is null until set.
     */
    public List<String> getSchemesUrl() {
        return schemesUrl;
    }

    /**
     * Keeps the caller's list reference; later changes to that list show here.
     */
    public void setSchemesUrl( List<String> schemesUrl ) {
        this.schemesUrl = schemesUrl;
    }

}
