/*
 * Classifies a url string by its scheme alone, so callers can tell web pages from deeplinks.
 */
package io.emma.android.utils;

import android.net.Uri;

public class EMMAUrlUtils {

    /**
     * True for http and https addresses. Any other scheme (market://, an app's own scheme) is a
     * deeplink, and null is no address at all.
     */
    public static boolean isWebAddress(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
