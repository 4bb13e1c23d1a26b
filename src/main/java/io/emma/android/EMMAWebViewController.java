/*
 * Shows one web view at a time over the parent activity's content, optionally with a close button,
 * and removes it again. The parent activity must be set before any show call. Both public show
 * methods build the view with eMMaWebView.getWebView and hand it to showWebView. showWebView
 * records the view in currentWebview and sets isWebViewShown, and closeWebView resets both.
 */
package io.emma.android;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.solvalio.android.eMMaBaseSDK;
import com.solvalio.android.eMMaServerKeys;
import com.solvalio.android.eMMaWebView;
import com.solvalio.android.eMMaWebViewInterface;

import io.emma.android.exceptions.EMMADeeplinkNotFoundException;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;

import java.util.Map;

public class EMMAWebViewController {
    /**
     * Guards against stacking: while true, further show calls destroy their new web view and
     * return.
     */
    private Boolean isWebViewShown = false;
    /**
     * Cleared to null by closeWebView only when both it and the passed web view are non-null.
     */
    private RelativeLayout rl;
    private Activity webViewParentActivity;
    private WebView currentWebview;

    /**
     * Teardown runs only when both the container and the web view exist, but the shown flag and
     * currentWebview are reset regardless, so a later show call is allowed.
     */
    public void closeWebView(WebView wv) {
        if (this.rl != null && wv != null) {
            this.rl.setVisibility(View.GONE);
            this.rl.removeAllViews();
            eMMaWebView.campaignId = null;
            wv.destroy();
            this.rl = null;
            wv = null;
        }
        this.isWebViewShown = false;
        currentWebview = null;
    }


    public void closeWebView() {
        if (currentWebview != null) {
            this.closeWebView(currentWebview);
        }
    }

    public void showRichPushWebView(String url, eMMaWebViewInterface pushviewDelegate) {
        // Rich push passes null where showStandardWebView passes a notification id, and always
        // includes the default close button.
        WebView webview = eMMaWebView.getWebView(this.getWebViewParentActivity(), url, pushviewDelegate, true, true, null);
        this.showWebView(webview, true);
    }

    private void showWebView(final WebView webview, Button customButton) {
        this.showWebView(webview, true, customButton);
    }

    private void showWebView(final WebView webview, boolean includeCloseButton) {
        this.showWebView(webview, includeCloseButton, null);
    }

    private void showWebView(final WebView webview, boolean includeCloseButton, @Nullable Button customButton) {
        if (this.getWebViewParentActivity() == null)
            throw new RuntimeException("Tying to show WebView without parent activity");
        // A second show while one is on screen is refused, and the new web view is destroyed here
        // since it was never attached.
        if (this.isWebViewShown) {
            EMMALog.e("WebView", "WebView already on screen. Please wait to show another promo");
            webview.destroy();
            return;
        }

        currentWebview = webview;

        ViewGroup v = (ViewGroup) this.getWebViewParentActivity().findViewById(Window.ID_ANDROID_CONTENT);
        this.rl = new RelativeLayout(this.getWebViewParentActivity());
        rl.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

        rl.addView(webview, 0);
        rl.setVisibility(View.INVISIBLE);

        if (includeCloseButton) {
            // A supplied button keeps its own text, and only the default button gets the X label;
            // either way its click listener and layout params are replaced.
            Button closeBtn = customButton != null ? customButton : new Button(this.getWebViewParentActivity());
            if (customButton == null) closeBtn.setText("X");
            //SET INTERACTION HANDLER
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeWebView(webview);
                }
            });

            //SET BUTTON LAYOUT PARAMETERS
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // Pinned to the top right with 5-pixel top and right margins.
            rlp.setMargins(0, 5, 5, 0);

            closeBtn.setLayoutParams(rlp);
            rl.addView(closeBtn);
        }

        v.addView(rl, 0);
        // Index 0 puts the container behind its siblings, so bringToFront raises it; in a
        // LinearLayout that call would move it to the end and change where it is laid out, so it
        // is skipped.
        if (!(v instanceof LinearLayout)) rl.bringToFront();

        isWebViewShown = true;
    }

    public void showStandardWebView(String urlString, eMMaWebViewInterface webViewDelegate, String notificationId, boolean includeCloseButton, Map<String, Object> payload) {
        // A non-web address is tried as a deeplink first. If no activity handles it, the web view
        // is used instead; an opened deeplink or any other failure shows nothing.
        if (!EMMAUrlUtils.isWebAddress(urlString)) {
            // handle deeplink
            EMMADeeplinkController deeplinkController = new EMMADeeplinkController(this.getWebViewParentActivity());
            try {
                deeplinkController.startDeeplink(urlString);
                return;
            } catch (EMMADeeplinkNotFoundException e) {
                // no activity for the deeplink: fall back to the web view
            } catch (Exception e) {
                return;
            }
        }

        WebView webview = eMMaWebView.getWebView(this.getWebViewParentActivity(), urlString, webViewDelegate, true, true, notificationId);
        Button customButton = null;
        // The payload entry under the custom-button server key, when present, becomes the close
        // button, but it only takes effect if includeCloseButton is true.
        if (payload.containsKey(eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.CUSTOMBUTTONWEBVIEW))) {
            customButton = (Button) payload.get(eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.CUSTOMBUTTONWEBVIEW));
        }
        this.showWebView(webview, includeCloseButton, customButton);
    }

    public Activity getWebViewParentActivity() {
        return webViewParentActivity;
    }

    public void setWebViewParentActivity(Activity activity) {
        this.webViewParentActivity = activity;
    }
}
