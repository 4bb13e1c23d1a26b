/*
 * Turns server JSON into eMMaCoupon objects. parseCouponsResponse checks the status, walks the
 * response array and calls parseCoupon for each entry. It keeps only the coupons that pass
 * eMMaBaseSDK.checkFilterInfo.
 */
package com.solvalio.android;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class eMMaCouponsManager {
    
    /**
     * Only ID is required, since getInt throws JSONException when it is missing or not a number.
     * The other fields fall back to 0 or an empty string. Returns null when the filter check
     * rejects the coupon.
     */
    public static eMMaCoupon parseCoupon(Context ctx, JSONObject jsonCoupon) throws JSONException{
        eMMaCoupon coupon = new eMMaCoupon();
        coupon.setCouponId(jsonCoupon.getInt("ID"));
        coupon.setCurrentRedemms(jsonCoupon.optInt("CURRENT_REDEEMS"));
        // Dates are read in the device's default time zone with this exact pattern.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
           coupon.setDateBegin(df.parse(jsonCoupon.optString("BEGIN")));
        }
        catch (ParseException e)
        {
           // A missing or malformed BEGIN falls back to the current time, and END below does the
           // same.
           coupon.setDateBegin(new Date());
        }
        try
        {
            coupon.setDateEnd(df.parse(jsonCoupon.optString("END")));
        }
        catch (ParseException e)
        {
            coupon.setDateEnd(new Date());
        }
        coupon.setImageUrl(jsonCoupon.optString("IMAGE_URL"));
        coupon.setDescription(jsonCoupon.optString("DESCRIPTION"));
        coupon.setTitle(jsonCoupon.optString("TITLE"));
        coupon.setMaxRedeem(jsonCoupon.optInt("MAX_REDEEM"));
        coupon.setOfferCode(jsonCoupon.optString("OFFER_CODE"));
        
        JSONObject filterInfo = jsonCoupon.optJSONObject("FILTER_INFO");
        if(eMMaBaseSDK.checkFilterInfo(filterInfo)){
        	return coupon;
        }else{
        	return null;
        }
    }
    
    /**
     * Returns null for any status other than 200, so callers can tell a failed call from an empty
     * list. A missing status or response array throws JSONException.
     */
    public static List<eMMaCoupon> parseCouponsResponse(Context ctx, JSONObject jsonResponse) throws JSONException{
        int status = jsonResponse.getInt("status");
        if (status != 200)
            return null;
        
        JSONArray response = jsonResponse.getJSONArray("response");
        
        List<eMMaCoupon> coupons = new ArrayList<eMMaCoupon>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject jsonCoupon = response.getJSONObject(i);
            
            eMMaCoupon coupon = eMMaCouponsManager.parseCoupon(ctx, jsonCoupon);
            if(coupon != null){
            	//If a coupon has filter info and cannot be shown, do not add it to returned coupons
            	coupons.add(coupon);
            }
        }
        
        return coupons;
    }
    
}
