/*
 * Robolectric tests of the promo formats. Each starts a session and opens a ContentActivity, then
 * checks the views the SDK adds under android.R.id.content and the requests the backend
 * replacement receives. serve changes what the replacement answers by storing a JSON object under
 * an operation name in its data map. Promos are located with find over the view tree. Time-based
 * ones are advanced with the main looper's idleFor.
 */
package com.solvalio.android;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web view, tab, fragment, ad ball, banner and strip promos, whitelist and url schemes. */
@RunWith(RobolectricTestRunner.class)
public class PromoJobTest extends SdkHarness {

    /**
     * Its content is an empty LinearLayout, so android.R.id.content starts with one child that
     * promos are added beside and strips pad.
     */
    public static class ContentActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new LinearLayout(this));
        }
    }

    /**
     * Takes the fragment promo: onAddeMMaTab stores the id, which carries the url, and the title
     * for the test to check.
     */
    public static class FragmentHost extends FragmentActivity implements eMMaPromoFragmentInterface {
        String url;
        String name;

        @Override
        public void onAddeMMaTab(String id, String title, String header, Integer priority) {
            url = id;
            name = title;
        }
    }

    private ContentActivity activity;

    /**
     * The session is started before the activity, so promo checks have both.
     */
    private ContentActivity started() {
        startSession();
        activity = startActivity(ContentActivity.class);
        return activity;
    }

    private void serve(String operation, String campaign) throws Exception {
        backend.data().put(operation, new JSONObject(campaign));
    }

    private String site() {
        return backend.base().replace("ws/", "");
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void webViewPromoWithParamsClosedByButtonAndCall() throws Exception {
        started();

        // The parameters are appended to the promo url as a query string, seen here as
        // ?source=home.
        eMMa.checkForWebview(activity, Collections.singletonMap("source", "home"));
        settle();
        WebView web = find(content(), WebView.class);
        assertEquals(site() + "promo/webview?source=home", shadowOf(web).getLastLoadedUrl());
        // The close button is the only Button in the content; clicking it removes the web view,
        // just as closeWebview does below.
        find(content(), Button.class).performClick();
        assertNull(find(content(), WebView.class));

        eMMa.checkForWebview(activity);
        settle();
        assertNotNull(find(content(), WebView.class));
        eMMa.closeWebview();
        assertNull(find(content(), WebView.class));
    }

    @Test
    public void webViewCapFiltersWhitelistAndDeeplink() throws Exception {
        started();
        // "times" 2 caps promo 201 at two showings, so three checks show it twice.
        serve("checkwebview", "{\"response\": {\"URL\": \"{base}promo/capped\", \"canClose\": 1, \"id\": \"201\", \"times\": \"2\"}}");
        int shown = 0;
        for (int i = 0; i < 3; i++) {
            eMMa.checkForWebview(activity);
            settle();
            shown += find(content(), WebView.class) != null ? 1 : 0;
            // Closing after each try keeps the next check from counting a web view left over from
            // before.
            eMMa.closeWebview();
        }
        assertEquals(2, shown);

        String promo = "{\"response\": {\"URL\": \"{base}promo/filtered\", \"canClose\": 1, \"id\": \"202\"}, \"FILTER_INFO\": ";
        serve("checkwebview", promo + "{\"OS_VERSION\": [\"Android 35\"], \"APP_VERSION\": [\"0.1\"]}}");
        eMMa.checkForWebview(activity);
        settle();
        assertNull(find(content(), WebView.class));
        serve("checkwebview", promo + "{\"AND\": false, \"OS_VERSION\": [\"Android 1\"], \"APP_VERSION\": [\"0.1\"]}}");
        eMMa.checkForWebview(activity);
        settle();
        assertNull(find(content(), WebView.class));
        serve("checkwebview", promo + "{\"AND\": false, \"OS_VERSION\": [\"Android 1\"], \"APP_VERSION\": [\"2.5.9.1\"]}}");
        eMMa.checkForWebview(activity);
        settle();
        assertNotNull(find(content(), WebView.class));
        eMMa.closeWebview();

        // The served url is still the replacement's page, which is not under the listed site, so
        // nothing shows.
        eMMa.setWhitelist(Collections.singletonList("https://shop.example.com/"));
        eMMa.checkForWebview(activity);
        settle();
        assertNull(find(content(), WebView.class));
        // A url that only begins with the same host text, shop.example.com.other.example, is
        // refused, while shop.example.com?deal=5 on the listed host is shown.
        eMMa.setWhitelist(Collections.singletonList("https://shop.example.com"));
        serve("checkwebview", "{\"response\": {\"URL\": \"https://shop.example.com.other.example/promo\", \"canClose\": 1, \"id\": \"204\"}}");
        eMMa.checkForWebview(activity);
        settle();
        assertNull(find(content(), WebView.class));
        serve("checkwebview", "{\"response\": {\"URL\": \"https://shop.example.com?deal=5\", \"canClose\": 1, \"id\": \"205\"}}");
        eMMa.checkForWebview(activity);
        settle();
        assertNotNull(find(content(), WebView.class));
        eMMa.closeWebview();
        // null clears the whitelist before the deeplink check.
        eMMa.setWhitelist(null);

        // A non-web scheme is opened as an activity intent with the url as its data, not as a web
        // view.
        serve("checkwebview", "{\"response\": {\"URL\": \"myshop://deal/5\", \"canClose\": 1, \"id\": \"203\"}}");
        eMMa.checkForWebview(activity);
        settle();
        assertEquals("myshop://deal/5", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(find(content(), WebView.class));
    }

    @Test
    public void tabPromoIsAddedToTheAppsTabHost() throws Exception {
        started();
        // A hand-built TabHost with the ids setup needs, tabs and tabcontent, plus a
        // LocalActivityManager, because the promo tab's content is an activity intent.
        TabHost host = new TabHost(activity, null);
        LinearLayout column = new LinearLayout(activity);
        TabWidget tabs = new TabWidget(activity);
        tabs.setId(android.R.id.tabs);
        FrameLayout tabContent = new FrameLayout(activity);
        tabContent.setId(android.R.id.tabcontent);
        column.addView(tabs);
        column.addView(tabContent);
        host.addView(column);
        activity.setContentView(host);
        LocalActivityManager manager = new LocalActivityManager(activity, false);
        manager.dispatchCreate(null);
        host.setup(manager);

        eMMa.checkForPromoOnTabHost(activity, host);
        settle();

        // The promo tab is found by its tag TAG_PROMO_EMMA and labelled Deals.
        TabHost.TabSpec promo = shadowOf(host).getSpecByTag("TAG_PROMO_EMMA");
        assertEquals("Deals", shadowOf(promo).getIndicatorLabel());
        Intent content = shadowOf(promo).getContentAsIntent();
        assertEquals(eMMaTabWebView.class.getName(), content.getComponent().getClassName());
        // The tab's intent is run as its own activity to check the page it loads and the
        // interaction report for campaign 102.
        eMMaTabWebView tab = Robolectric.buildActivity(eMMaTabWebView.class, content).setup().get();
        settle();
        assertEquals(site() + "promo/tab", shadowOf(find(tab.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        assertEquals("102", last("setcommunicationinteract").getString("emma_campaign_id"));
    }

    @Test
    public void fragmentPromoReachesTheActivityAndIsShownAndReported() throws Exception {
        startSession();
        FragmentHost host = Robolectric.buildActivity(FragmentHost.class).setup().get();

        eMMa.checkForPromoFragment(host);
        settle();
        assertEquals(site() + "promo/tab", host.url);
        assertEquals("Deals", host.name);

        // The test adds the fragment itself with the url the host received, as an app would;
        // commitNow creates its view at once.
        eMMaFragmentWebView fragment = new eMMaFragmentWebView();
        Bundle arguments = new Bundle();
        arguments.putString("url", host.url);
        fragment.setArguments(arguments);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();

        // The fragment's view is the web view, and its onResume sent communication id 3 with promo
        // id 102.
        assertEquals(host.url, shadowOf((WebView) fragment.getView()).getLastLoadedUrl());
        JSONObject click = last("setcommunicationinteract");
        assertEquals("3", click.getString("emma_communication_id"));
        assertEquals("102", click.getString("emma_campaign_id"));
    }

    @Test
    public void adBallIsAddedAndClosed() {
        started();

        eMMa.checkForAdBall(activity);
        settle();
        assertNotNull(find(content(), eMMaAdBall.class));

        // closeAdBall returns true here, where a ball was shown and gets removed.
        assertTrue(eMMa.closeAdBall());
        assertNull(find(content(), eMMaAdBall.class));
    }

    /**
     * Records each onBannerShow answer in order.
     */
    public static class BannerAnswers implements eMMaBannerInterface {
        final List<Boolean> answers = new ArrayList<>();

        @Override
        public void onBannerShow(boolean shown) {
            answers.add(shown);
        }
    }

    @Test
    public void bannerShowHideCycleAnswerCapAndError() throws Exception {
        started();
        BannerAnswers answers = new BannerAnswers();

        eMMa.checkForBanner(activity, answers);
        settle();
        eMMaBanner banner = find(content(), eMMaBanner.class);
        WebView bannerView = find(banner, WebView.class);
        assertEquals(View.VISIBLE, bannerView.getVisibility());
        // The banner cycles: visible, hidden after 5 seconds, visible again 10 seconds later.
        // onBannerShow is called once for the whole cycle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, bannerView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, bannerView.getVisibility());
        assertEquals(Collections.singletonList(true), answers.answers);
        assertTrue(eMMa.closeBanner());

        // Shown twice so far; the third check reaches the cap of 3 and the fourth is refused.
        eMMa.checkForBanner(activity, new BannerAnswers());
        // This second showing, added to the first, brings the count to two before the capped
        // check.
        settle();
        eMMa.closeBanner();
        BannerAnswers capped = new BannerAnswers();
        eMMa.checkForBanner(activity, capped);
        settle();
        // The capped check adds no banner and calls onBannerShow not even once.
        assertNull(find(content(), eMMaBanner.class));
        assertTrue(capped.answers.isEmpty());

        // Without a served checkbanner answer, the callback gets false.
        backend.data().remove("checkbanner");
        BannerAnswers failed = new BannerAnswers();
        eMMa.checkForBanner(activity, failed);
        settle();
        assertEquals(Collections.singletonList(false), failed.answers);
    }

    @Test
    public void stripShowsServedTextAndColoursAcrossTheTopWhenItsFilterMatches() throws Exception {
        started();
        // Colours are served as hex without a "#", so 1E3A8A becomes #1E3A8A and FFFFFF white,
        // shown for 5 seconds. Android 35 is the filter entry that matches, since replacing it
        // with Android 1 below stops the strip.
        String served = "{\"response\": {\"emma_message\": \"Free shipping today\", \"emma_background_color\": \"1E3A8A\", "
                + "\"emma_text_color\": \"FFFFFF\", \"emma_shown_time\": 5, \"FILTER_INFO\": {\"AND\": false, \"OS_VERSION\": [\"Android 35\"], ";
        serve("checktextbanner", served + "\"APP_VERSION\": [\"0.1\"]}}}");

        eMMa.checkForStrip(activity, "summer");
        settle();

        // The label given to checkForStrip is sent as emma_strip_label.
        assertEquals("summer", last("checktextbanner").optString("emma_strip_label"));
        // The strip is the last child added to the content.
        ViewGroup strip = (ViewGroup) content().getChildAt(content().getChildCount() - 1);
        assertEquals(Color.parseColor("#1E3A8A"), ((ColorDrawable) strip.getBackground()).getColor());
        TextView text = (TextView) strip.getChildAt(0);
        assertEquals("Free shipping today", text.getText().toString());
        assertEquals(Color.WHITE, text.getCurrentTextColor());

        serve("checktextbanner", served.replace("Android 35", "Android 1") + "\"APP_VERSION\": [\"0.1\"]}}}");
        // A refused strip adds no child.
        int children = content().getChildCount();
        eMMa.checkForStrip(activity);
        settle();
        assertEquals(children, content().getChildCount());

        // A second strip while the first is shown; when their time is up both are gone and the
        // first one's full-screen mode and padding are undone.
        int barHeight = text.getLayoutParams().height;
        // The bar height is the text view's fixed height, and the first strip pads the content's
        // original child by exactly that much.
        assertTrue(barHeight > 0);
        assertEquals(barHeight, content().getChildAt(0).getPaddingTop());
        serve("checktextbanner", served + "\"APP_VERSION\": [\"0.1\"]}}}");
        eMMa.checkForStrip(activity);
        settle();
        // Six seconds passes the 5-second emma_shown_time of both strips.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, content().getChildCount());
        assertEquals(0, content().getChildAt(0).getPaddingTop());
        // FLAG_FULLSCREEN is off the window again once the strips are gone.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A strip in another activity pads that activity's content.
        ViewGroup first = content();
        // first keeps the old activity's content, to show its padding stays at 0.
        activity = startActivity(ContentActivity.class);
        eMMa.checkForStrip(activity);
        settle();
        assertEquals(barHeight, content().getChildAt(0).getPaddingTop());
        assertEquals(0, first.getChildAt(0).getPaddingTop());
    }

    @Test
    public void customSchemeOpensByIntentAndReportsTheClickOfATouchedPromoOnly() throws Exception {
        started();
        // myshop links in the web view go to the system as ACTION_VIEW intents.
        eMMa.setUrlSchemeForWebView("myshop");
        eMMa.checkForWebview(activity);
        settle();
        WebView web = find(content(), WebView.class);

        long now = SystemClock.uptimeMillis();
        // A down touch marks the promo as touched. Only then does the link count as a click,
        // reported with communication id 2 and campaign 101, and the web view closes.
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "myshop://offer/1");
        settle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("myshop://offer/1", opened.getDataString());
        JSONObject click = last("setcommunicationinteract");
        assertEquals("2", click.getString("emma_communication_id"));
        assertEquals("101", click.getString("emma_campaign_id"));
        assertNull(find(content(), WebView.class));

        // Promo 301 opens a link without a touch and sends no interaction, so the last one still
        // names campaign 101.
        serve("checkwebview", "{\"response\": {\"URL\": \"{base}promo/untouched\", \"canClose\": 1, \"id\": \"301\"}}");
        eMMa.checkForWebview(activity);
        settle();
        web = find(content(), WebView.class);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "myshop://offer/2");
        settle();
        assertEquals("101", last("setcommunicationinteract").getString("emma_campaign_id"));
    }
}
