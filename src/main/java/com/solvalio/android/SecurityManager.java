/*
 * Decides whether a URL may be opened by the SDK, using one shared instance. With no whitelist
 * set, every URL passes; once setWhitelist is called, a URL passes if its host belongs to one of
 * the built-in domains or if it matches a configured whitelist entry.
 */
package com.solvalio.android;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Internal class to check ad urls.
 */
class SecurityManager {

    private static SecurityManager ourInstance = new SecurityManager();

    public static SecurityManager getInstance() {
        return ourInstance;
    }

    private List<String> whitelist;

    private List<String> emmaDomains = Arrays.asList(
            "emma.io",
            "emmasolutions.net",
            "powlink.io"
    );

    private SecurityManager() {
    }

    private Boolean checkEMMADomain(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        for (String domain : emmaDomains) {
            // The leading dot keeps look-alike hosts out: "api.emma.io" matches "emma.io", but
            // "notemma.io" does not.
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    public void setWhitelist(List<String> whitelist) {
        this.whitelist = whitelist;
    }

    public Boolean urlInWhitelist(String url) {
        // A null whitelist, a null URL or an empty URL all pass, so the check only restricts once
        // a list is set and a URL is given.
        if (whitelist == null || url == null || url.equals("")) {
            // Whitelist not enabled
            return true;

        } else {

            // Check emma domain always
            if (checkEMMADomain(url)) {
                return true;

                // If not, check the config whitelist
            } else {

                for (String urlWhitelisted : whitelist) {

                    // An entry with a host matches only urls on that same host.
                    String host = Uri.parse(urlWhitelisted).getHost();
                    if (url.startsWith(urlWhitelisted) && (host == null || host.equalsIgnoreCase(Uri.parse(url).getHost()))) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

}
