/*
 * Covers user registration and login, user data served back to an activity, purchase tracking with
 * products, currency and coupon code, order cancel, and the coupon calls, all against the loopback
 * backend. UserActivity and CouponActivity implement the SDK's callback interfaces and record what
 * arrives. CouponActivity keeps one ordered list, so a test reads each answer by the position of
 * the call that caused it. Requests are checked through last() and the backend's received lists.
 */
package com.solvalio.android;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Users, user data, orders and coupons. */
@RunWith(RobolectricTestRunner.class)
public class UserOrderCouponJobTest extends SdkHarness {

    /**
     * Keeps the id and user info the SDK reports; userId stays 0 until OnGetUserID runs.
     */
    public static class UserActivity extends Activity implements eMMaUserInfoInterface {
        int userId;
        JSONObject info;

        @Override
        public void OnGetUserID(int id) {
            userId = id;
        }

        @Override
        public void OnGetUserInfo(JSONObject userInfo) {
            info = userInfo;
        }
    }

    public static class CouponActivity extends Activity implements eMMaCouponsInterface {
        /**
         * Answers in arrival order; coupon lists, single coupons, integers and the
         * "redeemed"/"cancelled" strings share one list.
         */
        final List<Object> answers = new ArrayList<>();

        @Override
        public void onCouponsReceived(List<eMMaCoupon> coupons) {
            answers.add(coupons);
        }

        @Override
        public void onCouponsFailure() {
            answers.add("failure");
        }

        @Override
        public void onCouponRedemption(boolean redemptionConfirmed) {
            answers.add("redeemed " + redemptionConfirmed);
        }

        @Override
        public void onCouponCancelled(boolean cancelConfirmed) {
            answers.add("cancelled " + cancelConfirmed);
        }

        @Override
        public void onSingleCouponReceived(eMMaCoupon coupon) {
            answers.add(coupon);
        }

        @Override
        public void onCouponValidRedeemsReceived(int validRedeems) {
            answers.add(validRedeems);
        }
    }

    @Test
    public void registerLoginAndDescribeUser() throws Exception {
        startSession();
        Activity activity = startActivity(Activity.class);

        // Registration sends newregister with the id and email; the extra map travels in a
        // separate updateuser.
        eMMa.registerUserID(activity, "cust-1", "ana@example.com", Collections.singletonMap("plan", "gold"));
        settle();
        JSONObject register = last("newregister");
        assertEquals("cust-1", register.getString("customerid"));
        assertEquals("ana@example.com", register.getString("email"));
        assertEquals("gold", last("updateuser").getString("plan"));

        eMMa.loginUserID(activity, "cust-2", "bo@example.com");
        settle();
        // A second firstlogin follows, and the last one still carries "cust-2".
        eMMa.loginDefault(activity);
        settle();
        assertEquals(2, backend.received("firstlogin").size());
        assertEquals("cust-2", last("firstlogin").getString("customerid"));

        // Extra info naming "udid", and a register whose extras include "email", must send no
        // request at all.
        int before = backend.received().size();
        eMMa.trackExtraUserInfo(activity, Collections.singletonMap("udid", "forged"));
        eMMa.registerUserID(activity, "cust-3", "c@example.com", Collections.singletonMap("email", "x"));
        settle();
        assertEquals(before, backend.received().size());
    }

    @Test
    public void userIdDataAndUdidComeFromTheServer() throws Exception {
        startSession();
        String udid = last("newuser").getString("udid");
        UserActivity activity = startActivity(UserActivity.class);

        eMMa.checkForDelegateMethods(activity);
        settle();

        // The user id and info must match what the backend stores for this udid.
        assertEquals(backend.user(udid).getInt("ideMMaUser"), activity.userId);
        assertEquals(udid, activity.info.getString("udid"));
        assertEquals(udid, eMMa.getUserUDID(activity));
    }

    @Test
    public void orderWithProductsCurrencyAndCouponThenCancel() throws Exception {
        startSession();
        Activity activity = startActivity(Activity.class);

        eMMa.startOrder(activity, "order-9", 5f);
        eMMa.addProduct("p0", "Nothing", 1f, 5f);
        eMMa.trackOrder(activity);
        settle();
        // The first order, with no customer, is expected to send an addpurchase without an orderid
        // field.
        assertFalse(last("addpurchase").has("orderid"));

        eMMa.startOrder(activity, "order-1", "cust-1", 25.5f, "EUR", "SPRING");
        eMMa.addProduct("p1", "Shoes", 1f, 20f);
        eMMa.addProduct("p2", "Socks", 2f, 2.75f);
        // Set after startOrder, "USD" replaces the "EUR" given there.
        eMMa.setCurrency("USD");
        eMMa.trackOrder(activity);
        settle();
        JSONObject order = last("addpurchase");
        assertEquals("order-1", order.getString("orderid"));
        assertEquals("USD", order.getString("emma_currency_code"));
        // The coupon code travels under the key "cupon".
        assertEquals("SPRING", order.getString("cupon"));
        JSONArray products = order.getJSONArray("products");
        assertEquals(2, products.length());
        // Each product is stored as a JSON string inside the array, so it is parsed again here.
        assertEquals("p1", new JSONObject(products.getString(0)).getString("product_id"));

        eMMa.registerUserID(activity, "cust-1", "ana@example.com");
        settle();
        eMMa.cancelOrder(activity, "order-1");
        settle();
        // Cancelling after the customer is registered sends updatepurchase with estado "1" for
        // that order.
        assertEquals("1", last("updatepurchase").getString("estado"));
        assertEquals("order-1", last("updatepurchase").getString("orderid"));
    }

    @Test
    public void couponsListOneRedeemsRedeemAndCancel() throws Exception {
        // A coupon is listed when its OR filter matches one value: the first, but not a third one.
        JSONArray served = backend.data().getJSONArray("coupons");
        String filter = "{\"AND\": false, \"OS_VERSION\": [\"Android 1\"], \"APP_VERSION\": [\"%s\"]}";
        // The first served coupon gets the SDK's own version as its APP_VERSION, so it matches.
        served.getJSONObject(0).put("FILTER_INFO", new JSONObject(String.format(filter, "2.5.9.1")));
        // A copy of the second coupon with ID 3 and version "0.1" matches neither value, so two of
        // the three are listed.
        served.put(new JSONObject(served.getJSONObject(1).toString()).put("ID", 3).put("FILTER_INFO", new JSONObject(String.format(filter, "0.1"))));
        startSession();
        CouponActivity activity = startActivity(CouponActivity.class);

        eMMa.getCoupons(activity);
        settle();
        List<eMMaCoupon> coupons = (List<eMMaCoupon>) activity.answers.get(0);
        assertEquals(2, coupons.size());
        assertEquals("10% off", coupons.get(0).getTitle());

        // Asks for coupon 2 alone; its answer is the second entry in the list.
        eMMa.getCoupon(activity, 2);
        settle();
        assertEquals("COFFEE", ((eMMaCoupon) activity.answers.get(1)).getOfferCode());

        // Redeem, ask for valid redeems, redeem again, cancel: expected answers are redeemed true,
        // 0 left, redeemed false, cancelled true.
        eMMa.redeemCoupon(activity, 2);
        settle();
        eMMa.getCouponValidRedeems(activity, 2);
        settle();
        eMMa.redeemCoupon(activity, 2);
        settle();
        eMMa.cancelCoupon(activity, 2);
        settle();

        String userId = String.valueOf(backend.user(last("newuser").optString("udid")).getInt("ideMMaUser"));
        // The redeem request carries the user id the backend assigned to this udid.
        assertEquals(userId, backend.received("redeemcoupon").get(0).fields.get("ideMMaUser"));
        assertEquals("redeemed true", activity.answers.get(2));
        assertEquals(0, activity.answers.get(3));
        assertEquals("redeemed false", activity.answers.get(4));
        assertEquals("cancelled true", activity.answers.get(5));
    }
}
