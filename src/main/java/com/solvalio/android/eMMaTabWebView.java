/*
 * Activity that shows one web view built by eMMaWebView for the intent's url extra, placed under
 * an inflated top-bar layout when a topBar extra is present. The promoId extra is reported once as
 * a click for communication id 3 on the first resume, and the back key goes to the onBack extra
 * when one was passed.
 */
package com.solvalio.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class eMMaTabWebView extends FragmentActivity {

    private final int communicationId = 3;
    private eMMaOnBackInterface onBack;

    private String promoId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry extras, as getExtras() is dereferenced here and below without a
        // null check.
        String url = getIntent().getExtras().getString("url");
        if (getIntent().getExtras().containsKey("onBack")) {
            onBack = (eMMaOnBackInterface) getIntent().getExtras().get("onBack");
        }
        // A recreated screen has reported its click already.
        promoId = savedInstanceState == null ? getIntent().getStringExtra("promoId") : null;

        WebView webview = eMMaWebView.getWebView(this, url, null, false, true);

        View v = null;
        if(getIntent().getExtras().containsKey("topBar")) {

            v = new LinearLayout(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ((LinearLayout)v).setLayoutParams(params);
            ((LinearLayout)v).setOrientation(LinearLayout.VERTICAL);

            // topBar is read as an Integer layout resource id and inflated without a parent.
            View topBar = LayoutInflater.from(this).inflate((Integer)getIntent().getExtras().get("topBar"), null);
            ((LinearLayout)v).addView(topBar);

            ((LinearLayout)v).addView(webview);
        } else {
            v = webview;
        }

        setContentView(v);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reported on the first resume only.
        if (promoId != null) {
            eMMaBaseSDK.onCommunicationClicked(communicationId, promoId);
            promoId = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The callback replaces the default back handling, so it alone decides whether this
        // activity finishes.
        if (onBack != null) {
            eMMaBaseSDK.Log("Custom back method");
            onBack.onBack(this);
        } else {
            super.onBackPressed();
        }
    }
}
