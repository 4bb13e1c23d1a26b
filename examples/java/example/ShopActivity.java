/*
 * Builds a screen holding one text view and, on every start, runs the SDK's main calls in
 * sequence: session start, an event, user registration, an order with one product, a coupon
 * request and a web view promo check. Coupon answers come back through the eMMaCouponsInterface
 * methods, which write into couponsView; the other coupon callbacks do nothing. onStop reports the
 * stop to the SDK before the platform's own stop runs.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.eMMa;
import com.solvalio.android.eMMaCoupon;
import com.solvalio.android.eMMaCouponsInterface;

import java.util.Collections;
import java.util.List;

/**
 * The example app's screen: it reports its start and stop, tracks an event, registers its user,
 * tracks an order, lists the coupons and checks for a web view promo.
 */
public class ShopActivity extends Activity implements eMMaCouponsInterface {

    /**
     * Package-visible so ExampleRun can read the coupon text shown.
     */
    TextView couponsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        couponsView = new TextView(this);
        layout.addView(couponsView);
        setContentView(layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        eMMa.onStart(this);
        eMMa.trackEvent(this, "shop_opened");
        eMMa.registerUserID(this, "cust-42", "ana@example.com", Collections.singletonMap("plan", "gold"));
        eMMa.startOrder(this, "order-1001", "cust-42", 19.9f, "EUR", null);
        eMMa.addProduct("sku-7", "Coffee beans", 2f, 9.95f);
        eMMa.trackOrder(this);
        // The activity passed here implements eMMaCouponsInterface; the coupon text ExampleRun
        // prints is the one onCouponsReceived writes.
        eMMa.getCoupons(this);
        eMMa.checkForWebview(this);
    }

    @Override
    protected void onStop() {
        eMMa.onStop(this);
        super.onStop();
    }

    @Override
    public void onCouponsReceived(List<eMMaCoupon> coupons) {
        StringBuilder text = new StringBuilder();
        for (eMMaCoupon coupon : coupons) {
            text.append(coupon.getTitle()).append(" (").append(coupon.getOfferCode()).append(")\n");
        }
        // Each coupon becomes a "title (code)" line and trim drops the last newline, so coupons
        // A/X and B/Y show as "A (X)" and "B (Y)" on two lines; an empty list shows empty text.
        couponsView.setText(text.toString().trim());
    }

    @Override
    public void onCouponsFailure() {
        // This text is not empty, so ExampleRun's wait for coupon text also ends on failure.
        couponsView.setText("No coupons");
    }

    @Override
    public void onCouponRedemption(boolean redemptionConfirmed) {
    }

    @Override
    public void onCouponCancelled(boolean cancelConfirmed) {
    }

    @Override
    public void onSingleCouponReceived(eMMaCoupon coupon) {
    }

    @Override
    public void onCouponValidRedeemsReceived(int validRedeems) {
    }
}
