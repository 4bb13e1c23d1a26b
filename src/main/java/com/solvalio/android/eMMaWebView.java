/*
 * Builds configured WebViews (JavaScript on, no cache, optional zoom) and routes the URLs they
 * open. A touch listener sets a static flag, and the client reports a click with communication id
 * 2 and the static campaignId only when that flag is set, clearing it at once. Market links open
 * externally, scheme URLs go to eMMaBaseSDK's handler, and other non-web addresses are tried as
 * deeplinks. Anything else loads inside the view. Both static fields are shared by every web view
 * this class creates.
 */
package com.solvalio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import io.emma.android.EMMADeeplinkController;
import io.emma.android.exceptions.EMMADeeplinkException;
import io.emma.android.utils.EMMAUrlUtils;

/***
 *
 * Main class manager to show any web view object.
 *
 */
public class eMMaWebView {

    private final static int communicationId = 2;

    @SuppressLint("SetJavaScriptEnabled")
    static WebView getWebView(Context context, String url, eMMaWebViewInterface ewi, boolean invisible, boolean withZoom) {
        // Passes a null promo id, so campaignId keeps its current value.
        return getWebView(context, url, ewi, invisible, withZoom, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static WebView getWebView(Context context, String url, eMMaWebViewInterface ewi, boolean invisible, boolean withZoom, String idPromo) {

        WebView webview = new WebView(context);
        // campaignId is assigned here only while null: the first non-null idPromo is kept, and
        // later ids passed here do not replace it.
        if (campaignId == null) {
            if (idPromo != null) {
                campaignId = idPromo;
            } else {
                campaignId = null;
            }
        }

        final ProgressDialog progressBar = null;
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // The client receives the caller's context, which it uses to build the deeplink controller
        // for non-web URLs.
        webview.setWebViewClient(new eMMaWebViewCliente(progressBar, alertDialog, ewi, context));

        webview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With zoom, pinch zoom is enabled but the on-screen buttons are hidden from API 11, and
        // wide viewport with overview mode fits the page to the screen width.
        if (withZoom) {
            webview.getSettings().setBuiltInZoomControls(true);
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                webview.getSettings().setDisplayZoomControls(false);
            }
            webview.getSettings().setSupportZoom(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
        }
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // LOAD_NO_CACHE sends every load to the network.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webview.loadUrl(url);
        webview.requestFocus(View.FOCUS_DOWN);

        // Returning false leaves the event to the WebView itself. A down or up sets the shared
        // flag, so only a navigation that follows a touch is reported as a click.
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        webTouched = true;
                        break;
                }
                return false;
            }
        });

        return webview;
    }

    /**
     * Shared by every web view this class builds; it is the id reported with each click.
     */
    public static String campaignId;

    private static boolean webTouched = false;

    /**
     * Reuses the given view or builds a zoomable one, then detaches it from any parent so the
     * caller can add it to a new container, since addView rejects a child that already has a
     * parent.
     */
    public static View inflate(View v, Context ctx, String url){
        if (v == null) {
            v = getWebView(ctx, url, null, false, true);
        }

        if (v.getParent() != null) {
            ((ViewManager)v.getParent()).removeView(v);
        }
        return v;
    }


    private static class eMMaWebViewCliente extends WebViewClient {

        private ProgressDialog progressBar;
        private AlertDialog alertDialog;
        private eMMaWebViewInterface ewvi;
        private Context context;

        public eMMaWebViewCliente(ProgressDialog pd, AlertDialog ad, eMMaWebViewInterface ewi) {
            super();
            progressBar = pd;
            alertDialog = ad;
            ewvi = ewi;
        }

        public eMMaWebViewCliente(ProgressDialog pd, AlertDialog ad, eMMaWebViewInterface ewi, Context ctx) {
            super();
            progressBar = pd;
            alertDialog = ad;
            ewvi = ewi;
            context = ctx;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The page URL is also offered to the scheme handler, which reports the click and
            // closes the web view; the flag is cleared with it.
            if (eMMaBaseSDK.richPushUrlWithSchemeWebView(view.getContext(), view, url, webTouched, campaignId, communicationId, ewvi)) {
                webTouched = false;
            }
        }


        /**
         * Always returns true, so the WebView never navigates on its own. URLs are tried in order
         * as market link, scheme URL, then deeplink. Anything left, including a deeplink that
         * fails to open, is loaded here with loadUrl.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            eMMaBaseSDK.Log("SCHEMA URL " + url);
            if (url != null && (url.startsWith("market://"))) {

                eMMaBaseSDK.Log("startview: link to Google Play");
                // The market link opens in another app, and a pending touch turns it into one
                // reported click.
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                if (webTouched && campaignId != null) {
                    webTouched = false;
                    eMMaBaseSDK.onCommunicationClicked(communicationId, campaignId);
                }
                if (ewvi != null) {
                    ewvi.oneMMaWebviewClick(url);
                }
                return true;
            } else if (eMMaBaseSDK.richPushUrlWithSchemeWebView(view.getContext(), view, url, webTouched, campaignId, communicationId, ewvi)) {
                // Handled url: its click is reported and the web view closed
                webTouched = false;
                return true;
            } else if (!EMMAUrlUtils.isWebAddress(url)) {
                // Try to handle the URL as a deeplink
                EMMADeeplinkController deeplinkController = new EMMADeeplinkController(context);

                try {
                    deeplinkController.startDeeplink(url);
                    // Deeplink started successfully
                    return true;
                } catch (EMMADeeplinkException e) {
                    eMMaBaseSDK.Log("Detected a deeplink URL but can't open it: " + url);
                }
            }
            view.loadUrl(url);

            // Clearing the flag while reporting limits each touch to at most one click report.
            if (webTouched && campaignId != null) {
                webTouched = false;
                eMMaBaseSDK.onCommunicationClicked(communicationId, campaignId);
            }

            if (ewvi != null) {
                ewvi.oneMMaWebviewClick(url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }
            // Show webview (in case it was hidden)
            ViewParent parent = view.getParent();
            // A parent hidden while its page loads becomes visible once a page finishes.
            if (parent != null && parent instanceof View) {
                ((View) parent).setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            eMMaBaseSDK.Log("Error " + errorCode + " loading url: " + failingUrl + " on WebView. Descrpition: " + description);
        }

    }

}
