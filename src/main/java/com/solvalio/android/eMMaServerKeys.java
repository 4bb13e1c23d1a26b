/*
 * Maps each ServerKey constant to its wire name through a per-instance HashMap that initServerKeys
 * fills from the constructor. It also keeps a static list of reserved parameter names for
 * isReservedKey to check. getKeyValue returns a mapped name or throws ServerKeyNotFound for a
 * constant with no entry. The reserved list is static but reset by every constructor call, so the
 * order of construction and addReservedKeys calls decides its contents.
 */
package com.solvalio.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class eMMaServerKeys {

    public eMMaServerKeys(){
        // Assigns a new list to the static field, so names added through addReservedKeys on any
        // instance are lost when another instance is built. "userid", "userID", "userId" and
        // "user_id" are each listed because isReservedKey compares case-sensitively.
        reservedStrings = new ArrayList<String>(Arrays.asList("gcmenabled","operation","apiUser","apiKey","androidid","email","customerid","token","device", "app_version", "os_version","mktc","udid","fastdove_id","login","id","created_at","updated_at","registred_at","first_login","last_login","user_extras_id","cupon","price","order_id","orderid","json","estado","userid","userID","userId","user_id","product_name","product_id","quantity","rated","os"));
        this.serverKeysBucket = new HashMap<ServerKey, String>();
        // Must come after the map is created, since setKey writes into serverKeysBucket.
        initServerKeys();
    }

    /**
     * A constant added here also needs a setKey line in initServerKeys, or getKeyValue throws
     * ServerKeyNotFound for it.
     */
    static public enum ServerKey {
        START_SESSION,
        UDID,
        DEVICE_ID,
        DEVICE,
        EVENT_NAME,
        TIMESTAMP,
        LATITUDE,
        LONGITUDE,
        CUSTOMER_ID,
        CITY,
        COUNTRY,
        STATE,
        GEOLOCATION,
        TRACKEVENT,
        EMAIL,
        MAIL,
        FIRSTLOGIN,
        USERID,
        LOGIN,
        EXTRAS,
        NEWREGISTER,
        REGISTER,
        PUSHID,
        ADDPURCHASE,
        ORDER_ID,
        ESTADO,
        UPDATEPURCHASE,
        WEBVIEW_LABEL,
        CHECKWEBVIEW,
        CUSTOMBUTTONWEBVIEW,
        VIEWLAYOUT,
        WEBVIEWPARAMS,
        CHECKTABBAR,
        TABHOST,
        FORFRAGMENT,
        TABSPEC,
        ONBACK,
        TOPBAR,
        CHECKADBALL,
        ADBALL_LABEL,
        BANNER_LABEL,
        CHECKBANNER,
        CUSTOMBUTTONBANNER,
        TOPMARGINY,
        BOTTOMMARGINY,
        TOKEN,
        GCMENABLED,
        APP_VERSION,
        OS_VERSION,
        SDKBUILD,
        CARRIER,
        CONNECTION,
        REFERER_ID,
        UTM_TERM,
        UTM_CONTENT,
        RETRIEVE_USER_INFO,
        NEWUSER,
        NEWUSER_INFO,
        TIMEZONE,
        SESSION_TIME,
        UPDATEUSER,
        LASTPUSHNOTIFICATION,
        SETVIEWED,
        GCMPROJECTID,
        OS,
        DELETETOKEN,
        SDKUSERID,
        CHECKCOUPONS,
        COUPON_ID,
        REDEEMCOUPON,
        CANCELCOUNT,
        CANCELCOUPON,
        GETCOUPON,
        LOGTAG,
        GETCOUPONVALIDREDEEMS,
        CHECKTEXTBANNER,
        STRIP_LABEL,
        CAMPAIGN_ID,
        COMMUNICATION_ID
    }

    /**
     * Static, so all instances share one list; it starts empty and each constructor replaces it.
     */
    private static ArrayList<String> reservedStrings = new ArrayList<String>();
    private HashMap<ServerKey, String> serverKeysBucket;

    /**
     * Public and repeatable: calling it again puts the same values back, undoing any later setKey
     * overrides. PUSHID is set twice to the same value. NEWUSER and NEWUSER_INFO differ only in
     * letter case ("newuser" and "newUser").
     */
    public void initServerKeys() {
        setKey(ServerKey.UDID,"udid");
        setKey(ServerKey.DEVICE,"device");
        setKey(ServerKey.EVENT_NAME,"eventName");
        setKey(ServerKey.LATITUDE,"latitude");
        setKey(ServerKey.LONGITUDE,"longitude");
        setKey(ServerKey.CUSTOMER_ID,"customerid");
        setKey(ServerKey.TRACKEVENT,"trackevent");
        setKey(ServerKey.EMAIL,"email");
        setKey(ServerKey.FIRSTLOGIN,"firstlogin");
        setKey(ServerKey.MAIL,"mail");
        setKey(ServerKey.USERID,"userId");
        setKey(ServerKey.LOGIN,"login");
        setKey(ServerKey.EXTRAS,"extras");
        setKey(ServerKey.NEWREGISTER,"newregister");
        setKey(ServerKey.REGISTER,"register");
        setKey(ServerKey.PUSHID,"pushId");
        setKey(ServerKey.ADDPURCHASE,"addpurchase");
        setKey(ServerKey.ORDER_ID,"orderid");
        setKey(ServerKey.ESTADO,"estado");
        setKey(ServerKey.UPDATEPURCHASE,"updatepurchase");
        setKey(ServerKey.CHECKWEBVIEW,"checkwebview");
        setKey(ServerKey.CUSTOMBUTTONWEBVIEW,"customButtonWebView");
        setKey(ServerKey.VIEWLAYOUT,"viewLayout");
        setKey(ServerKey.WEBVIEWPARAMS,"webviewParams");
        setKey(ServerKey.CHECKTABBAR,"checktabbar");
        setKey(ServerKey.TABHOST,"tabHost");
        setKey(ServerKey.FORFRAGMENT,"forFragment");
        setKey(ServerKey.TABSPEC,"tabSpec");
        setKey(ServerKey.ONBACK,"onBack");
        setKey(ServerKey.TOPBAR,"topBar");
        setKey(ServerKey.CHECKADBALL,"checkadball");
        setKey(ServerKey.CHECKBANNER,"checkbanner");
        setKey(ServerKey.CUSTOMBUTTONBANNER,"customButtonBanner");
        setKey(ServerKey.TOPMARGINY,"topMarginY");
        setKey(ServerKey.BOTTOMMARGINY,"bottomMarginY");
        setKey(ServerKey.TOKEN,"token");
        setKey(ServerKey.GCMENABLED,"gcmenabled");
        setKey(ServerKey.APP_VERSION, "app_version");
        setKey(ServerKey.OS_VERSION, "os_version");
        setKey(ServerKey.NEWUSER,"newuser");
        setKey(ServerKey.NEWUSER_INFO,"newUser");
        setKey(ServerKey.UPDATEUSER,"updateuser");
        setKey(ServerKey.LASTPUSHNOTIFICATION,"getlastpushnotification");
        setKey(ServerKey.PUSHID,"pushId");
        setKey(ServerKey.SETVIEWED,"setviewed");
        setKey(ServerKey.GCMPROJECTID,"getgcmprojectid");
        setKey(ServerKey.OS,"os");
        setKey(ServerKey.DELETETOKEN,"deletetoken");
        setKey(ServerKey.CHECKCOUPONS,"checkcoupons");
        setKey(ServerKey.REDEEMCOUPON,"redeemcoupon");
        setKey(ServerKey.CANCELCOUPON,"cancelcoupon");
        setKey(ServerKey.GETCOUPON,"getcoupon");
        setKey(ServerKey.GETCOUPONVALIDREDEEMS, "getcouponvalidredeems");
        setKey(ServerKey.CHECKTEXTBANNER,"checktextbanner");


        /**
         *  All EMMA Keys are defined bellow
         */
        setKey(ServerKey.START_SESSION, "emma_start_session");
        // Most values below carry an "emma_" prefix; SDKUSERID ("ideMMaUser") and LOGTAG ("eMMa")
        // do not.
        setKey(ServerKey.DEVICE_ID, "emma_device_id");
        setKey(ServerKey.TIMESTAMP, "emma_timestamp");
        setKey(ServerKey.CITY, "emma_city");
        setKey(ServerKey.COUNTRY, "emma_country");
        setKey(ServerKey.STATE, "emma_state");
        setKey(ServerKey.GEOLOCATION, "emma_geolocation");
        setKey(ServerKey.WEBVIEW_LABEL,"emma_webview_label");
        setKey(ServerKey.ADBALL_LABEL,"emma_adball_label");
        setKey(ServerKey.BANNER_LABEL,"emma_banner_label");
        setKey(ServerKey.SDKBUILD, "emma_build");
        setKey(ServerKey.CARRIER, "emma_carrier");
        setKey(ServerKey.CONNECTION, "emma_connection");
        setKey(ServerKey.REFERER_ID, "emma_referrer_id");
        setKey(ServerKey.UTM_TERM, "emma_utm_term");
        setKey(ServerKey.UTM_CONTENT, "emma_utm_content");
        setKey(ServerKey.RETRIEVE_USER_INFO, "emma_retrieve");
        setKey(ServerKey.TIMEZONE, "emma_timezone");
        setKey(ServerKey.SESSION_TIME, "emma_session_time");
        setKey(ServerKey.SDKUSERID, "ideMMaUser");
        setKey(ServerKey.COUPON_ID, "emma_coupon_id");
        setKey(ServerKey.CANCELCOUNT, "emma_cancel_count");
        setKey(ServerKey.LOGTAG, "eMMa");
        setKey(ServerKey.STRIP_LABEL, "emma_strip_label");
        setKey(ServerKey.COMMUNICATION_ID,"emma_communication_id");
        setKey(ServerKey.CAMPAIGN_ID,"emma_campaign_id");

    }

    /**
     * Appends without removing duplicates, which only makes the search in isReservedKey visit
     * extra entries; the added names last until the next constructor call.
     */
    public void addReservedKeys(List<String> reservedKeys) {
        reservedStrings.addAll(reservedKeys);
    }

    /**
     * Linear, case-sensitive scan: "UserId" is not reserved while "userId" is. A null argument
     * throws NullPointerException as soon as the list has an entry.
     */
    public boolean isReservedKey(String stringKey) {

        for (Iterator<String> stringIterator = reservedStrings.iterator(); stringIterator
                .hasNext();) {
            if (stringKey.equals(stringIterator.next()))
                return true;
        }
        return false;
    }

    /**
     * Replaces any existing mapping, so the last call for a key wins.
     */
    public void setKey(ServerKey key, String value){
        this.serverKeysBucket.put(key, value);
    }

    public String getKeyValue(ServerKey key) throws ServerKeyNotFound {
        if(this.serverKeysBucket != null){
            if(this.serverKeysBucket.containsKey(key)){
                return this.serverKeysBucket.get(key);
            }else{
                throw new ServerKeyNotFound();
            }
        }else{
            throw new ServerKeyNotFound();
        }
    }

    /**
     * An inner, non-static class, so each instance is tied to an eMMaServerKeys object; only
     * getKeyValue throws it.
     */
    public class ServerKeyNotFound extends Exception{}

}
