/*
 * Fragment whose view is the SDK web view loaded with its "url" argument, and which reports a
 * click each time it resumes. promoId is shared static state: every instance reports the same last
 * id, and nothing is reported while it is null.
 */
package com.solvalio.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment showing the fragment promo that eMMaPromoFragmentInterface.onAddeMMaTab handed to the
 * activity: the web view for the "url" argument.
 */
public class eMMaFragmentWebView extends Fragment {

    /**
     * The communication id that onResume sends with the click.
     */
    private final int communicationId = 3;

    /**
     * The id of the last fragment promo, set by eMMaBaseSDK before it hands the promo on.
     */
    public static String promoId;

    private View webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be set before the fragment is added, since getArguments() is read
        // without a check; the previous view, null on first creation, is passed back to
        // eMMaWebView.inflate.
        webView = eMMaWebView.inflate(webView, getActivity(), getArguments().getString("url"));
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs on every return to the fragment, so each return sends another click.
        if (promoId != null) {
            eMMaBaseSDK.onCommunicationClicked(communicationId, promoId);
        }
    }
}
