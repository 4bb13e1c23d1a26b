package com.solvalio.android;

/**
 * Receives the URL whenever a link is followed from the web view.
 */
public interface eMMaWebViewInterface {
    // Event triggered on webview click.
    public void oneMMaWebviewClick(String url);
}
