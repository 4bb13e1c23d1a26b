/*
 * Builds a banner view that shows a promotion as a web page and, when tapped, either opens a
 * full-size in-app web view or follows a deep link. The constructor checks a per-promotion show
 * count in shared preferences, then sizes and positions the banner. When the link is a web
 * address, it also builds a hidden full-size web view with a close button. A Handler then
 * alternates showBanner and hideBanner, counting each showing through checkTimesBanner, until the
 * limit stops the cycle. onDetachedFromWindow cancels the queued steps, and close() removes and
 * destroys the web views.
 */
package com.solvalio.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import io.emma.android.EMMADeeplinkController;
import io.emma.android.exceptions.EMMADeeplinkException;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;

class eMMaBanner extends FrameLayout {

    private WebView banner;
    private WebView web;
    private RelativeLayout webview;
    private Handler handler;
    /**
     * Set by the constructor's read-only count check; when false the constructor returns before
     * adding any view or starting the Handler, so this view stays empty.
     */
    boolean shouldShow = false;
    private String idPromo;
    /**
     * Seconds the banner stays visible, then seconds it stays hidden, per cycle; both are
     * multiplied by 1000 for postDelayed.
     */
    private float timeShowing;
    private float timeBetween;
    /**
     * Maximum number of counted showings for this promotion; 0 means no limit in checkTimesBanner.
     */
    private int timesToShow;

    /**
     * Id reported to eMMaBaseSDK with each tap that opens the in-app web view.
     */
    private final int communicationId = 5;

    /**
     * Both WebViews are detached before destroy(), and the fields are then nulled, so a second
     * call finds nulls and does nothing.
     */
    void close(){
        if (banner != null){
            removeView(banner);
            banner.destroy();
        }
        if (webview != null){
            webview.removeAllViews();
            if (web != null){
                web.destroy();
            }
            removeView(webview);
        }

        banner = null;
        web = null;
        webview = null;
    }

    eMMaBanner(final Context context, final String webviewUrl, String bannerSPUrl, String bannerTBUrl, Button closeButton, final eMMaWebViewInterface ewi,
               float timeShowing, float timeBetween, int timesToShow,
               int position, final int showOnNavigator, int marginBottomY, int marginTopY, String idPromo) {
        super(context);

        this.idPromo = idPromo;
        this.idPromo = idPromo;
        this.timeBetween = timeBetween;
        this.timeShowing = timeShowing;
        this.timesToShow = timesToShow;

        // Passing false only reads the count; the first real showing is counted later by
        // showBanner. Example: with timesToShow 3 and a stored count of 3 this is false and
        // nothing is built.
        shouldShow = checkTimesBanner(false);
        if (!shouldShow){
            return;
        }
        // Gravity for banner
        int gravity = Gravity.CENTER_HORIZONTAL;
        // Any position above zero anchors the banner to the bottom; zero or a negative value
        // anchors it to the top.
        gravity = (position > 0) ? (gravity | Gravity.BOTTOM) : (gravity | Gravity.TOP);

        // Element selection: without a mobile link, or on a tablet with a tablet link, use the tablet banner
        boolean useMobile, isTablet;
        // && binds tighter than ||, so the tablet banner is chosen when there is no mobile URL, or
        // when a tablet URL exists and the device passes isTabletDevice. Example: both URLs set on
        // a phone gives mobile, while only a tablet URL on a phone still gives tablet.
        isTablet = bannerSPUrl == null || bannerTBUrl != null && eMMaBanner.isTabletDevice(context);
        useMobile = !isTablet;

        String banUrl; // Banner url
        banUrl = (useMobile) ? bannerSPUrl : bannerTBUrl;

        // Banner sizes
        int bannerWidth, bannerHeight;
        if (useMobile) { // Mobile Banner
            bannerWidth = 320;
            bannerHeight = 50;
        } else { // Tablet Banner
            bannerWidth = 768;
            bannerHeight = 90;
        }

        int densityDpi = getResources().getDisplayMetrics().densityDpi;

        // Sizes are in dp and become pixels through densityDpi/160, truncated by the cast. At 480
        // dpi the mobile 320x50 becomes 960x150; at 320 dpi the tablet 768x90 becomes 1536x180.
        bannerWidth = 	(int)( bannerWidth *(densityDpi / 160f));
        bannerHeight = 	(int)( bannerHeight *(densityDpi / 160f));

        // LayoutParams for banner
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bannerWidth, bannerHeight, gravity);
        // Margins are used as given, in pixels, with no density scaling.
        params.bottomMargin = marginBottomY;
        params.topMargin = marginTopY;

        banner = eMMaWebView.getWebView(context, banUrl, null, true, false);
        // Down, move and cancel are consumed so only the release acts, and returning true keeps
        // the WebView from handling the touch itself.
        banner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_CANCEL:
                        return true;
                    case MotionEvent.ACTION_UP:
                        // This is the same test that builds the in-app web view in the
                        // constructor, so webview is non-null whenever this branch calls
                        // setWebviewVisibility.
                        if (EMMAUrlUtils.isWebAddress(webviewUrl) && showOnNavigator == 0){ // Show eMMa webview
                            setWebviewVisibility(VISIBLE);
                            eMMaBaseSDK.onCommunicationClicked(communicationId, eMMaBanner.this.idPromo);
                        }else { //open deeplink
                            // Any other URL, or a web URL with showOnNavigator set, goes to the
                            // deep link controller; a failure there is only logged.
                            EMMADeeplinkController deeplinkController = new EMMADeeplinkController(getContext());
                            try {
                                deeplinkController.startDeeplink(webviewUrl);
                            } catch (EMMADeeplinkException e) {
                                EMMALog.e(this.getClass().getName(), "Error opening deeplink on banner");
                            }

                        }


                        return true;
                }
                return false;
            }
        });
        banner.setBackgroundColor(Color.TRANSPARENT);
        // Starts hidden; showBanner makes it visible.
        banner.setVisibility(View.GONE);
        addView(banner, params);


        if (EMMAUrlUtils.isWebAddress(webviewUrl) && showOnNavigator == 0) { // If is not a valid url, we don't show the webview
            // Container for the eMMa webview and its close button
            webview = new RelativeLayout(context);

            web = eMMaWebView.getWebView(context, webviewUrl, ewi, true, true); // EMMA's webview
            LayoutParams webviewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            // WebView button
            if (closeButton == null) { // If we have no button, we create the default one
                closeButton = new Button(context);
                closeButton.setText("X");
            }
            // Only the container is hidden here; the next banner tap calls setWebviewVisibility,
            // which shows the container and all its children again.
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webview != null) {
                        webview.setVisibility(View.GONE);
                    }
                }
            });

            // Positioning the close button
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE, which turns the rule on.
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            // Raw pixels: 5 px from the top and right edges.
            rlp.setMargins(0, 5, 5, 0);
            closeButton.setLayoutParams(rlp);

            // Adding elements
            webview.addView(web, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            webview.addView(closeButton);
            // Added after the banner, so the full-size container is drawn above it.
            addView(webview, webviewParams);
            setWebviewVisibility(GONE);
        }

        // Starting the banner show-hide cycle
        handler = new Handler();
        // new Handler() binds to the Looper of the constructing thread, so the constructor must
        // run on a thread that has one. post runs showBanner on the next pass, which counts and
        // shows the first display.
        handler.post(showBanner);

    }

    /**
     * Counts this showing and makes the banner visible; once the count limit is reached it does
     * nothing and the cycle ends. With timeShowing or timeBetween at 0, no hide is scheduled, so
     * the banner stays shown after a single counted showing.
     */
    private Runnable showBanner = new Runnable() {
        public void run() {
            if (checkTimesBanner(true)){
                eMMaBaseSDK.Log("Showing banner");
                banner.setVisibility(View.VISIBLE);
                if (timeShowing > 0 && timeBetween > 0) {
                    handler.postDelayed(hideBanner, (long) (timeShowing * 1000));
                }
            }

        }
    };
    /**
     * Hides the banner and queues the next showBanner after timeBetween seconds; for example, 1.5
     * gives a delay of 1500 ms.
     */
    private Runnable hideBanner = new Runnable() {
        public void run() {
            eMMaBaseSDK.Log("Hiding banner");
            banner.setVisibility(View.GONE);
            handler.postDelayed(showBanner, (long)(timeBetween * 1000));
        }
    };

    /**
     * Reads the stored count under a key built from idPromo and decides whether the banner may
     * show. Only when increaseTimesSeen is true and the answer is yes is the new count written,
     * with a synchronous commit. Trace with timesToShow 2: no key gives count 1 and shows; stored
     * 1 becomes 2 and shows; stored 2 fails 2 < 2 and returns false.
     */
    private boolean checkTimesBanner(boolean increaseTimesSeen){
        SharedPreferences sp = getContext().getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        String idPromoTreated = "eMMa_promoBanner_" + idPromo;
        int timesSaved = 1;
        boolean isPromoToBeShown = false;

        if (sp.contains(idPromoTreated)){ //If contains, this is not first time
            timesSaved = sp.getInt(idPromoTreated, 1);
            if (timesToShow == 0 || timesSaved < timesToShow){
                timesSaved++;
                isPromoToBeShown = true;
            }

        }else{ // This is the first time our banner is shown
            timesSaved = 1;
            isPromoToBeShown = true;
        }

        if (increaseTimesSeen && isPromoToBeShown) {
            SharedPreferences.Editor e = sp.edit();
            e.putInt(idPromoTreated, timesSaved);
            e.commit();
            eMMaBaseSDK.Log("Banner " + idPromo + " shown " + timesSaved + " times.");
        }
        if (!isPromoToBeShown){
            eMMaBaseSDK.Log("Banner " + idPromo + " reached max times to be shown: " + timesSaved);
        }


        return isPromoToBeShown;
    }

    /**
     * webview must already exist. The container and each child (the WebView and the close button)
     * get the same visibility.
     */
    private void setWebviewVisibility(int v) {
        // The WebView and its buttons are within same layout
        this.webview.setVisibility(v);
        for (int i = 0; i < this.webview.getChildCount(); i++) {
            View view = this.webview.getChildAt(i);
            view.setVisibility(v);
        }
    }

    /**
     * Counts as a tablet only when the screen size class is XLARGE and the density is one of the
     * listed buckets; any other density gives false. The context is cast to Activity, so on an
     * XLARGE screen any other Context type throws ClassCastException.
     */
    private static boolean isTabletDevice(Context activityContext) {
        // Verifies if the Generalized Size of the device is XLARGE to be
        // considered a Tablet
        boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // If XLarge, checks the Generalized Density
        if (xlarge) {
            DisplayMetrics metrics = new DisplayMetrics();
            Activity activity = (Activity) activityContext;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // mdpi = 160, hdpi = 240, tvdpi = 213, xhdpi = 320, xxhdpi = 480
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {

                return true;
            }
        }
        return false;
    }

    /**
     * Cancels both queued steps so neither touches the banner after detach; handler is null when
     * the constructor returned early.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (handler != null) {
            if (banner != null) {
                banner.setVisibility(View.GONE);
            }
            handler.removeCallbacks(hideBanner);
            handler.removeCallbacks(showBanner);
        }
        super.onDetachedFromWindow();
    }


}
