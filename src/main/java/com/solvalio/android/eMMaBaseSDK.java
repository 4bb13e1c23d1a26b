package com.solvalio.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.emma.android.EMMAController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the base class for the eMMa Android SDK. You can see useful documentation about all the methods available in our main class, eMMa.java, from where you can call every public method of eMMaBaseSDK as well.
 */
public class eMMaBaseSDK {

    /**
     * Nearly all state is static; the instance holds only the web service URL and the server keys.
     */
    private static eMMaBaseSDK sharedInstance;
    private static final String keMMaVersion = "2.5.9.1";
    private static final int keMMaBuild = 64;
    private static final String kPendingFileName = "pending.plist";
    private static final String kIdRequest = "eMMa_idRequest";
    /**
     * The same name also appears as a literal string in checkForRichPushUrl and getOldUUID; all
     * three refer to one preferences file, so they must change together.
     */
    static final String keMMaFilesName = "keMMaFilesName";
    private static final String keMMaUUID = "eMMa_GoogleAID";
    private static final String keMMaDeviceID = "eMMa_DeviceID";
    private static final String keMMaAlreadyStarted = "eMMa_Already_Started";
    private static final String keMMaUserID = "eMMa_UserID";
    private static final String keMMaUserMail = "eMMa_User_Mail";
    private static final String keMMaError = "error_eMMa";
    private static final String kLastTimeKey = "eMMa_LastTime_Key";
    private static final String keMMaInternalData = "eMMa_Internal_Data";
    private static final String keMMaInternalID = "eMMa_Internal_ID";
    private static final String keMMaActive = "eMMa_Is_Active";
    private static final String keMMaLastDisabledApi = "eMMa_Last_Disabled_API";
    private static final String keMMaApiUser = "eMMa_Api_User";
    private static final String keMMaApiKey = "eMMa_Api_Key";
    private static final String keMMaPushTokenRegistered = "eMMa_Push_Token_Registered";
    private static final String keMMaGCMSenderId = "eMMaGCMSenderId";
    private static final String keMMaC2DMStartClassFile = "eMMaC2DMStartClass.cl";
    private static final String keMMaIconNotification = "eMMaNotificationIdIconString";
    private static final String keMMaShowCustomNotification = "eMMaShowCustomNotification";
    private static final String keMMaLastPushId = "keMMaLastPushId";
    private static final String keMMaidPushSeen = "eMMa_id_Push_Seen.list";
    /**
     * 60,000 ms is one minute between retry passes, after the first five-minute delay.
     */
    private static final long keMMaTimerInterval = 60000;
    /**
     * These request type ids (idws) choose response handling and error reporting. They are stored
     * inside persisted pending requests, so changing a value misroutes requests replayed after an
     * update.
     */
    private static final int kNewUser = 1;
    private static final int kNewRegister = 2;

    private static final int kFirstLogin = 3;
    private static final int kUpdateUser = 4;
    private static final int kWebView = 5;
    private static final int kAddPurchase = 6;
    private static final int kUpdatePurchase = 7;
    static final int kErrorWebservice = 8;
    private static final int kTabBarView = 9;
    private static final int kGetLastPush = 10;
    private static final int kSetPushViewed = 11;
    private static final int kGetGCMProjectID = 12;
    private static final int kDeleteToken = 13;
    private static final int kTrackEvent = 14;
    private static final int kAdBall = 15;
    private static final int kBanner = 16;
    private static final int kGetCoupons = 17;
    private static final int kRedeemCoupon = 18;
    private static final int kCheckForStrip = 19;

    private static final int kCancelCoupon = 20;
    private static final int kGetCoupon = 21;
    private static final int kGetCouponValidRedeem = 22;

    private static final int kCommunicationClicked = 23;

    /**
     * Response types, also stored in pending requests. Only status responses are written to the
     * pending file.
     */
    static final int eMMaJSONResponse = 0;
    static final int eMMaStatusResponse = 1;

    /**
     * errorType values that sendErrorForWS reports after the retry limit.
     */
    private static final int eMMaErrorJSONInvalid = 1;
    private static final int eMMaErrorHTTP = 2;

    private static boolean enableLog = false;
    /**
     * true while a whitelisted rich push is opened; it suppresses promo webviews arriving in that
     * window.
     */
    private static boolean richPushShown = false;
    /**
     * restartFailed iterates failedRequests; failures raised meanwhile go to
     * temporalFailedRequests.
     */
    private static ArrayList<eMMaCustomRequest> failedRequests;
    private static ArrayList<eMMaCustomRequest> temporalFailedRequests;
    private static eMMaPendingRequests pendingRequests;
    /**
     * The entries read from the pending file, left from earlier runs; repeatPendingRequests
     * replays them once.
     */
    private static ArrayList<eMMaRequestDetails> storedRequests;
    /**
     * Source of the ids that key pending-file entries.
     */
    private static int idRequest = 0;

    private static Timer timer;
    private static long lastTimeError = 0;
    /**
     * The last activity handed to the SDK. Many methods and the retry timer use it, so calls made
     * before any activity is stored see null.
     */
    static Activity context;

    private static eMMaOrder currentOrder;

    // Delegates
    private static eMMaNotificationInterface delegate;
    private static eMMaGCMRegistrationInterface gcmRegisterDelegate;
    private static eMMaUserInfoInterface userInfoDelegate;
    private static eMMaPromoFragmentInterface fragmentDelegate;
    private static eMMaWebViewInterface webviewDelegate;
    private static eMMaWebViewInterface adBallDelegate;
    private static eMMaWebViewInterface bannerDelegate;
    private static eMMaWebViewInterface pushviewDelegate;
    private static eMMaBannerInterface bannerInterface;

    private static eMMaAdBall adBall;
    private static eMMaBanner adBanner;

    static double latitude;
    static double longitude;
    private static boolean trackLocation = true;
    static String city;
    static String country;
    static String state;
    static String geolocation;

    // UserInfo
    private static int eMMaInternalID;
    private static String eMMaInternalData;
    /**
     * true while a user request asking for user info is outstanding; it prevents duplicate
     * requests from getUserID and getUserInfo.
     */
    private static boolean askingeMMaData;
    /**
     * Pending flags make treatDataResponse answer the stored userInfoDelegate once the data
     * arrives.
     */
    private static boolean pendingUserID;
    private static boolean pendingUserInfo;

    // Ad tracker
    private static boolean adTrackerEnabled = false;

    /**
     * Set by startPushSystem so that the sender-id response goes on to GCM registration.
     */
    private static boolean continuePushSystem = false;
    /**
     * Guards against two advertising-id recoveries at once.
     */
    private static boolean recoveringAID = false;
    /**
     * Once a push activity is opened, onStart stops counting and stops asking for the last push.
     */
    static boolean pushActivityOpened = false;
    /**
     * Starts seen by onStart; only the first and second starts trigger a last-push check.
     */
    private static int numActivity = 0;

    // Coupons
    private static eMMaCouponsInterface couponsResponseHandler = null;

    private String kWebServiceURL = null;

    private eMMaServerKeys serverKeys;
    private static EMMAController emmaController;

    public static eMMaBaseSDK getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new eMMaBaseSDK();
        }
        return sharedInstance;
    }

    private void initeMMa(Context ctx) {
        // Only this path passes try2enable, so a previously disabled SDK can come back here when
        // the app key has changed. Order: location, replay of pending requests, retry timer,
        // start-session event, then the GCM sender id.
        if (isEnabledeMMa(ctx, true)) {
            if (trackLocation) {
                trackLocation(ctx);
            }
            repeatPendingRequests(ctx, false);
            initTimer();
            try {
                trackEvent(ctx, eMMaBaseSDK.getInstance().getServerKeys().getKeyValue(eMMaServerKeys.ServerKey.START_SESSION));
            } catch (eMMaServerKeys.ServerKeyNotFound notFound) {
                eMMaBaseSDK.Log("ERROR: Key not configured");
            }

            getGCMProjectID(ctx);
        } else {
            disableeMMa(ctx);
        }
    }

    /**
     * Starts the eMMa Session in the specified Application with the specified Application key. <br> The parameter 'app' should
     * always be the Application. The recommended way to initialize eMMa from the Application class is by
     * doing the following:
     * <p/>
     * <pre>
     * <code>
     *
     *
     * &#64;Override
     * public void onCreate() {
     * 	 super.onCreate();
     * 	 eMMa.getInstance().starteMMaSession(this, &quot;yourAppKey&quot;);
     * }
     * </code>
     * </pre>
     *
     * @param app The Application
     * @param appKey Your AppKey
     */
    public static void starteMMaSession(Application app, String appKey) {
        // emmaController is created here; webview, banner and rich-push display use it, so this
        // must run before them.
        emmaController = new EMMAController(app);
        if (getInstance().serverKeys == null) {
            getInstance().setServerKeys(new eMMaServerKeys());
        }
        eMMaBaseSDK.Log("Starting eMMa session");
        // The app key is split before any request reads apiUser and apiKey.
        generateApiKeyAndApiUserFrom(app, appKey);
        // The async recovery runs on every start, and with it new or updated user registration
        // and initeMMa.
        new GetGoogleAIDAsync().execute(app);
    }

    /**
     * Specify an URL to eMMa's Webserver.
     *
     * @param url The url in string format.
     */

    public void setWebServiceURL(String url) {
        kWebServiceURL = url;
    }

    /**
     * Returns the current setted URL for the eMMa's Webserver.
     *
     * @return The url in string format.
     */

    public String getWebServiceURL() {
        return kWebServiceURL;
    }

    /**
     * {@link GetGoogleAIDAsync Async} task that initializes eMMa after obtaining the internal AdvertisingID.
     */
    private static class GetGoogleAIDAsync extends AsyncTask<Context, Void, Void> {
        private Context mContext;

        @Override
        protected Void doInBackground(Context... params) {
            // Falls back to the static activity when no context is passed.
            if (params.length > 0) {
                mContext = params[0];
            } else {
                mContext = eMMaBaseSDK.context;
            }

            if (mContext != null) {
                SharedPreferences sp = mContext.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
                // A second task arriving during a recovery skips the work but still runs initeMMa
                // in onPostExecute.
                if (!recoveringAID) {
                    String id = null;
                    try {
                        recoveringAID = true;
                        id = AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        eMMaBaseSDK.Log("ERROR RECOVERING GoogleAID!");
                    }

                    // If the advertising id cannot be read, the hardware-derived hash from
                    // getOldUUID is stored instead.
                    if (id == null) {
                        id = getOldUUID(mContext);
                    }

                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(keMMaUUID, id);
                    editor.commit();

                    // The first run registers a new user; later runs send an update that also
                    // fetches the server's user info.
                    if (isAlreadyStarted(mContext)) {
                        updateUser(mContext, true);
                    } else {
                        newUser(mContext);
                    }

                    // Sends the requests parked while the udid was still empty.
                    restartFailed(mContext);
                    recoveringAID = false;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            // onPostExecute runs on the main thread, so initeMMa starts there.
            getInstance().initeMMa(mContext);
        }
    }

    private static List<eMMaCustomRequest> getFailedRequests() {
        // Created on first use; disableeMMa sets both lists back to null.
        if (failedRequests == null) {
            failedRequests = new ArrayList<eMMaCustomRequest>();
        }

        return failedRequests;
    }

    private static List<eMMaCustomRequest> getTemporalFailedRequests() {
        if (temporalFailedRequests == null) {
            temporalFailedRequests = new ArrayList<eMMaCustomRequest>();
        }

        return temporalFailedRequests;
    }

    private static eMMaPendingRequests getPendingRequests(Context context) {
        if (pendingRequests == null) {
            pendingRequests = loadPendingRequests(context);
            storedRequests = new ArrayList<eMMaRequestDetails>(pendingRequests.requests());
        }

        return pendingRequests;
    }

    /**
     * Disables the tracking of user location (enabled by default)
     */
    public static void disableReportLocation() {
        trackLocation = false;
    }

    /**
     * Enables the tracking of user location (enabled by default)
     */
    public static void enableTrackLocation(Context ctx) {
        trackLocation = true;

        trackLocation(ctx);
    }

    /* Detects location */
    private static void trackLocation(Context ctx) {
        // With fine permission: the last GPS fix, else the last network fix, with reverse
        // geocoding. With only coarse permission: network fix without reverse geocoding here. With
        // neither, nothing is tracked.
        boolean bFineLocation = checkPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION);

        if (bFineLocation) {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            try {
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                eMMaBaseSDK.Log("Not able to use gps");
            }
            eMMaLocation ll = new eMMaLocation(ctx, lm, 15 * 1000);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                ll.setLocation(location);

                ll.reverseGeocoding();
            } else {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    ll.setLocation(location);

                    ll.reverseGeocoding();
                }
            }

            try {
                // Updates arrive at most every 60 * 60 * 1000 = 3,600,000 ms (one hour) and after
                // 50 m of movement. A provider that throws is skipped.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60 * 60 * 1000, 50f, ll);
            } catch (Exception ex) {
                eMMaBaseSDK.Log("Not able to use gps");
            }

            try {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60 * 60 * 1000, 50f, ll);
            } catch (Exception ex) {
                eMMaBaseSDK.Log("Not able to get current location by NETWORK_PROVIDER");
            }

        } else {
            boolean bCoarseLocation = checkPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (bCoarseLocation) {
                LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                eMMaLocation ll = new eMMaLocation(ctx, lm, 15 * 1000);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    ll.setLocation(location);
                }

                try {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60 * 60 * 1000, 50f, ll);
                } catch (Exception ex) {
                    eMMaBaseSDK.Log("Not able to get current location by NETWORK_PROVIDER");
                }
            }
        }
    }

    /**
     * Gets the eMMa SDK Version.
     *
     * @return The SDK Version in string format.
     */
    public static String getSDKVersion() {
        return keMMaVersion;
    }

    /**
     * Disables/enables the LogCat debugger output.
     *
     * @param visible If TRUE, then the LogCat debugger will be enabled; otherwise it will be disabled.
     */
    public static void setDebuggerOutput(boolean visible) {
        enableLog = visible;
    }

    /**
     * This method retrieves the custom eMMa UserID for the user and returns it by the implementation of the protocol eMMaUserInfoInterface.
     * The application should implement the protocol for this purpose.
     *
     * @param ctx The Activity in which you will receive the asynchronous callback (remember to implement the eMMaUserInfoInterface interface).
     */
    public static void getUserID(Activity ctx) {
        // Answered at once when an internal id is stored. Otherwise it is flagged pending and
        // answered when a new-user or update response brings the id; askingeMMaData avoids a
        // second request while one is outstanding. The enabled check uses the stored activity,
        // not ctx.
        if (isEnabledeMMa(context, false)) {
            if (ctx instanceof eMMaUserInfoInterface) {
                userInfoDelegate = (eMMaUserInfoInterface) ctx;

                if (loadInternalID(ctx)) {
                    userInfoDelegate.OnGetUserID(eMMaInternalID);
                } else {
                    pendingUserID = true;
                    if (!askingeMMaData) {
                        updateUser(ctx, true);
                    }
                }
            } else {
                eMMaBaseSDK.Log("getUserId: context is not an eMMaUserInfoInterface!");
            }
        }
    }

    /**
     * This method retrieves the UDID for the user from the stored user info.
     * We recommend use eMMaUserID as your internal identification, but we can offer you a Unique Device Identifier
     * (UDID), which is a generic and anonym identifier for that app and user installation.
     * <p/>
     * Note that a single user might have multiple UDIDs for different devices and app installations.
     *
     * @param ctx The Activity in which you will obtain the stored data
     * @return The UUID for the device
     */
    public static String getUserUDID(Activity ctx) {
        // Uses cached data first. udid is one of the keys merged into the stored user data; null
        // is returned if the data is missing or unparsable.
        if (eMMaInternalData != null || loadInternalUserInfo(ctx)) {
            try {
                JSONObject json = new JSONObject(eMMaInternalData);
                return json.getString("udid");
            } catch (Exception ex) {
                eMMaBaseSDK.Log("Error meanwhile recovering UDID");
            }
        }

        return null;
    }

    /**
     * This method returns the info stored for the user by the implementation of the protocol eMMaUserInfoInterface.
     * The application should implement the protocol for this purpose. This data is a dictionary with data related to the different user fields and custom fields
     * stored for that user.
     *
     * @param ctx The Activity in which you will receive the asynchronous callback (remember to implement the eMMaUserInfoInterface interface).
     */
    public static void getUserInfo(Activity ctx) {
        if (isEnabledeMMa(context, false)) {
            if (ctx instanceof eMMaUserInfoInterface) {
                userInfoDelegate = (eMMaUserInfoInterface) ctx;

                // Needs both the internal id and the stored data; otherwise the request is flagged
                // pending.
                if (loadInternalID(ctx) && loadInternalUserInfo(ctx)) {
                    try {
                        userInfoDelegate.OnGetUserInfo(new JSONObject(eMMaInternalData));
                    } catch (JSONException e) {
                        eMMaBaseSDK.Log("JSON exception: " + eMMaInternalData);
                    }
                } else {
                    pendingUserInfo = true;
                    if (!askingeMMaData) {
                        updateUser(ctx, true);
                    }
                }
            } else {
                eMMaBaseSDK.Log("getUserInfo: context is not an eMMaUserInfoInterface!");
            }
        }
    }

    /**
     * Adds a list of URLs to the whitelist.
     *
     * @param urls A list of URLs in string format.
     */
    public static void setWhitelist(List<String> urls) {
        SecurityManager.getInstance().setWhitelist(urls);
    }

    /**
     * This method tracks a custom eMMa event using the current context. See {@link #trackEvent(Context c, String event)}. It receives a string which will be the name in the eMMa suite associated with the event.
     * Event names longer than 255 characters are shortened.
     *
     * @param event A tracking event in string format.
     */
    public static void trackEvent(String event) {
        trackEvent(context, event);
    }

    /**
     * This method tracks a custom eMMa event. See {@link #trackEvent(String event) }. It receives a string which will be the name in the eMMa suite associated with the event.
     * Event names longer than 255 characters are shortened.
     *
     * @param c The context in which the tracking will be done
     * @param event A tracking event in string format.
     */
    public static void trackEvent(Context c, String event) {
        try {
            if (isEnabledeMMa(c, false)) {
                // Empty names are not tracked. A null name throws, and the outer catch swallows
                // it.
                if (event.length() > 0) {
                    // Names are cut to 255 characters, e.g. a 300-character name keeps its first
                    // 255.
                    if (event.length() > 255) {
                        event = event.substring(0, 255);
                        eMMaBaseSDK.Log("Your event is larger than 255 characters. It will be shortened:" + event);
                    }

                    String udid = eMMaBaseSDK.getUUID(c);
                    String deviceid = eMMaBaseSDK.getDeviceID(c);
                    String model = Build.MODEL == null ? "Undefined" : Build.MODEL;

                    Map<String, Object> dic = new HashMap<String, Object>();
                    dic.put(getKey(eMMaServerKeys.ServerKey.UDID), udid);
                    dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE_ID), deviceid);
                    dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE), model);
                    dic.put(getKey(eMMaServerKeys.ServerKey.EVENT_NAME), event);
                    dic.put(getKey(eMMaServerKeys.ServerKey.TIMESTAMP), eMMaBaseSDK.getTimeStamp());

                    eMMaBaseSDK.addUserInfoKeys(dic);

                    if (dic != null) {
                        try {
                            JSONObject json = new JSONObject(dic);

                            Map<String, String> param = new HashMap<String, String>();

                            param.put("apiUser", eMMaBaseSDK.getApiUser(c));
                            param.put("apiKey", eMMaBaseSDK.getApiKey(c));
                            param.put("operation", getKey(eMMaServerKeys.ServerKey.TRACKEVENT));
                            param.put("json", json.toString());

                            Map<String, Object> extrasFinal = new HashMap<String, Object>();

                            extrasFinal.put(getKey(eMMaServerKeys.ServerKey.TRACKEVENT), "1");

                            // Status response, so the event is persisted and retried until the
                            // server accepts it.
                            eMMaBaseSDK.callURL(c, param, eMMaStatusResponse, extrasFinal, kTrackEvent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    eMMaBaseSDK.Log("Event Name lenght=0. Not tracking");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @return the value of the given key defined for the eMMa server
     */
    public static String getKey(eMMaServerKeys.ServerKey key) {
        return getKey(key, false);
    }

    private static String getKey(eMMaServerKeys.ServerKey key, boolean afterRetry) {
        // A missing key is retried once with fresh server keys. If it is still missing, or the
        // keys throw, "Default_Key" is returned, so callers always get a non-null string.
        try {
            return getInstance().getServerKeys().getKeyValue(key);
        } catch (eMMaServerKeys.ServerKeyNotFound s) {
            if (!afterRetry) {
                getInstance().setServerKeys(new eMMaServerKeys());

                return getKey(key, true);
            }
        } catch (NullPointerException i) {
            eMMaBaseSDK.Log("SeverKeys: " + getInstance().getServerKeys());
        }

        return "Default_Key";
    }

    private static void addUserInfoKeys(Map<String, Object> dic) {
        // 0,0 is treated as no location and omitted.
        if (eMMaBaseSDK.latitude != 0 || eMMaBaseSDK.longitude != 0) {
            dic.put(getKey(eMMaServerKeys.ServerKey.LATITUDE), String.valueOf(eMMaBaseSDK.latitude));
            dic.put(getKey(eMMaServerKeys.ServerKey.LONGITUDE), String.valueOf(eMMaBaseSDK.longitude));
        }

        if (eMMaBaseSDK.city != null) {
            dic.put(getKey(eMMaServerKeys.ServerKey.CITY), eMMaBaseSDK.city);
        }

        if (eMMaBaseSDK.country != null) {
            dic.put(getKey(eMMaServerKeys.ServerKey.COUNTRY), eMMaBaseSDK.country);
        }

        if (eMMaBaseSDK.state != null) {
            dic.put(getKey(eMMaServerKeys.ServerKey.STATE), eMMaBaseSDK.state);
        }

        eMMaBaseSDK.Log("Registering User (ID=2) withParam:" + dic.toString());

        // Added after the log line, so the geolocation does not appear in the log.
        if (eMMaBaseSDK.geolocation != null) {
            dic.put(getKey(eMMaServerKeys.ServerKey.GEOLOCATION), eMMaBaseSDK.geolocation);
        }
    }

    /**
     * This method logs in again with the user id and mail stored by a previous login or register.
     * See {@linkplain #loginUserID(Context c, String userid, String mail, Map extras)}.
     *
     * @param c The context in which you will be loging.
     */
    public static void loginDefault(Context c) {
        loginUserID(c, null, null, null);
    }

    /**
     * This method logs into eMMa servers to signal the app is being used by a particular user. If userid or mail is null, the stored user is used.
     * See {@linkplain #loginDefault(Context c)}.
     *
     * @param c The context in which you will be loging.
     * @param userid <i>userid </i> stands for the identification number or string for this user in your app.
     * @param mail <i>mail </i> stands for the user email (if known).
     * @param extras A list of custom info pieces to send of this user (such as gender, age, etc, and any other you handle in your own user management system).
     */
    public static void loginUserID(Context c, String userid, String mail, Map<String, String> extras) {
        try {
            if (isEnabledeMMa(context, false)) {
                // A single reserved key in extras aborts the whole login without sending anything.
                if (extras != null) {
                    Set extraskeys = extras.keySet();
                    for (Object key : extraskeys) {
                        String e = (String) key;
                        if (getInstance().serverKeys.isReservedKey(e)) {
                            eMMaBaseSDK.Log("Tag " + e + " invalid. Use another key name not reserved by eMMa");

                            return;
                        }
                    }
                }

                String finalMail = null;
                String finalUserId = null;
                String udid = eMMaBaseSDK.getUUID(c);
                String deviceid = eMMaBaseSDK.getDeviceID(c);
                String model = Build.MODEL == null ? "Undefined" : Build.MODEL;
                boolean correctParameters = false;

                Map<String, Object> dic = new HashMap<String, Object>();
                // The given id and mail are used only when both are non-null. Otherwise the stored
                // pair is used; with no stored id nothing is sent.
                if (userid != null && mail != null) {
                    correctParameters = true;

                    finalMail = mail;
                    finalUserId = userid;

                    dic.put(getKey(eMMaServerKeys.ServerKey.UDID), udid);
                    dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE_ID), deviceid);
                    dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE), model);
                    dic.put(getKey(eMMaServerKeys.ServerKey.CUSTOMER_ID), userid);
                    dic.put(getKey(eMMaServerKeys.ServerKey.EMAIL), mail);
                } else {
                    String[] emailAndUser = getUserMailAndID(c);

                    if (!emailAndUser[1].equals("Undefined")) {
                        correctParameters = true;
                        finalMail = emailAndUser[0];
                        finalUserId = emailAndUser[1];

                        dic.put(getKey(eMMaServerKeys.ServerKey.UDID), udid);
                        dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE_ID), deviceid);
                        dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE), model);
                        dic.put(getKey(eMMaServerKeys.ServerKey.CUSTOMER_ID), finalUserId);
                        dic.put(getKey(eMMaServerKeys.ServerKey.EMAIL), finalMail);
                    }
                }

                if (correctParameters) {
                    eMMaBaseSDK.addUserInfoKeys(dic);

                    if (dic != null) {
                        try {
                            JSONObject json = new JSONObject(dic);

                            Map<String, String> param = new HashMap<String, String>();
                            param.put("apiUser", eMMaBaseSDK.getApiUser(c));
                            param.put("apiKey", eMMaBaseSDK.getApiKey(c));
                            param.put("operation", getKey(eMMaServerKeys.ServerKey.FIRSTLOGIN));
                            param.put("json", json.toString());

                            Map<String, Object> extrasFinal = new HashMap<String, Object>();
                            // Id, mail and extras travel in userInfo, not in the login JSON. After
                            // a successful response setUserAndMailIfNecessary stores the pair and
                            // sends the extras as a user update.
                            extrasFinal.put(getKey(eMMaServerKeys.ServerKey.USERID), finalUserId);
                            extrasFinal.put(getKey(eMMaServerKeys.ServerKey.MAIL), finalMail);
                            extrasFinal.put(getKey(eMMaServerKeys.ServerKey.LOGIN), "1");

                            if (extras != null) {
                                extrasFinal.put(getKey(eMMaServerKeys.ServerKey.EXTRAS), extras);
                            }

                            eMMaBaseSDK.callURL(c, param, eMMaStatusResponse, extrasFinal, kFirstLogin);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception exc) {
            eMMaBaseSDK.Log("Error login User " + exc.getMessage());
        }
    }

    /**
     * Logs in the user with the given id and mail.
     *
     * @param c The context in which you will be loging.
     * @param userid <i>userid </i> stands for the identification number or string for this user in your app.
     * @param mail <i>mail </i> stands for the user email (if known).
     */
    public static void loginUserID(Context c, String userid, String mail) {
        eMMaBaseSDK.loginUserID(c, userid, mail, null);
    }

    /**
     * This methods obtain a list of the stored coupons for this user and returns them by the implementation of the protocol eMMaCouponsInterface.
     * The application should implement the protocol for this purpose.
     *
     * @param ctx The Activity in which you will receive the asynchronous callback (remember to implement the eMMaCouponsInterface interface).
     */
    public static void getCoupons(Activity ctx) {
        // All coupon calls share one handler, and a newer call replaces it, so only the latest
        // caller receives the answer.
        context = ctx;
        if (ctx instanceof eMMaCouponsInterface) {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("operation", getKey(eMMaServerKeys.ServerKey.CHECKCOUPONS));

            Map<String, Object> dic = getInstance().getBaseRequestMap(ctx);

            param.put("json", new JSONObject(dic).toString());
            param.put("apiUser", eMMaBaseSDK.getApiUser(context));
            param.put("apiKey", eMMaBaseSDK.getApiKey(context));

            couponsResponseHandler = (eMMaCouponsInterface) ctx;

            eMMaBaseSDK.callURL(ctx, param, eMMaJSONResponse, null,
                    kGetCoupons);
        } else {
            eMMaBaseSDK.Log("getCoupons: context is not an eMMaCouponsInterface!");
        }
    }

    /**
     * This methods will apply to an EMMA coupon for a given user
     *
     * @param ctx The Activity in which you will receive the asynchronous callback (remember to implement the eMMaCouponsInterface interface).
     * @param couponId The Id of the coupon to apply
     */
    public static void redeemCoupon(Activity ctx, int couponId) {
        context = ctx;
        if (ctx instanceof eMMaCouponsInterface) {

            HashMap<String, String> json = new HashMap<String, String>();
            json.put(eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.COUPON_ID), String.valueOf(couponId));

            JSONObject jsonObject = new JSONObject(json);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("operation", getKey(eMMaServerKeys.ServerKey.REDEEMCOUPON));
            params.put("json", jsonObject.toString());
            params.put("apiUser", eMMaBaseSDK.getApiUser(context));
            params.put("apiKey", eMMaBaseSDK.getApiKey(context));

            couponsResponseHandler = (eMMaCouponsInterface) ctx;

            // Redeem and cancel use status responses: they are persisted, retried on transport
            // errors, and answered through onCouponRedemption and onCouponCancelled.
            eMMaBaseSDK.callURL(ctx, params, eMMaStatusResponse, null,
                    kRedeemCoupon);
        } else {
            eMMaBaseSDK.Log("getCoupons: context is not an eMMaCouponsInterface!");
        }
    }

    /**
     * This methods will cancel one use of a coupon, the redeem counter will decrement by 1
     *
     * @param ctx The Activity in which you will receive the asynchronous callback (remember to implement the eMMaCouponsInterface interface).
     * @param couponId The Id of the coupon to cancel
     */
    public static void cancelCoupon(Activity ctx, int couponId) {
        // Cancels exactly one use.
        cancelCoupon(ctx, couponId, 1);
    }

    /**
     * This methods will cancel one or more uses of a coupon, the redeem counter will decrement by the cancelCount value
     *
     * @param ctx The Activity in which you will receive the asynchronous callback (remember to implement the eMMaCouponsInterface interface).
     * @param couponId The Id of the coupon to cancel
     * @param cancelCount The number of uses of the coupon to cancel
     */
    public static void cancelCoupon(Activity ctx, int couponId, int cancelCount) {
        context = ctx;
        if (ctx instanceof eMMaCouponsInterface) {
            HashMap<String, String> json = new HashMap<String, String>();
            json.put(eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.COUPON_ID), String.valueOf(couponId));

            json.put(eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.CANCELCOUNT), String.valueOf(cancelCount));

            JSONObject jsonObject = new JSONObject(json);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("operation", getKey(eMMaServerKeys.ServerKey.CANCELCOUPON));
            params.put("json", jsonObject.toString());
            params.put("apiUser", eMMaBaseSDK.getApiUser(context));
            params.put("apiKey", eMMaBaseSDK.getApiKey(context));

            couponsResponseHandler = (eMMaCouponsInterface) ctx;

            eMMaBaseSDK.callURL(ctx, params, eMMaStatusResponse, null,
                    kCancelCoupon);
        } else {
            eMMaBaseSDK.Log("getCoupons: context is not an eMMaCouponsInterface!");
        }
    }

    /**
     * This methods get the details of a coupon by its Id
     *
     * @param ctx The Activity in which you will receive the asynchronous callback (remember to implement the eMMaCouponsInterface interface).
     * @param couponId The Id of the coupon
     */
    public static void getCoupon(Activity ctx, int couponId) {
        context = ctx;
        if (ctx instanceof eMMaCouponsInterface) {
            HashMap<String, String> json = new HashMap<String, String>();
            json.put(eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.COUPON_ID), String.valueOf(couponId));

            JSONObject jsonObject = new JSONObject(json);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("operation", getKey(eMMaServerKeys.ServerKey.GETCOUPON));
            params.put("json", jsonObject.toString());
            params.put("apiUser", eMMaBaseSDK.getApiUser(context));
            params.put("apiKey", eMMaBaseSDK.getApiKey(context));

            couponsResponseHandler = (eMMaCouponsInterface) ctx;

            eMMaBaseSDK.callURL(ctx, params, eMMaJSONResponse, null,
                    kGetCoupon);
        } else {
            eMMaBaseSDK.Log("getCoupons: context is not an eMMaCouponsInterface!");
        }
    }

    /**
     * This methods get how many times a coupon can be redeemed for current user
     *
     * @param ctx The Activity in which you will receive the asynchronous callback (remember to implement the eMMaCouponsInterface interface).
     * @param couponId The Id of the coupon
     */
    public static void getCouponValidRedeems(Activity ctx, int couponId) {
        context = ctx;
        if (ctx instanceof eMMaCouponsInterface) {
            HashMap<String, String> json = new HashMap<String, String>();
            json.put(eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.COUPON_ID), String.valueOf(couponId));

            JSONObject jsonObject = new JSONObject(json);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("operation", getKey(eMMaServerKeys.ServerKey.GETCOUPONVALIDREDEEMS));
            params.put("json", jsonObject.toString());
            params.put("apiUser", eMMaBaseSDK.getApiUser(context));
            params.put("apiKey", eMMaBaseSDK.getApiKey(context));

            couponsResponseHandler = (eMMaCouponsInterface) ctx;

            eMMaBaseSDK.callURL(ctx, params, eMMaJSONResponse, null,
                    kGetCouponValidRedeem);
        } else {
            eMMaBaseSDK.Log("getCoupons: context is not an eMMaCouponsInterface!");
        }
    }

    /**
     * This method registers a new user in eMMa.
     *
     * @param c The context for handling the new user status.
     * @param userid The identifier of this user in your app.
     * @param mail The user email.
     * @param extras Additional info of this user.
     */
    public static void registerUserID(Context c, String userid, String mail, Map<String, String> extras) {
        // Same reserved-key rule as login; id and mail are sent as given.
        if (isEnabledeMMa(c, false)) {
            if (extras != null) {
                Set extraskeys = extras.keySet();
                for (Object key : extraskeys) {
                    String e = (String) key;
                    if (getInstance().getServerKeys().isReservedKey(e)) {
                        eMMaBaseSDK.Log("Tag " + e + " invalid. Use another key name not reserved by eMMa");

                        return;
                    }
                }
            }

            String udid = eMMaBaseSDK.getUUID(c);
            String deviceid = eMMaBaseSDK.getDeviceID(c);
            String model = Build.MODEL == null ? "Undefined" : Build.MODEL;

            Map<String, Object> dic = new HashMap<String, Object>();

            dic.put(getKey(eMMaServerKeys.ServerKey.UDID), udid);
            dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE_ID), deviceid);
            dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE), model);
            dic.put(getKey(eMMaServerKeys.ServerKey.CUSTOMER_ID), userid);
            dic.put(getKey(eMMaServerKeys.ServerKey.EMAIL), mail);
            dic.put(getKey(eMMaServerKeys.ServerKey.TIMESTAMP), eMMaBaseSDK.getTimeStamp());

            addUserInfoKeys(dic);

            if (dic != null) {
                try {
                    JSONObject json = new JSONObject(dic);

                    Map<String, String> param = new HashMap<String, String>();

                    param.put("apiUser", eMMaBaseSDK.getApiUser(c));
                    param.put("apiKey", eMMaBaseSDK.getApiKey(c));
                    param.put("operation", getKey(eMMaServerKeys.ServerKey.NEWREGISTER));
                    param.put("json", json.toString());

                    // The pair becomes the stored user only after the server accepts the
                    // registration.
                    Map<String, Object> extrasFinal = new HashMap<String, Object>();
                    extrasFinal.put(getKey(eMMaServerKeys.ServerKey.USERID), userid);
                    extrasFinal.put(getKey(eMMaServerKeys.ServerKey.MAIL), mail);
                    extrasFinal.put(getKey(eMMaServerKeys.ServerKey.REGISTER), "1");

                    if (extras != null) {
                        extrasFinal.put(getKey(eMMaServerKeys.ServerKey.EXTRAS), extras);
                    }

                    eMMaBaseSDK.callURL(c, param, eMMaStatusResponse, extrasFinal, kNewRegister);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This method registers a new user in eMMa.
     *
     * @param c The context for handling the new user status.
     * @param userid The identifier of this user in your app.
     * @param mail The user email.
     */
    public static void registerUserID(Context c, String userid, String mail) {
        eMMaBaseSDK.registerUserID(c, userid, mail, null);
    }

    /**
     * This method stores additional info of the user in eMMa servers. Keys reserved by eMMa are not accepted,
     * and entries with an empty value are skipped.
     *
     * @param c The context for handling the new user status.
     * @param info The information of this user.
     */
    public static void trackExtraUserInfo(Context c, Map<String, String> info) {
        try {
            if (isEnabledeMMa(c, false)) {
                if (info != null) {
                    Set extraskeys = info.keySet();
                    for (Object key : extraskeys) {
                        String e = (String) key;
                        if (getInstance().getServerKeys().isReservedKey(e)) {
                            eMMaBaseSDK.Log("Tag " + e + " invalid. Use another key name not reserved by eMMa");

                            return;
                        }
                    }
                }

                eMMaBaseSDK.Log("Tracking extra info");

                // Values are copied into an Object map; null or empty values are dropped later in
                // updateUserWithExtras.
                if (info != null) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    for (Map.Entry<String, String> entry : info.entrySet()) {
                        map.put(entry.getKey(), entry.getValue());
                    }

                    eMMaBaseSDK.updateUserWithExtras(c, map, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method registers the start of the activity in the session manager and, when it is the first or
     * second activity started, asks eMMa for the last push notification.
     *
     * @param context The activity being started; it is kept as the current context.
     *
     * @see {@link #onStop(Activity)}
     */
    public static void onStart(final Activity context) {
        eMMaBaseSDK.context = context;

        eMMaSessionManager.getInstance().startActivity(context);

        // Counts starts until a push activity opens. On the first start the last push is requested
        // after 5 * 1000 ms, but only if there is still exactly one start then. The second start
        // requests it at once; later starts never do.
        if (pushActivityOpened == false) {
            numActivity++;

            if (numActivity == 1) {
                // new Handler() binds to the calling thread's Looper, so onStart has to be called
                // from a thread that has one.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    public void run() {
                        if (numActivity == 1 && pushActivityOpened == false) {
                            getLastPushNotifications(context);
                        }
                    }
                }, 5 * 1000);
            } else if (numActivity == 2 && pushActivityOpened == false) {
                getLastPushNotifications(context);
            }
        }
    }

    /**
     * This method registers the stop of the activity in the session manager.
     *
     * @param context The activity being stopped.
     * @see {@link #onStart(Activity)}
     */
    public static void onStop(Activity context) {
        eMMaSessionManager.getInstance().stopActivity(context);
    }

    /**
     * This method starts a purchase Order happening.
     * <br>
     * After starting an order, you can then call 'addProduct' once for each product you have in the purchase.
     * When the order is ready to be sent you can call 'trackOrder'.
     * <br>
     * If no customer ID is given, the stored user ID is used; without any, no order is started.
     *
     * @param c From where the order is started.
     * @param customerId Customer ID which makes the identify purchase.
     * @param orderId Identifier the order.
     * @param amount Total price of the order.
     * @param currency Currency code.
     * @param coupon Coupon code (Purchase coupons).
     * @param extras Map with additional keys (extras).
     */
    public static void startOrder(Activity c, String orderId, String customerId, float amount, String currency, String coupon, Map<String, String> extras) {
        // The enabled check uses the previously stored activity, before it is replaced.
        if (isEnabledeMMa(context, false)) {
            context = c;
            eMMaBaseSDK.Log("Starting order");

            // Only one order exists at a time; starting a new one drops the old one.
            if (currentOrder != null) {
                eMMaBaseSDK.Log("Emptying previous order");
                currentOrder = null;
            }

            String finalCustomerId = null;
            if (customerId != null) {
                finalCustomerId = customerId;
            } else {
                String[] emailAndCustomerId = getUserMailAndID(c);

                if (!emailAndCustomerId[1].equals("Undefined")) {
                    finalCustomerId = emailAndCustomerId[1];
                }
            }

            // Without an id from the argument or from the stored user, no order exists, and
            // addProduct and setCurrency log that the order was not started.
            if (finalCustomerId != null) {
                eMMaBaseSDK.Log("Creating order for customerID:" + finalCustomerId);
                currentOrder = new eMMaOrder(orderId, finalCustomerId, amount, currency, coupon, extras);
            }
        }
    }

    /**
     * This method starts a purchase Order happening. See {@linkplain #startOrder(Activity c, String orderId, String customerId, float amount, String currency, String coupon, Map extras)} full doc for do this.
     *
     * @param c From where the order is started.
     * @param customerId Customer ID which makes the identify purchase.
     * @param orderId Identifier the order.
     * @param amount Total price of the order.
     * @param extras Map with additional keys (extras).
     */
    public static void startOrder(Activity c, String orderId, String customerId, float amount, Map<String, String> extras) {
        startOrder(c, orderId, customerId, amount, null, null, extras);
    }

    /**
     * This method starts a purchase Order happening. See {@linkplain #startOrder(Activity c, String orderId, String customerId, float amount, String currency, String coupon, Map extras)} full doc for do this.
     *
     * @param c From where the order is started.
     * @param customerId Customer ID which makes the identify purchase.
     * @param orderId Identifier the order.
     * @param amount Total price of the order.
     * @param currency Currency code.
     * @param coupon Coupon code (Purchase coupons).
     */
    public static void startOrder(Activity c, String orderId, String customerId, float amount, String currency, String coupon) {
        startOrder(c, orderId, customerId, amount, currency, coupon, null);
    }

    /**
     * This method starts a purchase Order happening. See {@linkplain #startOrder(Activity c, String orderId, String customerId, float amount, String currency, String coupon, Map extras)} full doc for do this.
     *
     * @param c From where the order is started.
     * @param customerId Customer ID which makes the identify purchase.
     * @param orderId Identifier the order.
     * @param amount Total price of the order.
     */
    public static void startOrder(Activity c, String orderId, String customerId, float amount) {
        startOrder(c, orderId, customerId, amount, null, null);
    }

    public static void startOrder(Activity c, String orderId, float amount) {
        startOrder(c, orderId, null, amount, null, null);
    }

    /**
     * This method starts a purchase Order happening. See {@linkplain #startOrder(Activity c, String orderId, String customerId, float amount, String currency, String coupon, Map extras)} full doc for do this.
     *
     * @param c From where the order is started.
     * @param orderId Identifier the order.
     * @param amount Total price of the order.
     * @param currency Currency code.
     * @param coupon Coupon code (Purchase coupons).
     * @param extras Map with additional keys (extras).
     */
    public static void startOrder(Activity c, String orderId, float amount, String currency, String coupon, Map<String, String> extras) {
        startOrder(c, orderId, null, amount, currency, coupon, extras);
    }

    /**
     * This method starts a purchase Order happening. See {@linkplain #startOrder(Activity c, String orderId, float amount, String currency, String coupon, Map extras)} full doc for do this.
     *
     * @param c From where the order is started.
     * @param orderId Identifier the order.
     * @param amount Total price of the order.
     * @param currency Currency code.
     * @param coupon Coupon code (Purchase coupons).
     */
    public static void startOrder(Activity c, String orderId, float amount, String currency, String coupon) {
        startOrder(c, orderId, null, amount, currency, coupon, null);
    }

    /**
     * This method starts a purchase Order happening. See {@linkplain #startOrder(Activity c, String orderId, float amount, String currency, String coupon, Map extras)} full doc for do this.
     *
     * @param c From where the order is started.
     * @param orderId Identifier the order.
     * @param amount Total price of the order.
     * @param extras Map with additional keys (extras).
     */
    public static void startOrder(Activity c, String orderId, float amount, Map<String, String> extras) {
        startOrder(c, orderId, null, amount, null, null, extras);
    }

    /**
     * This method add a product to shopping cart.
     *
     * @param productId Product identifier.
     * @param name Product name.
     * @param quantity Quantity of units of the product.
     * @param price Price for unit of the product.
     * @param extras Map with additional keys (extras).
     */
    public static void addProduct(String productId, String name, float quantity, float price, Map<String, String> extras) {
        if (isEnabledeMMa(context, false)) {
            if (currentOrder != null) {
                currentOrder.addProduct(productId, name, quantity, price, extras);

                eMMaBaseSDK.Log("Product added. CurrentOrder:" + currentOrder.toMap().toString());
            } else {
                eMMaBaseSDK.Log("Error: Order not started");
            }
        }
    }

    /**
     * This method add a product to shopping cart. See {@linkplain #addProduct(String productId, String name, float quantity, float price, Map extras)} full doc for do this.
     *
     * @param productId Product identifier.
     * @param name Product name.
     * @param quantity Quantity of units of the product.
     * @param price Price for unit of the product.
     */
    public static void addProduct(String productId, String name, float quantity, float price) {
        addProduct(productId, name, quantity, price, null);
    }

    /**
     * This method establishes the currency to the current shopping cart. See {@link #startOrder(Activity c, String orderId, String customerId, float amount) }
     *
     * @param currency Currency Code.
     */
    public static void setCurrency(String currency) {
        if (isEnabledeMMa(context, false)) {
            if (currentOrder != null) {
                currentOrder.setCurrency(currency);
            } else {
                eMMaBaseSDK.Log("Error: Order not started");
            }
        }
    }

    /**
     * This method sends the current order to eMMa with its products and the ids of the pushes seen.
     *
     * @param c Context from where the order is sent.
     */
    public static void trackOrder(Activity c) {
        if (isEnabledeMMa(context, false)) {
            context = c;

            String udid = eMMaBaseSDK.getUUID(c);
            String deviceid = eMMaBaseSDK.getDeviceID(c);
            String model = Build.MODEL == null ? "Undefined" : Build.MODEL;

            Map<String, Object> dic = new HashMap<String, Object>();
            dic.put(getKey(eMMaServerKeys.ServerKey.UDID), udid);
            dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE_ID), deviceid);
            dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE), model);
            dic.put(getKey(eMMaServerKeys.ServerKey.TIMESTAMP), eMMaBaseSDK.getTimeStamp());

            // Without a started order, the request carries only device data.
            Map<String, Object> orderDic = parseOrderToMap();

            if (orderDic != null) {
                dic.putAll(orderDic);
            }

            // Reading the seen push ids deletes their file, so each seen id is reported with one
            // order only.
            ArrayList<String> pushId = eMMaBaseSDK.getUserPushId(c);

            if (pushId != null && pushId.size() > 0) {
                dic.put(getKey(eMMaServerKeys.ServerKey.PUSHID), new JSONArray(pushId));
            }

            eMMaBaseSDK.addUserInfoKeys(dic);

            if (dic != null) {
                try {
                    JSONObject json = new JSONObject(dic);

                    Map<String, String> param = new HashMap<String, String>();
                    param.put("apiUser", eMMaBaseSDK.getApiUser(c));
                    param.put("apiKey", eMMaBaseSDK.getApiKey(c));
                    param.put("operation", getKey(eMMaServerKeys.ServerKey.ADDPURCHASE));
                    param.put("json", json.toString());

                    Map<String, Object> extrasFinal = new HashMap<String, Object>();
                    extrasFinal.put(getKey(eMMaServerKeys.ServerKey.REGISTER), "1");

                    // Status response, so the purchase is persisted and retried.
                    eMMaBaseSDK.callURL(c, param, eMMaStatusResponse, null, kAddPurchase);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This method informs eMMa about a purchase/order should be cancelled. Nothing is sent if no user is stored.
     *
     * @param c From where the order is cancelled.
     * @param orderId Purchase identifier that was cancelled.
     */
    public static void cancelOrder(Activity c, String orderId) {
        if (isEnabledeMMa(context, false)) {
            context = c;

            String customerId = "";
            String[] emailAndCustomerId = getUserMailAndID(c);

            // Needs a stored user id; without one the cancel is silently skipped.
            if (!emailAndCustomerId[1].equals("Undefined")) {
                customerId = emailAndCustomerId[1];
            } else {
                return;
            }

            String udid = eMMaBaseSDK.getUUID(c);
            String deviceid = eMMaBaseSDK.getDeviceID(c);
            String model = Build.MODEL == null ? "Undefined" : Build.MODEL;

            Map<String, String> dic = new HashMap<String, String>();
            dic.put(getKey(eMMaServerKeys.ServerKey.UDID), udid);
            dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE_ID), deviceid);
            dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE), model);
            dic.put(getKey(eMMaServerKeys.ServerKey.ORDER_ID), orderId);
            dic.put(getKey(eMMaServerKeys.ServerKey.CUSTOMER_ID), customerId);
            dic.put(getKey(eMMaServerKeys.ServerKey.ESTADO), "1");
            dic.put(getKey(eMMaServerKeys.ServerKey.TIMESTAMP), eMMaBaseSDK.getTimeStamp());

            if (dic != null) {
                try {
                    JSONObject json = new JSONObject(dic);

                    Map<String, String> param = new HashMap<String, String>();
                    param.put("apiUser", eMMaBaseSDK.getApiUser(c));
                    param.put("apiKey", eMMaBaseSDK.getApiKey(c));
                    param.put("operation", getKey(eMMaServerKeys.ServerKey.UPDATEPURCHASE));
                    param.put("json", json.toString());

                    eMMaBaseSDK.Log("Canceling order (ID=7) withParam:" + dic.toString());

                    eMMaBaseSDK.callURL(c, param, eMMaStatusResponse, null, kUpdatePurchase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the list of custom url schemes that are opened with an Intent instead of inside the eMMa webviews.
     */
    public static void setUrlSchemeForWebView(String ... allUrls) {
        eMMaWebViewManager.getInstance().setSchemesUrl(Arrays.asList(allUrls));
    }

    public static void checkForWebview(Activity c) {
        checkForWebview(c, null, null, null);
    }

    /**
     * This method is used checking for a webView on eMMa server. If it exists, the webView is shown
     * over the activity. If the activity implements {@linkplain eMMaWebViewInterface} it will receive its callbacks.
     *
     * @param c The activity where the eMMa webView will be shown
     * @param closeButton The webview close button.
     */
    public static void checkForWebview(Activity c, Button closeButton) {
        checkForWebview(c, closeButton, null, null);
    }

    public static void checkForWebview(Activity c, String label) {
        checkForWebview(c, null, label, null);
    }

    public static void checkForWebview(Activity c, Map<String, String> params) {
        checkForWebview(c, null, null, params);
    }

    public static void checkForWebview(Activity c, Button closeButton, String label) {
        checkForWebview(c, closeButton, label, null);
    }

    public static void checkForWebview(Activity c, Button closeButton, Map<String, String> params) {
        checkForWebview(c, closeButton, null, params);
    }

    public static void checkForWebview(Activity c, String label, Map<String, String> params) {
        checkForWebview(c, null, label, params);
    }

    /**
     * Check for a forced to display eMMa web content.
     *
     * @param c Application context.
     * @param closeButton The webview close button.
     */
    @Deprecated
    public static void checkForWebviewWithCustomCloseButton(Activity c, Button closeButton) {
        checkForWebview(c, closeButton, null, null);
    }

    /**
     * Check for a forced to display eMMa web content, using a tag for determine the correspondent campaign.
     *
     * @param c Application context.
     * @param closeButton The webview close button.
     * @param label A tag for the campaign.
     * @param params A map of key-value pairs appended to the webview url as parameters.
     */
    public static void checkForWebview(Activity c, Button closeButton, String label, Map<String, String> params) {
        // The activity becomes the webview delegate only if it implements the interface.
        if (c instanceof eMMaWebViewInterface) {
            checkForWebview(c, closeButton, label, params, (eMMaWebViewInterface) c);
        } else {
            checkForWebview(c, closeButton, label, params, null);
        }
    }

    public static void checkForWebview(Activity c, Button closeButton, String label, Map<String, String> params, eMMaWebViewInterface ewi) {
        // Needs the controller created by starteMMaSession; this line runs before the enabled
        // check.
        emmaController.getWebViewController().setWebViewParentActivity(c);

        try {
            if (isEnabledeMMa(context, false)) {
                ViewGroup v = (ViewGroup) c.findViewById(android.R.id.content);

                eMMaBaseSDK.Log("Init checking for promo on WebView");

                if (v == null) {
                    eMMaBaseSDK.Log("Null ViewGroup. Quitting");
                } else {
                    context = c;
                    webviewDelegate = ewi;

                    String udid = eMMaBaseSDK.getUUID(c);
                    String deviceid = eMMaBaseSDK.getDeviceID(c);
                    String model = Build.MODEL == null ? "Undefined" : Build.MODEL;

                    Map<String, String> dic = new HashMap<String, String>();
                    dic.put(getKey(eMMaServerKeys.ServerKey.UDID), udid);
                    dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE_ID), deviceid);
                    dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE), model);
                    dic.put(getKey(eMMaServerKeys.ServerKey.TIMESTAMP), eMMaBaseSDK.getTimeStamp());

                    if (label != null) {
                        dic.put(getKey(eMMaServerKeys.ServerKey.WEBVIEW_LABEL), label);
                    }

                    String[] emailAndCustomerId = getUserMailAndID(c);

                    if (!emailAndCustomerId[1].equals("Undefined")) {
                        String customerId = emailAndCustomerId[1];
                        dic.put(getKey(eMMaServerKeys.ServerKey.CUSTOMER_ID), customerId);

                    }

                    if (dic != null) {
                        try {
                            JSONObject json = new JSONObject(dic);

                            Map<String, String> param = new HashMap<String, String>();
                            param.put("apiUser", eMMaBaseSDK.getApiUser(c));
                            param.put("apiKey", eMMaBaseSDK.getApiKey(c));
                            param.put("operation", getKey(eMMaServerKeys.ServerKey.CHECKWEBVIEW));
                            param.put("json", json.toString());

                            eMMaBaseSDK.Log("CheckingWebView (ID=" + kWebView + ") withParam:" + dic.toString());

                            Map<String, Object> extrasFinal = new HashMap<String, Object>();

                            if (closeButton != null) {
                                extrasFinal.put(getKey(eMMaServerKeys.ServerKey.CUSTOMBUTTONWEBVIEW), closeButton);
                            }

                            extrasFinal.put(getKey(eMMaServerKeys.ServerKey.VIEWLAYOUT), v);

                            if (params != null) {
                                String paramsURL = "";
                                // Params are joined in map iteration order: {a=1, b=2} gives
                                // "&a=1&b=2". An empty map leaves "", substring(1) then throws,
                                // and the catch below drops the whole check.
                                for (Map.Entry<String, String> entry : params.entrySet()) {
                                    paramsURL += "&" + entry.getKey() + "=" + entry.getValue();
                                }
                                // Drops the leading '&'.
                                paramsURL = paramsURL.substring(1);

                                extrasFinal.put(getKey(eMMaServerKeys.ServerKey.WEBVIEWPARAMS), paramsURL);
                            }

                            eMMaBaseSDK.callURL(c, param, eMMaJSONResponse, extrasFinal, kWebView);
                            // Reset when the request is sent; see the richPushShown check in
                            // treatDataResponse.
                            richPushShown = false;
                        } catch (Exception e) {
                            eMMaBaseSDK.Log("Exception with checkforwebview parser");
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the eMMa web view.
     */
    public static boolean closeWebview() {
        if (isEnabledeMMa(context, false)) {
            emmaController.getWebViewController().closeWebView();
        }

        return false;
    }

    /**
     * Is used to check a tab promo on eMMa server. <br> If exists this TabView is modal and will be
     * shown for any user and time after the developer made a checkForPromoOnTabHost operation (this
     * method) and adds this tab to the given TabHost.
     *
     * @param c The context in which this Tab will be added
     * @param mTabHost an instance of TabHost inside the c context which will contain the new tab with
     * the promotion.
     */
    public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost) {
        context = c;
        checkForPromoOnTabHost(c, mTabHost, null, false, null, null, null);
    }

    public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, Map<String, String> params) {
        context = c;
        checkForPromoOnTabHost(c, mTabHost, null, false, null, null, params);
    }

    /**
     * Is used to check a tab promo on eMMa server. <br> If exists this TabView is modal and will be
     * shown for any user and time after the developer made a checkForPromoOnTabHost operation (this
     * method) and adds this tab to the given TabHost.
     *
     * @param c The context in which this Tab will be added
     * @param mTabHost an instance of TabHost inside the c context which will contain the new tab with
     * the promotion.
     * @param onBack An implementation of eMMaOnBackInterface
     */
    public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, eMMaOnBackInterface onBack) {
        context = c;
        checkForPromoOnTabHost(c, mTabHost, null, false, onBack, null, null);
    }

    public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, eMMaOnBackInterface onBack, Map<String, String> params) {
        context = c;
        checkForPromoOnTabHost(c, mTabHost, null, false, onBack, null, params);
    }

    /**
     * Is used to check a tab promo on eMMa server. <br> If exists this TabView is modal and will be
     * shown for any user and time after the developer made a checkForPromoOnTabHost operation (this
     * method) and adds this tab to the given TabHost.
     *
     * @param c The context in which this Tab will be added
     * @param mTabHost an instance of TabHost inside the c context which will contain the new tab with
     * the promotion.
     * @param mTabSpec A predefined TabSpec for the TabView
     */
    public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, TabSpec mTabSpec) {
        context = c;
        checkForPromoOnTabHost(c, mTabHost, mTabSpec, false, null, null, null);
    }

    public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, TabSpec mTabSpec, Map<String, String> params) {
        context = c;
        checkForPromoOnTabHost(c, mTabHost, mTabSpec, false, null, null, params);
    }

    /**
     * Is used to check a tab promo on eMMa server. <br> If exists this TabView is modal and will be
     * shown for any user and time after the developer made a checkForPromoOnTabHost operation (this
     * method) and adds this tab to the given TabHost.
     *
     * @param c The context in which this Tab will be added
     * @param mTabHost an instance of TabHost inside the c context which will contain the new tab with
     * the promotion.
     * @param mTabSpec A predefined TabSpec for the TabView
     * @param onBack An implementation of eMMaOnBackInterface
     */
    public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, TabSpec mTabSpec, eMMaOnBackInterface onBack) {
        context = c;
        checkForPromoOnTabHost(c, mTabHost, mTabSpec, false, onBack, null, null);
    }

    public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, TabSpec mTabSpec, eMMaOnBackInterface onBack, Map<String, String> params) {
        context = c;
        checkForPromoOnTabHost(c, mTabHost, mTabSpec, false, onBack, null, params);
    }

    /**
     * Is used to check a tab promo on eMMa server. <br> If exists this TabView is modal and will be
     * shown for any user and time after the developer made a checkForPromoOnTabHost operation (this
     * method) and adds this tab to the given TabHost.
     *
     * @param c The context in which this Tab will be added
     * @param mTabHost an instance of TabHost inside the c context which will contain the new tab with
     * the promotion.
     * @param mTabSpec A predefined TabSpec for the TabView
     * @param onBack An implementation of eMMaOnBackInterface
     * @param topBar The resource ID of the layout used to customize the top bar that will be shown
     * on the tabview
     */
    public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, TabSpec mTabSpec, eMMaOnBackInterface onBack, int topBar) {
        context = c;
        checkForPromoOnTabHost(c, mTabHost, mTabSpec, false, onBack, topBar, null);
    }

    public static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, TabSpec mTabSpec, eMMaOnBackInterface onBack, int topBar, Map<String, String> params) {
        context = c;
        checkForPromoOnTabHost(c, mTabHost, mTabSpec, false, onBack, topBar, params);
    }

    /**
     * Is used to check a fragment promo on eMMa server. <br> If exists the promo will be shown for
     * any user and time after the developer made a checkForPromoFragment operation (this method).
     *
     * @param ctx The activity in which this PromoView will be shown and has previously implemented
     * eMMaPromoFragmentInterface
     */
    public static void checkForPromoFragment(eMMaPromoFragmentInterface ctx) {
        if (ctx instanceof Context) {
            context = (Activity) ctx;
            fragmentDelegate = ctx;

            checkForPromoOnTabHost(context, null, null, true, null, null, null);
        } else {
            eMMaBaseSDK.Log("checkForPromoFragment: ctx is not a Context class");
        }
    }

    public static void checkForPromoFragment(eMMaPromoFragmentInterface ctx, Map<String, String> params) {
        if (ctx instanceof Activity) {
            context = (Activity) ctx;
            fragmentDelegate = ctx;

            checkForPromoOnTabHost(context, null, null, true, null, null, params);
        } else {
            eMMaBaseSDK.Log("checkForPromoFragment: ctx is not a Context class");
        }
    }

    private static void checkForPromoOnTabHost(Activity c, TabHost mTabHost, TabSpec mTabSpec, boolean forFragment, eMMaOnBackInterface onBack, Integer topBar, Map<String, String> params) {
        if (isEnabledeMMa(context, false)) {
            eMMaBaseSDK.Log("Init checking for promo on TabHost");

            // A fragment promo needs no TabHost; for tab promos a null TabHost aborts.
            if (!forFragment && mTabHost == null) {
                eMMaBaseSDK.Log("Null TabHost. Quitting");
            } else {
                context = c;

                Map<String, Object> dic = getInstance().getBaseRequestMap(c);
                if (dic != null) {
                    try {
                        JSONObject json = new JSONObject(dic);

                        Map<String, String> param = new HashMap<String, String>();
                        param.put("apiUser", eMMaBaseSDK.getApiUser(c));
                        param.put("apiKey", eMMaBaseSDK.getApiKey(c));
                        param.put("operation", getKey(eMMaServerKeys.ServerKey.CHECKTABBAR));
                        param.put("json", json.toString());

                        eMMaBaseSDK.Log("CheckingTabView (ID=" + kTabBarView + ") withParam:" + dic.toString());

                        Map<String, Object> extrasFinal = new HashMap<String, Object>();

                        if (mTabHost != null) {
                            extrasFinal.put(getKey(eMMaServerKeys.ServerKey.TABHOST), mTabHost);
                        }

                        extrasFinal.put(getKey(eMMaServerKeys.ServerKey.FORFRAGMENT), forFragment);

                        if (mTabSpec != null) {
                            extrasFinal.put(getKey(eMMaServerKeys.ServerKey.TABSPEC), mTabSpec);
                        }

                        if (onBack != null) {
                            extrasFinal.put(getKey(eMMaServerKeys.ServerKey.ONBACK), onBack);
                        }

                        if (topBar != null) {
                            extrasFinal.put(getKey(eMMaServerKeys.ServerKey.TOPBAR), topBar);
                        }

                        // Same joining as checkForWebview; an empty map throws and the catch drops
                        // the check.
                        if (params != null) {
                            String paramsURL = "";
                            for (Map.Entry<String, String> entry : params.entrySet()) {
                                paramsURL += "&" + entry.getKey() + "=" + entry.getValue();
                            }
                            paramsURL = paramsURL.substring(1);

                            extrasFinal.put(getKey(eMMaServerKeys.ServerKey.WEBVIEWPARAMS), paramsURL);
                        }

                        eMMaBaseSDK.callURL(c, param, eMMaJSONResponse, extrasFinal, kTabBarView);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private Map<String, Object> getBaseRequestMap(Context c) {
        // Shared device payload: ids, model, timestamp, stored customer id, app and OS version,
        // SDK build, location, carrier, connection type and referrer.
        String udid = eMMaBaseSDK.getUUID(c);
        String deviceid = eMMaBaseSDK.getDeviceID(c);
        String model = Build.MODEL == null ? "Undefined" : Build.MODEL;

        Map<String, Object> dic = new HashMap<String, Object>();
        dic.put(getKey(eMMaServerKeys.ServerKey.UDID), udid);
        dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE_ID), deviceid);
        dic.put(getKey(eMMaServerKeys.ServerKey.DEVICE), model);
        dic.put(getKey(eMMaServerKeys.ServerKey.TIMESTAMP), eMMaBaseSDK.getTimeStamp());

        String[] emailAndCustomerId = getUserMailAndID(c);

        if (!emailAndCustomerId[1].equals("Undefined")) {
            String customerId = emailAndCustomerId[1];
            dic.put(getKey(eMMaServerKeys.ServerKey.CUSTOMER_ID), customerId);

        }

        String appVersion = "Undefined";
        try {
            appVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // "Android " plus the API level, e.g. "Android 23"; promo filters compare against this
        // same form.
        String firmware = String.valueOf(Build.VERSION.SDK_INT);

        if (firmware == null) {
            firmware = "Android undefined";
        } else {
            firmware = "Android " + firmware;
        }

        dic.put(getKey(eMMaServerKeys.ServerKey.APP_VERSION), appVersion);
        dic.put(getKey(eMMaServerKeys.ServerKey.OS_VERSION), firmware);
        dic.put(getKey(eMMaServerKeys.ServerKey.SDKBUILD), String.valueOf(keMMaBuild));

        addUserInfoKeys(dic);

        TelephonyManager telephonyManager = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE));
        String operatorName = telephonyManager.getNetworkOperatorName(); // name of the network the device is connected to
        dic.put(getKey(eMMaServerKeys.ServerKey.CARRIER), operatorName);

        ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Wi-Fi wins over mobile, and only a CONNECTED state counts; otherwise "undefined" is
        // sent.
        if (wifi != null && wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) { // Check for WiFi
            dic.put(getKey(eMMaServerKeys.ServerKey.CONNECTION), "wifi");
        } else {
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (mobile != null && mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                dic.put(getKey(eMMaServerKeys.ServerKey.CONNECTION), "3g");
            } else {
                dic.put(getKey(eMMaServerKeys.ServerKey.CONNECTION), "undefined");
            }
        }

        String referrerId = eMMaReferralReceiver.getReferrerId(c);
        // "-1" from the referral receiver is treated like no referrer. Term and content are sent
        // only together with a referrer.
        if (referrerId != null && !referrerId.equals("-1")) {
            dic.put(getKey(eMMaServerKeys.ServerKey.REFERER_ID), referrerId);

            String term = eMMaReferralReceiver.getReferrerTerm(c);
            String content = eMMaReferralReceiver.getReferrerContent(c);

            if (term != null) {
                dic.put(getKey(eMMaServerKeys.ServerKey.UTM_TERM), term);
            }

            if (content != null) {
                dic.put(getKey(eMMaServerKeys.ServerKey.UTM_CONTENT), content);
            }

        }

        return dic;
    }

    /**
     * Is used to check for an 'eMMaAdBall' promo on eMMa server. <br> If exists this True AdBall
     * will be shown for any user and time on the Activity view. You will be able to close or invoke the Ball by clicking on it.
     *
     * @param c The Activity in which this adBall will be shown
     * @see #closeAdBall()
     */
    public static void checkForAdBall(Activity c) {
        checkForAdBall(c, null, null, null);
    }

    /**
     * Is used to check for an 'eMMaAdBall' promo on eMMa server, using a tag for the campaign. <br> If exists this True AdBall
     * will be shown for any user and time on the Activity view. You will be able to close or invoke the Ball by clicking on it.
     *
     * @param c The Activity in which this adBall will be shown
     * @param label A tag for the campaign.
     * @see #closeAdBall()
     */
    public static void checkForAdBall(Activity c, String label) {
        checkForAdBall(c, label, null, null);
    }

    public static void checkForAdBall(Activity c, Map<String, String> params) {
        checkForAdBall(c, null, params, null);
    }

    public static void checkForAdBall(Activity c, String label, Map<String, String> params) {
        checkForAdBall(c, label, params, null);
    }

    /**
     * Is used to check for an 'eMMaAdBall' promo on eMMa server. <br> If exists this True AdBall
     * will be shown for any user and time on the content view of the Activity. You will be able to close or invoke the Ball by clicking on it.
     *
     * @param c The Activity in which this adBall will be shown
     * @param ewi An implementation of eMMaWebViewInterface
     * @see #closeAdBall()
     */
    public static void checkForAdBall(Activity c, String label, Map<String, String> params, eMMaWebViewInterface ewi) {
        try {
            if (isEnabledeMMa(context, false)) {
                ViewGroup v = (ViewGroup) c.findViewById(android.R.id.content);
                eMMaBaseSDK.Log("Init checking for promo on AdBall");

                if (v == null) {
                    eMMaBaseSDK.Log("Null ViewGroup. Quitting");
                } else {
                    context = c;
                    adBallDelegate = ewi;

                    Map<String, Object> dic = getInstance().getBaseRequestMap(c);

                    if (label != null) {
                        dic.put(getKey(eMMaServerKeys.ServerKey.ADBALL_LABEL), label);
                    }

                    if (dic != null) {
                        try {
                            JSONObject json = new JSONObject(dic);

                            Map<String, String> param = new HashMap<String, String>();
                            param.put("apiUser", eMMaBaseSDK.getApiUser(c));
                            param.put("apiKey", eMMaBaseSDK.getApiKey(c));
                            param.put("operation", getKey(eMMaServerKeys.ServerKey.CHECKADBALL));
                            param.put("json", json.toString());

                            eMMaBaseSDK.Log("CheckingAdBall (ID=" + kAdBall + ") withParam:" + dic.toString());

                            Map<String, Object> extrasFinal = new HashMap<String, Object>();

                            extrasFinal.put(getKey(eMMaServerKeys.ServerKey.VIEWLAYOUT), v);

                            if (params != null) {
                                String paramsURL = "";

                                for (Map.Entry<String, String> entry : params.entrySet()) {
                                    paramsURL += "&" + entry.getKey() + "=" + entry.getValue();
                                }

                                paramsURL = paramsURL.substring(1);
                                extrasFinal.put(getKey(eMMaServerKeys.ServerKey.WEBVIEWPARAMS), paramsURL);
                            }

                            eMMaBaseSDK.callURL(c, param, eMMaJSONResponse, extrasFinal, kAdBall);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the eMMaAdBall view from the context activity.
     * <p/>
     * This will only work if checkForAdBall has previously been called.
     */
    public static boolean closeAdBall() {
        // Returns false when no ball exists. The ball is looked up in the content view of the
        // stored activity, which has to be the one showing it.
        if (adBall != null) {
            ViewGroup v = (ViewGroup) context.findViewById(android.R.id.content);

            if (v != null) {
                v.removeView(adBall);
            }

            adBall.setVisibility(View.GONE);
            adBall.close();
            adBall.removeAllViews();
            adBall = null;

            return true;
        }

        return false;
    }

    /**
     * Is used to check for a text strip promo on eMMa server. <br> If exists this strip will be
     * shown across the top of the Activity's content view for the time the campaign sets.
     *
     * @param c The Activity in which this strip will be shown
     */
    public static void checkForStrip(Activity c) {
        checkForStrip(c, null);
    }

    /**
     * Is used to check for a text strip promo on eMMa server, using a tag for the campaign. <br> If
     * exists this strip will be shown across the top of the Activity's content view.
     *
     * @param c The Activity in which this strip will be shown
     * @param label A tag for the campaign.
     */
    public static void checkForStrip(Activity c, String label) {
        try {
            if (isEnabledeMMa(context, false)) {
                eMMaBaseSDK.Log("Init checking for promo on Strip");

                context = c;

                Map<String, Object> dic = getInstance().getBaseRequestMap(c);

                if (label != null) {
                    dic.put(getKey(eMMaServerKeys.ServerKey.STRIP_LABEL), label);
                }

                JSONObject json = new JSONObject(dic);

                Map<String, String> param = new HashMap<String, String>();
                param.put("apiUser", eMMaBaseSDK.getApiUser(c));
                param.put("apiKey", eMMaBaseSDK.getApiKey(c));
                param.put("operation", getKey(eMMaServerKeys.ServerKey.CHECKTEXTBANNER));
                param.put("json", json.toString());

                eMMaBaseSDK.Log("Checking Strip (ID=" + kCheckForStrip + ") withParam:" + dic.toString());

                // The response is handed to eMMaStripManager, which shows the strip on c.
                eMMaBaseSDK.callURL(c, param, eMMaJSONResponse, null, kCheckForStrip);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method is used checking for a Banner promo from eMMa server. If exists this Banner will
     * be shown on the content view of the activity.
     *
     * @param c The activity where the eMMaBanner will be shown
     * @param banner An interface implementation that is told whether the banner is shown.
     */
    public static void checkForBanner(Activity c, eMMaBannerInterface banner) {
        eMMa.getInstance();
        // Set before the request; told once through onBannerShow when the response is handled.
        bannerInterface = banner;
        checkForBanner(c, null,null,null,null,0,0);
    }

    public static void checkForBanner(Activity c, Button button, eMMaBannerInterface banner) {
        eMMa.getInstance();
        bannerInterface = banner;
        checkForBanner(c, button,null,null,null,0,0);
    }

    public static void checkForBanner(Activity c, String label, eMMaBannerInterface banner) {
        eMMa.getInstance();
        bannerInterface = banner;
        checkForBanner(c, null,label,null,null,0,0);
    }

    public static void checkForBanner(Activity c, Map<String, String> params, eMMaBannerInterface banner) {
        eMMa.getInstance();
        bannerInterface = banner;
        checkForBanner(c, null,null,params,null,0,0);
    }

    public static void checkForBanner(Activity c, Button button, String label, eMMaBannerInterface banner) {
        eMMa.getInstance();
        bannerInterface = banner;
        checkForBanner(c, button,label,null,null,0,0);
    }

    public static void checkForBanner(Activity c, Button button, String label, int topMargin, int bottomMargin, eMMaBannerInterface banner) {
        eMMa.getInstance();
        bannerInterface = banner;
        checkForBanner(c, button,label,null,null,topMargin,bottomMargin);
    }

    public static void checkForBanner(Activity c, Button button, Map<String, String> params, eMMaBannerInterface banner) {
        eMMa.getInstance();
        bannerInterface = banner;
        checkForBanner(c, button,null,params,null,0,0);
    }

    public static void checkForBanner(Activity c, String label, Map<String, String> params, eMMaBannerInterface banner) {
        eMMa.getInstance();
        bannerInterface = banner;
        checkForBanner(c, null,label,params,null,0,0);
    }

    public static void checkForBanner(Activity c, Button button, String label, Map<String, String> params, eMMaBannerInterface banner) {
        eMMa.getInstance();
        bannerInterface = banner;
        checkForBanner(c, button,label,params,null,0,0);
    }


    public static void checkForBanner(Activity c, Button closeButton, String label, Map<String, String> params, eMMaWebViewInterface ewi, int topMarginY, int bottomMarginY) {
        try {
            if (isEnabledeMMa(context, false)) {
                ViewGroup v = (ViewGroup) c.findViewById(android.R.id.content);

                eMMaBaseSDK.Log("Init checking for promo on Banner");

                if (v == null) {
                    eMMaBaseSDK.Log("Null ViewGroup. Quitting");
                } else {
                    context = c;
                    bannerDelegate = ewi;

                    if (c != null) {
                        Map<String, Object> dic = getInstance().getBaseRequestMap(c);
                        if (label != null) {
                            dic.put(getKey(eMMaServerKeys.ServerKey.BANNER_LABEL), label);
                        }

                        if (dic != null) {
                            try {
                                JSONObject json = new JSONObject(dic);

                                Map<String, String> param = new HashMap<String, String>();
                                param.put("apiUser", eMMaBaseSDK.getApiUser(c));
                                param.put("apiKey", eMMaBaseSDK.getApiKey(c));
                                param.put("operation", getKey(eMMaServerKeys.ServerKey.CHECKBANNER));
                                param.put("json", json.toString());

                                eMMaBaseSDK.Log("Checking Banner (ID=" + kBanner + ") withParam:" + dic.toString());

                                Map<String, Object> extrasFinal = new HashMap<String, Object>();

                                if (closeButton != null) {
                                    extrasFinal.put(getKey(eMMaServerKeys.ServerKey.CUSTOMBUTTONBANNER), closeButton);
                                }

                                extrasFinal.put(getKey(eMMaServerKeys.ServerKey.VIEWLAYOUT), v);
                                extrasFinal.put(getKey(eMMaServerKeys.ServerKey.TOPMARGINY), topMarginY);
                                extrasFinal.put(getKey(eMMaServerKeys.ServerKey.BOTTOMMARGINY), bottomMarginY);

                                if (params != null) {
                                    String paramsURL = "";

                                    for (Map.Entry<String, String> entry : params.entrySet()) {
                                        paramsURL += "&" + entry.getKey() + "=" + entry.getValue();
                                    }

                                    paramsURL = paramsURL.substring(1);

                                    extrasFinal.put(getKey(eMMaServerKeys.ServerKey.WEBVIEWPARAMS), paramsURL);
                                }

                                eMMaBaseSDK.callURL(c, param, eMMaJSONResponse, extrasFinal, kBanner);
                            } catch (Exception e) {
                                eMMaBaseSDK.Log("error parsing response Json checkforbanner");
                                e.printStackTrace();
                            }
                        } else {
                            eMMaBaseSDK.Log("error parsing response Json checkforbanner");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the eMMaBanner view from the activity context
     * <p/>
     * This will only work if checkForBanner has previously been called.
     *
     * @return true if the banner is successfully closed, false otherwise.
     * @see #checkForBanner(Activity, eMMaBannerInterface)
     */
    public static boolean closeBanner() {
        // Returns false when no banner exists; it uses the stored activity's content view like
        // closeAdBall.
        if (adBanner != null) {
            ViewGroup v = (ViewGroup) context.findViewById(android.R.id.content);

            if (v != null) {
                v.removeView(adBanner);
            }

            adBanner.setVisibility(View.GONE);
            adBanner.close();
            adBanner.removeAllViews();
            adBanner = null;

            return true;
        }

        return false;
    }

    /**
     * Initialize the push system using the application icon.
     *
     * @param c The activity where the push will be handled.
     */
    @Deprecated
    public static void startPushSystem(Activity c) {
    	startPushSystem(c, c.getApplicationInfo().icon, null, false);
    }

    /**
     * Initialize the push system.
     *
     * @param c The activity where the push will be handled.
     * @param icon The notification icon to use.
     */
    @Deprecated
    public static void startPushSystem(Activity c, int icon) {
        startPushSystem(c, icon, null, false);
    }

    /**
     * Initialize the push system.
     *
     * @param c The activity where the push will be handled.
     * @param icon The notification icon to use.
     * @param customNotification If true, the app handles the notification message itself and no dialog is shown.
     */
    @Deprecated
    public static void startPushSystem(Activity c, int icon, boolean customNotification) {
        eMMaBaseSDK.startPushSystem(c, icon, null, customNotification);
    }

    /**
     * Initialize the push system.
     *
     * @param c The activity where the push will be handled.
     * @param icon The notification icon to use.
     * @param richPush The interface that receives the callbacks of the rich push webview.
     * @param customNotification If true, the app handles the notification message itself and no dialog is shown.
     */
    @Deprecated
    public static void startPushSystem(Activity c, int icon, eMMaWebViewInterface richPush, boolean customNotification) {
        try {
            if (isEnabledeMMa(c, false)) {
                if (c instanceof Activity) {
                    pushviewDelegate = richPush;

                    context = (Activity) c;

                    if (c instanceof eMMaNotificationInterface) {
                        delegate = (eMMaNotificationInterface) c;
                    }

                    if (c instanceof eMMaGCMRegistrationInterface) {
                        gcmRegisterDelegate = (eMMaGCMRegistrationInterface) c;
                    }

                    // The activity class is serialized to a file. onMessageReceived and the
                    // last-push check launch it from there; without it no notification is shown.
                    saveObject(c, keMMaC2DMStartClassFile, c.getClass());

                    eMMaBaseSDK.Log("Enabling push");

                    // Store the notification icon and whether the app shows the notification itself
                    SharedPreferences sp = eMMaBaseSDK.context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);

                    Editor editI = sp.edit();
                    // The icon is stored as a resource entry name and turned back into an id with
                    // getIdentifier when a push arrives. An id with no resource throws, and the
                    // catch below then skips push setup.
                    editI.putString(keMMaIconNotification, eMMaBaseSDK.resourceIdToString(c, icon));
                    editI.putBoolean(keMMaShowCustomNotification, customNotification);
                    editI.commit();

                    // A stored sender id with no registration registers now; a new one in the
                    // sender-id response then goes on to GCM registration.
                    if (GCMessaging.getRegistrationId(c).length() == 0) {
                        registerGCM(c);
                    }
                    continuePushSystem = true;
                    getGCMProjectID(c);
                } else {
                    eMMaBaseSDK.Log("Push not enabled. Context should be an instance of your main Activity");
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Initialize the push system.
     *
     * @param app The context where the push will be handled.
     * @param activity A class that extends Activity or one of its subclasses
     */
    public static void startPushSystem(Context app, Class<?> activity) {
        startPushSystem(app, activity, app.getApplicationInfo().icon, false);
    }

    /**
     * Initialize the push system.
     *
     * @param app The context where the push will be handled.
     * @param activity A class that extends Activity or one of its subclasses
     * @param icon_id The resource id of the drawable icon
     */
    public static void startPushSystem(Context app, Class<?> activity, int icon_id) {
        startPushSystem(app, activity, icon_id, false);
    }

    /**
     * Initialize the push system.
     *
     * @param app The context where the push will be handled.
     * @param activity A class that extends Activity or one of its subclasses
     * @param show_notification True if the app handles the notification message itself, false to show it in a dialog
     */
    public static void startPushSystem(Context app, Class<?> activity, boolean show_notification) {
        startPushSystem(app, activity, app.getApplicationInfo().icon, show_notification);
    }

    /**
     * Initialize the push system.
     *
     * @param app The context where the push will be handled.
     * @param activity A class that extends Activity or one of its subclasses
     * @param icon_id The resource id of the drawable icon
     * @param show_notification True if the app handles the notification message itself, false to show it in a dialog
     */
    public static void startPushSystem(Context app, Class<?> activity, int icon_id, boolean show_notification) {

        try {
            if (isEnabledeMMa(app, false)) {
                saveObject(app, keMMaC2DMStartClassFile, activity);

                eMMaBaseSDK.Log("Enabling push");

                // Store the notification icon and whether the app shows the notification itself
                SharedPreferences sp = app.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);

                Editor editI = sp.edit();
                editI.putString(keMMaIconNotification, eMMaBaseSDK.resourceIdToString(app, icon_id));
                editI.putBoolean(keMMaShowCustomNotification, show_notification);
                editI.commit();

                if (GCMessaging.getRegistrationId(app).length() == 0) {
                    registerGCM(app);
                }
                continuePushSystem = true;

                getGCMProjectID(app);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Delivers the stored push message and tag to the activity if it implements eMMaNotificationInterface,
     * and shows the message in a dialog unless custom notifications are enabled.
     *
     * @param activity The Activity object context
     *
     * @see #context
     */
    public static void getNotificationInfo(Activity activity) {
        context = activity;

        SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        String message = sp.getString("eMMaNotificationMessage", "");
        String productID = sp.getString("eMMaNotificationProductId", "");

        if (activity instanceof eMMaNotificationInterface) {
            SharedPreferences.Editor editor = sp.edit();

            delegate = (eMMaNotificationInterface) activity;

            // Message and tag are delivered and removed only for delegate activities.
            if (!message.equals("")) {
                delegate.pushMessage(message);
                editor.remove("eMMaNotificationMessage");
            }

            if (!productID.equals("")) {
                delegate.pushTag(productID);
                editor.remove("eMMaNotificationProductId");
            }

            editor.commit();
        } else {
            eMMaBaseSDK.Log("getNotificationInfo: context is not an eMMaNotificationInterface!");
        }

        boolean customNotification = sp.getBoolean(keMMaShowCustomNotification, false);

        // The dialog is shown for any activity unless custom notifications were chosen, so a
        // non-delegate activity shows the same stored message on every call.
        if (!customNotification && !message.equals("")) {
            String appName = eMMaBaseSDK.getApplicationLabel(context);

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();

            alertDialog.setTitle(appName);
            alertDialog.setMessage(message);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alertDialog.show();
        }
    }

    /**
     * Opens the stored rich push url if it is whitelisted, and removes it afterwards.
     *
     * @param activity The Activity object context
     */
    public static void checkForRichPushUrl(Activity activity) {
        context = activity;

        // The literal equals the value of keMMaFilesName, so this is the same preferences file.
        SharedPreferences sp = activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        String url = sp.getString("eMMaNotificationUrl", null);

        if (url == null || url.equals("")) {
            richPushShown = false;
        } else {
            if (activity instanceof eMMaWebViewInterface) {
                pushviewDelegate = (eMMaWebViewInterface) activity;
            } else {
                eMMaBaseSDK.Log("checkForRichPushUrl: context is not an eMMaWebviewInterface!");
            }

            if (!SecurityManager.getInstance().urlInWhitelist(url)) {
                eMMaBaseSDK.Log("URL in push is not whitelisted: " + url);
                richPushShown = false;
            } else {
                richPushShown = true;
                emmaController.getWebViewController().setWebViewParentActivity(activity);
                eMMaBaseSDK.openRichPush(url);
            }

            // The URL is removed whether it was opened or rejected, so each push URL is tried
            // once.
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("eMMaNotificationUrl");
            editor.commit();
        }
    }

    /**
     * Sets the activity as GCM registration delegate if it implements eMMaGCMRegistrationInterface.
     *
     * @param activity The Activity object context
     */
    public static void getGcmInfo(Activity activity) {
        context = activity;

        if (activity instanceof eMMaGCMRegistrationInterface) {
            gcmRegisterDelegate = (eMMaGCMRegistrationInterface) activity;
        } else {
            eMMaBaseSDK.Log("getGcmInfo: context is not an eMMaGCMRegistrationInterface!");
        }
    }

    /**
     * Check all delegates available in the activity
     *
     * @param activity The Activity object context
     *
     * @see #getUserInfo(Activity)
     * @see #getUserID(Activity)
     * @see #getNotificationInfo(Activity)
     * @see #getGcmInfo(Activity)
     */
    public static void checkForDelegateMethods(Activity activity) {
        getUserInfo(activity);
        getUserID(activity);
        getNotificationInfo(activity);
        getGcmInfo(activity);
    }

    private static String resourceIdToString(Context c, int id) {
        // Throws for an id with no resource.
        return c.getResources().getResourceEntryName(id);
    }

    private static int resourceStringToId(Context c, String res) {
        // Returns 0 when no drawable has that name.
        return c.getResources().getIdentifier(res, "drawable", c.getPackageName());
    }

    private static int resourceRawStringToId(Context c, String res) {
        // 0 means no raw resource with that name.
        int id = 0;

        try {
            id = c.getResources().getIdentifier(res, "raw", c.getPackageName());
        } catch (Exception ex) {
            eMMa.Log("Invalid sound resource name: " + res);
        }

        return id;
    }

    private static Uri resourceRawIntToUri(Context c, int soundId) {
        Uri soundNotification = null;

        try {
            // Only a positive id builds an android.resource URI; otherwise null means default
            // sound.
            if (soundId > 0) {
                String packageName = c.getPackageName();
                soundNotification = Uri.parse("android.resource://" + packageName + "/" + soundId);
            }
        } catch (Exception ex) {
            eMMa.Log("Invalid sound resource id:" + soundId);
        }

        return soundNotification;
    }

    private static Uri getResourceSound(Context c, String res) {
        int id = eMMaBaseSDK.resourceRawStringToId(c, res);

        if (id > 0) {
            return eMMaBaseSDK.resourceRawIntToUri(c, id);
        }

        return null;
    }

    private static void continueStartPushSystem(Context context) {
        if (!isDeviceRegisteredForPush(context, null)) {
            registerGCM(context);
        } else {
            getLastPushNotifications(context);
            eMMaBaseSDK.Log("Push already enabled");
        }
    }

    private static void registerGCM(Context context) {

        SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);

        // Without a network or a stored sender id nothing happens, and this method does not retry.
        if (isNetworkAvailable(context))
        {
            String senderId = sp.getString(keMMaGCMSenderId, "");
            if (senderId.length() > 0)
            {
                GCMessaging.register(context, senderId);
            }
        }
    }

    /**
     * Manages a new notification before be handled by the push system.
     *
     * @param c The Activity object context
     * @param intent An intent of the Activity object context are launched.
     * @param checkRichPushUrl If this parameter is set in true we check for the RichPush url.
     *
     * @see #checkForDelegateMethods(Activity c)
     * @see #checkForRichPushUrl(Activity activity)
     */
    public static void onNewNotification(Activity c, Intent intent, boolean checkRichPushUrl) {
        if (isEnabledeMMa(context, false)) {
            SharedPreferences sp = c.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);

            // The launch marker of the last-push check counts as a pending push. It is removed
            // so the same intent is not handled again.
            boolean pending = intent.getBooleanExtra("eMMaStartFromNotification", false);
            intent.removeExtra("eMMaStartFromNotification");

            // The pending flag is consumed once, so delegates are checked once per push.
            pending = pending || sp.getBoolean("eMMaPushPending", false);

            if (pending) {
                sp.edit().putBoolean("eMMaPushPending", false).commit();

                checkForDelegateMethods(c);

                if (checkRichPushUrl) {
                    checkForRichPushUrl(c);
                }
            }
        }
    }

    private static boolean isDeviceRegisteredForPush(Context context, String currenteMMaToken) {
        // Counts as registered only when the GCM registration id equals the given token exactly.
        String resultRegistrationId = GCMessaging.getRegistrationId(context);
        if (!resultRegistrationId.equals(currenteMMaToken)) {
            return false;
        }
        return true;
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    static void onDeviceRegistered(Context c, String registrationId) {
        Map<String, Object> map = new HashMap<String, Object>();

        // The delegate hears the id before the server update is sent.
        if (eMMaBaseSDK.gcmRegisterDelegate != null) {
            eMMaBaseSDK.gcmRegisterDelegate.onGCMRegister(registrationId);
        }

        map.put(eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.TOKEN), registrationId);
        map.put(eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.GCMENABLED), "1");

        // The token is sent as a user update with GCMENABLED "1". These extras also become the
        // request's userInfo, read after a successful response.
        eMMaBaseSDK.updateUserWithExtras(c, map, false);
    }

    static void onMessageReceived(Context c, String message, String id, String productId, String url, String richPictureUrl, String pushSound) {
        if (c != null) {
            SharedPreferences sp = c.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
            String res = sp.getString(keMMaIconNotification, null);
            int iconNotification = c.getApplicationInfo().icon;

            // The name stored by startPushSystem is resolved again; without one, the app icon is
            // used.
            if (res != null) {
                iconNotification = eMMaBaseSDK.resourceStringToId(c, res);
            }

            Uri resSound = eMMaBaseSDK.getResourceSound(c, pushSound);

            // Without a stored start class no notification is shown.
            Class<? extends Activity> startClass = (Class<? extends Activity>) loadObject(c, keMMaC2DMStartClassFile);

            if (startClass != null) {
                Intent intent = new Intent(eMMaBroadcast.getPushOpenAction(c));
                // Add the main Activity class of the application so we can open it
                intent.putExtra("eMMa_Push_class", startClass);
                intent.putExtra("eMMa_new_notification", new eMMaNotification(id, url, message, productId, richPictureUrl, pushSound));

                eMMaNotificationService.customIntentNotification(c, message, getApplicationLabel(c), message, richPictureUrl, iconNotification, intent, id, resSound).show();
            }
        }
    }

    /**
     * This method is only used for sending a test push notification to the device, please do not use it in the final version of the application.
     *
     * @param c Context from where the push will be sent
     * @param pushId The id of the test push.
     */
    public static void testNotification(Activity c, String pushId) {
        Intent intent = new Intent(c, (Class<?>) eMMaBaseSDK.loadObject(c, keMMaC2DMStartClassFile));
        intent.putExtra("eMMaStartFromNotification", true);
        // Bypasses GCM and feeds a fixed message through the normal receive path.
        eMMaBaseSDK.onMessageReceived(c, "message 1", pushId, "51", null, null, null);
    }

    private static boolean checkPermission(Context context, String permission) {
        int res = context.checkCallingOrSelfPermission(permission);

        return (res == PackageManager.PERMISSION_GRANTED);
    }

    private static Object loadObject(Context context, String fileName) {
        // Returns null for a missing file or any read or deserialization error.
        Object object = null;

        try {
            FileInputStream fis = context.openFileInput(fileName);
            ObjectInputStream is = new ObjectInputStream(fis);
            object = is.readObject();
            is.close();
            fis.close();
        } catch (Exception ex) {

        }

        return object;
    }

    private static void saveObject(Context ctx, String fileName, Object object) {
        try {
            // Overwrites any previous file; errors are only logged.
            FileOutputStream fos = new FileOutputStream(ctx.getFilesDir() + "/" + fileName);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(object);
            os.close();
            fos.close();
        } catch (FileNotFoundException e) {
            eMMaBaseSDK.Log(e.getMessage());
        } catch (IOException e) {
            eMMaBaseSDK.Log(e.getMessage());
        }
    }

    private static void removeFile(Activity c, String fileName) {
        // Deleting a file that does not exist is harmless.
        File file = new File(c.getFilesDir(), fileName);
        file.delete();
    }

    private static String getApplicationLabel(Context context) {
        // Returns "" when the app has no app_name string.
        CharSequence appLabel = "";

        try {
            Resources appR = context.getResources();
            appLabel = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName()));
        } catch (Exception ex) {
            return "";
        }

        return appLabel.toString();
    }

    private static Map<String, Object> parseOrderToMap() {
        if (eMMaBaseSDK.currentOrder == null)
            return null;

        return eMMaBaseSDK.currentOrder.toMap();
    }

    // Whether the first session was already registered for this user (stored in preferences)
    private static boolean isAlreadyStarted(Context context) {
        // Set by setSessionStartedIfNecessary after a successful new-user response.
        SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);

        return (sp.getBoolean(keMMaAlreadyStarted, false));
    }

    // Make a Web request for a new user (this is to store the initial information about the user)
    private static void newUser(Context context) {
        if (isEnabledeMMa(context, false)) {
            Map<String, Object> dic = getInstance().getBaseRequestMap(context);

            eMMaBaseSDK.askingeMMaData = true;
            eMMaBaseSDK.Log("New user (ID=" + kNewUser + ") withParam:" + dic.toString());

            if (dic != null) {
                try {
                    JSONObject eMMaUserInfo = new JSONObject(dic);
                    // Saved before the RETRIEVE_USER_INFO flag is added, so the flag never becomes
                    // part of the stored user data.
                    eMMaBaseSDK.saveInternalData(context, eMMaUserInfo);

                    dic.put(getKey(eMMaServerKeys.ServerKey.RETRIEVE_USER_INFO), "yes");

                    JSONObject json = new JSONObject(dic);

                    Map<String, String> param = new HashMap<String, String>();
                    param.put("apiUser", eMMaBaseSDK.getApiUser(context));
                    param.put("apiKey", eMMaBaseSDK.getApiKey(context));
                    param.put("operation", getKey(eMMaServerKeys.ServerKey.NEWUSER));
                    param.put("json", json.toString());

                    Map<String, Object> userInfo = new HashMap<String, Object>();
                    userInfo.put(getKey(eMMaServerKeys.ServerKey.NEWUSER_INFO), "yes");

                    // JSON response: not persisted, and retried only in memory.
                    eMMaBaseSDK.callURL(context, param, eMMaJSONResponse, userInfo, kNewUser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String getTimeStamp() {
        Date date = new Date();
        // Device-local time with no zone marker; update requests send the offset separately
        // through getTimeZone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return (df.format(date));
    }

    private static String getTimeZone() {
        String localTime = "";
        // Raw offset in whole hours, ignoring daylight saving and truncated toward zero. Examples:
        // +5:30 is 19,800,000 ms and gives "+5"; -3:30 gives "-3"; UTC gives "0".
        int offset = TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60;

        // Only positive offsets get an explicit '+'; negative ones already carry '-'.
        if (offset > 0) {
            localTime = "+" + offset;
        } else {
            localTime = Integer.toString(offset);
        }

        return localTime;
    }

    // Method for updating a user
    private static void updateUser(Context context, boolean retrieveUserInfo) {
        updateUserWithExtras(context, null, retrieveUserInfo);
    }

    static void updateUserWithExtras(Context c, Map<String, Object> extras, boolean retrieveUserInfo) {
        try {
            if (isEnabledeMMa(c, false)) {
                // Only activities become the shared context.
                if (c instanceof Activity) {
                    context = (Activity) c;
                }

                Map<String, Object> dic = getInstance().getBaseRequestMap(c);

                dic.put(getKey(eMMaServerKeys.ServerKey.TIMEZONE), eMMaBaseSDK.getTimeZone());
                // Session time in milliseconds is sent as seconds, e.g. 90500 becomes "90.5".
                dic.put(getKey(eMMaServerKeys.ServerKey.SESSION_TIME), new Double(eMMaSessionManager.getInstance().getUserSessionTime(c).doubleValue() / 1000.0).toString());

                if (extras != null) {
                    for (Map.Entry<String, Object> entry : extras.entrySet()) {
                        String key = entry.getKey();
                        // Extra values must be Strings; null or empty values are skipped with a
                        // log line.
                        String value = (String) entry.getValue();

                        if (value != null && value.length() > 0) {
                            dic.put(key, value);
                        } else {
                            eMMaBaseSDK.Log("Tag " + key + " has an invalid value.");
                        }
                    }
                }

                eMMaBaseSDK.Log("Updating user (ID=" + kUpdateUser + ") withParam:" + dic.toString());

                if (dic != null) {
                    JSONObject eMMaUserInfo = new JSONObject(dic);
                    eMMaBaseSDK.saveInternalData(c, eMMaUserInfo);

                    int responseType = eMMaStatusResponse;

                    // Without an internal id, or when asked, the request fetches user info as a
                    // JSON response. Otherwise it is a status response, persisted and retried.
                    if (!loadInternalID(c) || retrieveUserInfo) {
                        eMMaBaseSDK.askingeMMaData = true;
                        dic.put(getKey(eMMaServerKeys.ServerKey.RETRIEVE_USER_INFO), "yes");
                        responseType = eMMaJSONResponse;
                    }

                    JSONObject json = new JSONObject(dic);

                    Map<String, String> param = new HashMap<String, String>();
                    param.put("apiUser", eMMaBaseSDK.getApiUser(c));
                    param.put("apiKey", eMMaBaseSDK.getApiKey(c));
                    param.put("operation", getKey(eMMaServerKeys.ServerKey.UPDATEUSER));
                    param.put("json", json.toString());

                    // The extras are passed as userInfo, so the post-response checks see the same
                    // keys.
                    eMMaBaseSDK.callURL(c, param, responseType, extras, kUpdateUser);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Push methods
    private static void getLastPushNotifications(Context context) {
        Map<String, Object> dic = getInstance().getBaseRequestMap(context);
        if (dic != null) {
            try {
                JSONObject json = new JSONObject(dic);

                Map<String, String> param = new HashMap<String, String>();

                param.put("apiUser", eMMaBaseSDK.getApiUser(context));
                param.put("apiKey", eMMaBaseSDK.getApiKey(context));
                param.put("operation", getKey(eMMaServerKeys.ServerKey.LASTPUSHNOTIFICATION));
                param.put("json", json.toString());

                eMMaBaseSDK.Log("Getting last push (ID=" + kGetLastPush + ") withParam:" + dic.toString());

                // JSON response; the answer is handled in treatDataResponse.
                eMMaBaseSDK.callURL(context, param, eMMaJSONResponse, null, kGetLastPush);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Informs eMMa that the push was viewed and stores its id as the last push id.
     *
     * @param context The current context.
     * @param idPush The id of the push.
     */
    static void setPushViewed(Context context, String idPush) {
        try {
            Map<String, Object> dic = new HashMap<String, Object>();
            dic.put(eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.PUSHID), idPush);

            JSONObject json = new JSONObject(dic);

            Map<String, String> param = new HashMap<String, String>();

            param.put("apiUser", eMMaBaseSDK.getApiUser(context));
            param.put("apiKey", eMMaBaseSDK.getApiKey(context));
            param.put("operation", eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.SETVIEWED));
            param.put("json", json.toString());

            eMMaBaseSDK.Log("Setting push viewed (ID=" + kSetPushViewed + ") withParam:" + dic.toString());

            eMMaBaseSDK.callURL(context, param, eMMaStatusResponse, null, kSetPushViewed);

            // Stored right away, without waiting for the server. syncWithSdkWeb sends it as the
            // push_id cookie once.
            eMMaBaseSDK.saveLastPushId(context, idPush);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void getGCMProjectID(Context context) {
        // Refreshes the stored activity when one is given; the sender id is handled in
        // treatDataResponse.
        if (context != null && context instanceof Activity) {
            eMMaBaseSDK.context = (Activity) context;
        }

        Map<String, String> param = new HashMap<String, String>();

        param.put("apiUser", eMMaBaseSDK.getApiUser(context));
        param.put("apiKey", eMMaBaseSDK.getApiKey(context));
        param.put("operation", getKey(eMMaServerKeys.ServerKey.GCMPROJECTID));

        eMMaBaseSDK.Log("Getting project ID (ID=" + kGetGCMProjectID + ")");
        eMMaBaseSDK.callURL(context, param, eMMaJSONResponse, null, kGetGCMProjectID);
    }


    public static void unregisterPushService(Activity context) {
        GCMessaging.unregister(context);
    }

    static void unregistereMMaPush(Context context) {
        Map<String, Object> dic = new HashMap<String, Object>();

        dic.put(getKey(eMMaServerKeys.ServerKey.OS), "1");
        dic.put(getKey(eMMaServerKeys.ServerKey.TOKEN), GCMessaging.getRegistrationId(context));

        JSONObject json = new JSONObject(dic);

        Map<String, String> param = new HashMap<String, String>();

        param.put("apiUser", eMMaBaseSDK.getApiUser(context));
        param.put("apiKey", eMMaBaseSDK.getApiKey(context));
        param.put("operation", getKey(eMMaServerKeys.ServerKey.DELETETOKEN));
        param.put("json", json.toString());

        eMMaBaseSDK.Log("Deleting GCM registration id (ID=" + kDeleteToken + ") withParam:" + dic.toString());

        eMMaBaseSDK.callURL(context, param, eMMaStatusResponse, null, kDeleteToken);
    }

    private static void openRichPush(String url) {
        eMMaBaseSDK.Log("Rich push url " + url);

        // Custom-scheme URLs open through an Intent and never reach the webview.
        if (richPushUrlWithSchemeNotWebView(eMMaBaseSDK.context, url))
            return;

        emmaController.getWebViewController().showRichPushWebView(url, pushviewDelegate);
    }

    static void addPushIdSeen(Context ctx, String idPush) {
        ArrayList<String> ids = (ArrayList<String>) loadObject(ctx, keMMaidPushSeen);

        if (ids == null) {
            ids = new ArrayList<String>();
        }

        // Duplicate ids are not added.
        if (!ids.contains(idPush)) {
            ids.add(idPush);
        }

        saveObject(ctx, keMMaidPushSeen, ids);
    }

    private static ArrayList<String> getUserPushId(Activity context) {
        ArrayList<String> ids = (ArrayList<String>) loadObject(context, keMMaidPushSeen);

        // Reading also deletes the file, so the ids are consumed.
        removeFile(context, keMMaidPushSeen);

        return ids;
    }

    // Request to a specified URL
    private static void callURL(Context context, Map<String, String> parameters, int type, Map<String, Object> userInfo, int idWebservice) {
        // Every request takes a fresh id from the shared counter. That id is the key of its entry
        // in the pending file and of its removal when the response succeeds.
        int newIdRequest = getNewIdRequest(context);

        // The server-side internal id is attached only once the server has assigned one; zero
        // means none yet.
        if (loadInternalID(context)) {
            parameters.put(eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.SDKUSERID), String.valueOf(geteMMaInternalID(context)));
        }

        // Only status-response requests are written to the pending file and so survive a restart.
        // JSON-response requests (user info, webviews, banners, push checks) are retried only in
        // memory through the failed lists.
        if (type != eMMaBaseSDK.eMMaJSONResponse)
            saveRequestURL(context, parameters, type, newIdRequest, idWebservice);

        eMMaCustomRequest request = new eMMaCustomRequest(context, new eMMaRequestDetails(parameters, type, idWebservice, newIdRequest), userInfo, android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // getUUID stays empty until GetGoogleAIDAsync has stored an id. Requests made before that
        // are parked in the failed list instead of being sent, and restartFailed or the timer
        // sends them later.
        if (!getUUID(context).equals("")) {
            request.execute();
        } else {
            eMMaBaseSDK.addFailRequest(request);
        }
    }

    private static void saveRequestURL(Context context, Map<String, String> parameters, int type, int idReq, int idWebservice) {
        eMMaRequestDetails erd = new eMMaRequestDetails(parameters, type, idWebservice, idReq);

        // repeatPendingRequests uses this timestamp for its age cutoff.
        erd.timestamp = (new Date()).getTime();
        // An entry already stored under the same id is kept and not replaced. The whole set is
        // then written to disk.
        if (!getPendingRequests(context).containsKey(String.valueOf(idReq))) {
            getPendingRequests(context).put(String.valueOf(idReq), erd);
        }

        savePending(context);
    }

    private static String getUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        String uuid = sp.getString(keMMaUUID, "");

        return uuid;
    }

    private static String getLastPushId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        String pushId = sp.getString(keMMaLastPushId, "");

        return pushId;
    }

    private static void saveLastPushId(Context context, String pushID) {
        SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(keMMaLastPushId, pushID);
        editor.commit();
    }

    /**
     * Sets the eMMa cookies for the given url: emma_udid and, if there is one, push_id with the last push id.
     * The last push id is cleared afterwards.
     *
     * @param context The current context.
     * @param url The url the cookies are set for.
     */
    public static void syncWithSdkWeb(Context context, final String url) {
        CookieManager.getInstance().setAcceptCookie(true);

        String uuid = getUUID(context);
        // Copied into final locals for the cookie callback.
        final String lastPushId = getLastPushId(context);

        // Before Lollipop the cookies are set directly. From Lollipop on, session cookies are
        // removed first, then the new ones are set inside the callback and flushed to storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setCookie(url, "emma_udid=" + uuid);

            if (!lastPushId.equals("")) {
                CookieManager.getInstance().setCookie(
                        url,
                        "push_id=" + lastPushId);
            }

            eMMaBaseSDK.Log("eMMa cookie manager sync: " + uuid + " pushId: "
                    + lastPushId);
        } else {
            CookieManager.getInstance().removeSessionCookies(new ValueCallback<Boolean>() {

                @Override
                public void onReceiveValue(Boolean value) {
                    CookieManager.getInstance().setCookie(url, "emma_udid=" + uuid);

                    if (!lastPushId.equals("")) {
                        CookieManager.getInstance().setCookie(url, "push_id=" + lastPushId);
                    }

                    CookieManager.getInstance().flush();
                    eMMaBaseSDK.Log("eMMa cookie sync: " + value + " - " + uuid
                            + " - " + lastPushId);
                }
            });
        }

        // Cleared at once; the callback captured the value earlier, so a push id goes out with one
        // sync only.
        eMMaBaseSDK.saveLastPushId(context, "");
    }

    private static String getOldUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);

        String m_szImei = null;
        String m_szDevIDShort = null;
        String m_szAndroidID = null;
        String m_szWLANMAC = null;

        try {
            TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            m_szImei = TelephonyMgr.getDeviceId();
        } catch (Exception ex) {
            eMMaBaseSDK.Log(ex.getMessage());
        }

        try {
            // After the fixed prefix, each Build field adds one digit, its length modulo 10; e.g.
            // a 12-character BOARD adds '2'.
            m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10)
                    + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
        } catch (Exception ex) {
            eMMaBaseSDK.Log(ex.getMessage());
        }

        try {
            m_szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            eMMaBaseSDK.Log(ex.getMessage());
        }

        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
        } catch (Exception ex) {
            eMMaBaseSDK.Log(ex.getMessage());
        }

        // A part that could not be read shows up as "null" in the joined string. md5 turns the
        // result into 32 uppercase hex characters.
        String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID + m_szWLANMAC;

        String uuid = md5(m_szLongID);

        return uuid;
    }

    /**
     * Opens with an Intent a url that uses one of the custom url schemes, without a webView.
     *
     * @param ctx The current context
     * @param url The url
     *
     * @return true if the url uses one of the custom url schemes
     */
    static boolean richPushUrlWithSchemeNotWebView(Context ctx, String url) {
        return richPushUrlWithScheme(ctx, null, url, false, null, -1, null);
    }

    /**
     * Opens with an Intent a url from a webView that uses one of the custom url schemes, reports the
     * communication click if the web was touched and closes the eMMa webview.
     *
     * @param ctx The current context
     * @param view The custom webview
     * @param url The url
     *
     * @return true if the url uses one of the custom url schemes
     */
    static boolean richPushUrlWithSchemeWebView(Context ctx, WebView view, String url, boolean clicked, String campaignId, int communicationId, eMMaWebViewInterface ewvi) {
        return richPushUrlWithScheme(ctx, view, url, clicked, campaignId, communicationId, ewvi);
    }

    private static boolean richPushUrlWithScheme(Context ctx, WebView view, String url, boolean clicked, String campaignId, int communicationId, eMMaWebViewInterface ewvi) {
        // With no schemes configured the result is false, and the caller handles the URL normally.
        if (url != null && eMMaWebViewManager.getInstance().getSchemesUrl() != null && !eMMaWebViewManager.getInstance().getSchemesUrl().isEmpty()) {
            for (String scheme : eMMaWebViewManager.getInstance().getSchemesUrl()) {
                if (url.startsWith(scheme + "://")) {
                    try {
                        ctx.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ex) {
                        eMMaBaseSDK.Log("Error openning url: " + url);
                        ex.printStackTrace();
                    }

                    // The click is reported at most once per call, and only with a campaign id.
                    if (clicked && (campaignId != null)) {
                        clicked = false;

                        onCommunicationClicked(communicationId, campaignId);
                    }

                    if ((view != null) && (ewvi != null)) {
                        ewvi.oneMMaWebviewClick(url);
                    }

                    // The webview is closed after any scheme URL, even when no app could open it.
                    eMMaBaseSDK.closeWebview();

                    return true;
                }
            }
        }

        return false;
    }

    @SuppressLint("DefaultLocale")
    private static String md5(String s) {
        // Upper case hex MD5 of the string
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        m.update(s.getBytes(), 0, s.length());
        byte p_md5Data[] = m.digest();

        String m_szUniqueID = new String();
        for (int i = 0; i < p_md5Data.length; i++) {
            int b = (0xFF & p_md5Data[i]);
            // Bytes up to 0x0F get a leading zero, e.g. 0x0A gives "0a", "0A" after upper-casing;
            // the result is 32 characters.
            if (b <= 0xF)
                m_szUniqueID += "0";
            m_szUniqueID += Integer.toHexString(b);
        }

        return m_szUniqueID.toUpperCase();
    }

    private static String getDeviceID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        // Computed once and then served from preferences.
        String uuid = sp.getString(keMMaDeviceID, "Undefined");

        if (uuid.equals("Undefined")) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            /*
             * 9774d56d682e549c is a known invalid android id.
             * In that case the device id of the telephonyManager is used. If it is also null, then
             * the uuid stored before, returned by getUUID(context), is used.
             */
            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                uuid = androidId;
            } else {
                TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                String deviceId = telephonyManager.getDeviceId(); // varies with the device - hardware id.

                if (deviceId != null) {
                    uuid = deviceId;
                } else {
                    uuid = getUUID(context);
                }
            }

            // Whatever value was chosen, including the udid fallback, is stored and returned from
            // then on.
            SharedPreferences.Editor editor = sp.edit();

            editor.putString(keMMaDeviceID, uuid);
            editor.commit();
        }

        return uuid;
    }

    private static String[] getUserMailAndID(Context context) {
        // Index 0 holds the mail and index 1 the id; both are "Undefined" when not stored, and
        // callers test index 1.
        String[] userMailAndID = new String[2];
        SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);

        userMailAndID[0] = sp.getString(keMMaUserMail, "Undefined");
        userMailAndID[1] = sp.getString(keMMaUserID, "Undefined");

        return userMailAndID;
    }

    private static void disableeMMa(Context context) {
        SharedPreferences sp = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
        Editor ed = sp.edit();

        ed.putBoolean(eMMaBaseSDK.keMMaActive, false);
        // The app key is remembered so that only a different key can re-enable the SDK.
        ed.putString(eMMaBaseSDK.keMMaLastDisabledApi, getApiUser(context) + getApiKey(context));

        ed.commit();

        // Remove all pending and failed requests
        removePendingRequests(context);
        // Queued retries are dropped together with the pending file.
        eMMaBaseSDK.failedRequests = null;
        eMMaBaseSDK.temporalFailedRequests = null;
    }

    private static boolean isEnabledeMMa(Context context, boolean try2enable) {
        // A null context counts as enabled, and so does a flag never written.
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
            boolean isActive = sp.getBoolean(eMMaBaseSDK.keMMaActive, true);

            if (!isActive && try2enable) {
                String lastKey = sp.getString(keMMaLastDisabledApi, null);

                // Example: disabled under key A, starting with key B re-enables, while starting
                // again with A stays disabled.
                if (lastKey == null || !lastKey.equals(getApiUser(context) + getApiKey(context))) {
                    enableeMMa(context);

                    isActive = true;
                }
            }

            if (!isActive) {
                eMMaBaseSDK.Log("eMMa is disabled!");
            }

            return isActive;
        }

        return true;
    }

    private static void enableeMMa(Context context) {
        SharedPreferences sp = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
        Editor ed = sp.edit();

        ed.putBoolean(eMMaBaseSDK.keMMaActive, true);
        ed.remove(keMMaLastDisabledApi);

        ed.commit();
    }

    /**
     * Prints a debug message to the LogCat when the debugger output is enabled.
     *
     * @param content The message to print.
     */
    static void Log(String content) {
        if (enableLog) {
            // The log tag comes from the server keys.
            Log.d(eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.LOGTAG), content);
        }
    }

    private static void generateApiKeyAndApiUserFrom(Context context, String appKey) {
        // The last nine characters form apiKey and the rest apiUser, so at least ten are needed.
        // Example: a 12-character key gives a 3-character apiUser and a 9-character apiKey. A
        // shorter key leaves the stored values untouched.
        if (appKey.length() < 10) {
            eMMaBaseSDK.Log("AppKey is not valid");
        } else {
            String apiUser = appKey.substring(0, appKey.length() - 9);
            String apiKey = appKey.substring(appKey.length() - 9);

            SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);

            sp.edit().putString(keMMaApiUser, apiUser).putString(keMMaApiKey, apiKey).commit();
        }
    }

    private static String getApiUser(Context context) {
        SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        return sp.getString(keMMaApiUser, "");
    }

    private static String getApiKey(Context context) {
        SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        return sp.getString(keMMaApiKey, "");
    }

    private static void setSessionStartedIfNecessary(Context context, Map<String, Object> info) {
        // Runs only for requests whose userInfo marks a new user.
        if (info != null && info.containsKey("newUser")) {
            SharedPreferences sp = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            editor.putBoolean(eMMaBaseSDK.keMMaAlreadyStarted, true);
            editor.commit();
        }
    }

    private static void setUserAndMailIfNecessary(Context context, Map<String, Object> info) {
        if (info != null) {
            // Mail and id are stored only when both are present.
            if (info.containsKey("login") || info.containsKey("register")) {
                String mail = (String) info.get("mail");
                String userId = (String) info.get("userId");

                if (mail != null && userId != null) {
                    SharedPreferences sp = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();

                    editor.putString(eMMaBaseSDK.keMMaUserMail, mail);
                    editor.putString(eMMaBaseSDK.keMMaUserID, userId);
                    editor.commit();

                    if (info.containsKey("extras")) {
                        updateUserWithExtras(context, (Map<String, Object>) info.get("extras"), false);
                    }
                }
            }
        }
    }

    private static void setTokenRegisteredIfNecessary(Context context, Map<String, Object> info) {
        // A token in userInfo marks the push token as registered on the server.
        if (info != null && info.containsKey("token")) {
            SharedPreferences sp = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            editor.putBoolean(eMMaBaseSDK.keMMaPushTokenRegistered, true);
            editor.commit();
        }

        if (info != null && info.containsKey("token")) {
            String token = (String) info.get("token");

            if (!isDeviceRegisteredForPush(context, token)) {
                registerGCM(context);
            }
        }
    }

    private static void addFailRequest(eMMaCustomRequest ecr) {
        // Error reports (kErrorWebservice) are never queued, so a failing error report cannot
        // produce further reports or retries.
        if (ecr.details.idws != kErrorWebservice) {
            // New failures go to the temporal list, not the main one. restartFailed iterates the
            // main list, and repeatRequest can call back into this method during that loop, so
            // adding to the main list there would break the iteration.
            if (!getFailedRequests().contains(ecr)) {
                getTemporalFailedRequests().add(ecr);
            }

            // The first queued failure starts the retry timer if none is running.
            checkTimerStatus();
            eMMaBaseSDK.Log("Request failed added id: " + ecr.details.idws + " with count " + getFailedRequests().size() + getTemporalFailedRequests().size());
        }
    }

    private static int getNewIdRequest(Context context) {
        // The counter lives in memory, goes on from the value stored by an earlier run, and is
        // written to preferences on every call. Its value becomes the pending-file key as a decimal
        // string.
        SharedPreferences sp = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
        eMMaBaseSDK.idRequest = Math.max(eMMaBaseSDK.idRequest, sp.getInt(kIdRequest, 0)) + 1;

        Editor editor = sp.edit();

        editor.putInt(kIdRequest, idRequest);
        editor.commit();

        return eMMaBaseSDK.idRequest;
    }

    private static eMMaPendingRequests loadPendingRequests(Context context) {
        eMMaPendingRequests pending = null;

        // Uses the caller's context. A missing file or unreadable content ends in an empty set
        // and resets the request counter to 0.
        try {
            FileInputStream fis = context.openFileInput(kPendingFileName);
            ObjectInputStream is = new ObjectInputStream(fis);
            pending = (eMMaPendingRequests) is.readObject();
            is.close();
            fis.close();

            SharedPreferences sp = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
            eMMaBaseSDK.idRequest = sp.getInt(eMMaBaseSDK.kIdRequest, 0);
        } catch (Exception ex) {
            eMMaBaseSDK.idRequest = 0;

            pending = new eMMaPendingRequests();
        }

        if (pending == null) {
            eMMaBaseSDK.idRequest = 0;

            pending = new eMMaPendingRequests();
        }

        return pending;
    }

    private static void savePending(Context context) {
        // The whole pending set is rewritten on every call. Write errors are only logged.
        try {
            FileOutputStream fos = context.openFileOutput(kPendingFileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(getPendingRequests(context));
            os.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {

        }
    }

    private static void removePendingRequests(Context context) {
        // Drops both the in-memory set and the file; the next getPendingRequests loads an empty
        // set.
        pendingRequests = null;
        context.deleteFile(kPendingFileName);
    }

    private static void initTimer() {
        // The first retry pass runs after 5 * 60 * 1000 = 300,000 ms (five minutes), then once
        // every keMMaTimerInterval (60,000 ms, one minute).
        timer = new Timer();
        timer.schedule(new RetryTimerTask(), 5 * 60 * 1000, keMMaTimerInterval);
    }

    private static void checkTimerStatus() {
        // The timer runs exactly while something waits for a retry. It is cancelled when both
        // lists are empty and recreated when a failure appears and no timer exists.
        int count = getFailedRequests().size() + getTemporalFailedRequests().size();

        if (count == 0 && timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        } else if (count > 0 && timer == null) {
            initTimer();
        }
    }

    private static class RetryTimerTask extends TimerTask {
        public void run() {
            // This runs on the Timer's own thread, and does nothing until some activity has been
            // stored in context.
            if (eMMaBaseSDK.context != null) {
                restartFailed(eMMaBaseSDK.context);
            }
        }
    }

    private static void restartFailed(Context context) {
        // Temporal failures are merged into the main list and the temporal list is emptied, so it
        // can collect failures raised while this pass re-sends. Example: 2 failed + 1 temporal
        // gives 3 re-sends; anything failing again lands in the temporal list.
        getFailedRequests().addAll(getTemporalFailedRequests());
        getTemporalFailedRequests().clear();

        eMMaBaseSDK.Log("Restarting failed:" + getFailedRequests().toString());

        for (eMMaCustomRequest ecr : getFailedRequests()) {
            repeatRequest(context, ecr);
        }

        // The main list is cleared after the loop; requests that fail again come back through
        // addFailRequest into the temporal list.
        getFailedRequests().clear();

        checkTimerStatus();
    }

    private static void repeatRequest(Context context, eMMaCustomRequest ecr) {
        int numError = ecr.details.numError;

        // A request is re-sent at most three times: numError 0, 1 and 2 lead to a resend and
        // become 1, 2 and 3. At 3 it is dropped, and depending on errorType an error report is
        // attempted through sendErrorForWS.
        if (numError < 3) {
            numError++;
            ecr.details.numError = numError;

            eMMaBaseSDK.Log("Restarting request failed (" + ecr.details.numError + ")");

            // A request queued before the advertising id existed carries an empty udid. The
            // current id is written into the parameters or into the json payload before resending.
            if (!getUUID(context).equals("")) {
                if (ecr.details.parameters.containsKey(eMMaServerKeys.ServerKey.UDID)) {
                    ecr.details.parameters.put(eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.UDID), eMMaBaseSDK.getUUID(context));
                } else if (ecr.details.parameters.containsKey("json")) {
                    String json = ecr.details.parameters.get("json");
                    try {
                        JSONObject object = new JSONObject(json);
                        object.put(eMMaBaseSDK.getKey(eMMaServerKeys.ServerKey.UDID), eMMaBaseSDK.getUUID(context));
                        ecr.details.parameters.put("json", object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // The resend is a new task sharing the same details object, so numError, idws and
                // the pending-file tag carry over.
                eMMaCustomRequest necr = new eMMaCustomRequest(context, ecr.details, ecr.userInfo, android.os.Process.THREAD_PRIORITY_LOWEST);
                necr.execute();

            } else {
                // With still no id, the request goes back to the temporal list for the next pass,
                // and this attempt still counts toward the limit of three.
                eMMaBaseSDK.addFailRequest(ecr);
            }

            // The original task is cancelled because the new task now owns the details.
            ecr.cancel(true);
        } else if (ecr.details.errorType != 0) {
            eMMaBaseSDK.Log("Request failed with error:" + ecr.details.errorType);

            if (eMMaBaseSDK.isOnline()) {
                eMMaBaseSDK.sendErrorForWS(ecr.details.idws, ecr.details.errorType);
            }
        } else {
            eMMaBaseSDK.Log("Request failed with unspecified error");
            eMMaBaseSDK.sendErrorForWS(ecr.details.idws, ecr.details.errorType);
        }
    }

    private static void repeatPendingRequests(Context context, boolean repeatNow) {
        try {
            getPendingRequests(context);
            ArrayList<eMMaRequestDetails> erds = storedRequests;

            for (eMMaRequestDetails ecd : erds) {
                // Pending requests are replayed only if younger than 1,800,000,000 ms (about 20.8
                // days) and not webview or tab-bar checks. Because && binds tighter than ||,
                // repeatNow on its own forces every entry to be sent, whatever its age or type.
                if (((new Date()).getTime() - ecd.timestamp < 1800000000L) && (ecd.idws != eMMaBaseSDK.kWebView) && (ecd.idws != eMMaBaseSDK.kTabBarView) || repeatNow) {
                    // Replayed requests carry no userInfo, so the post-response steps that read it
                    // (session started, stored user and mail, token registered) do not run for
                    // them.
                    new eMMaCustomRequest(context, ecd, null, android.os.Process.THREAD_PRIORITY_LOWEST).execute();
                }
            }

            // The entries read from the file are replayed once. Each stays in the pending set
            // until its success removes it by its tag.
            storedRequests.clear();
        } catch (Exception ex) {
            Log.d("eMMa", "Error repeating pending requests");
        }
    }

    private static boolean isOnline() {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();

                if (netInfo != null) {
                    return netInfo.isConnectedOrConnecting();
                }
            }
        }

        return false;
    }

    private static void sendErrorForWS(int idws, int error) {
        if (lastTimeError == 0) {
            // The last report time is loaded lazily on first use.
            SharedPreferences sp = eMMaBaseSDK.context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
            lastTimeError = sp.getLong(eMMaBaseSDK.kLastTimeKey, 0);
        }

        // At most one report per 60 * 60 * 1000 = 3,600,000 ms (one hour), kept across restarts
        // because the time is persisted.
        if (((lastTimeError != 0) && (((new Date()).getTime() - lastTimeError) > 60 * 60 * 1000)) || (lastTimeError == 0)) {
            if (idws != eMMaBaseSDK.kErrorWebservice) {
                // Format: idws|error|date|apiUser+apiKey.
                String errorString = idws + "|" + error + "|" + new Date() + "|" + getApiUser(context) + getApiKey(context);

                Map<String, String> dic = new HashMap<String, String>();
                dic.put("error", errorString);

                eMMaBaseSDK.Log("Sending error (ID=" + kErrorWebservice + ") for ws " + idws + " with error " + error);

                // Sent as kErrorWebservice, which addFailRequest never queues.
                eMMaBaseSDK.callURL(context, dic, eMMaBaseSDK.eMMaStatusResponse, null, eMMaBaseSDK.kErrorWebservice);

                SharedPreferences sp = eMMaBaseSDK.context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
                Editor e = sp.edit();
                lastTimeError = (new Date()).getTime();
                e.putLong(kLastTimeKey, lastTimeError);
                e.commit();
            }
        }
    }

    static boolean isAdTrackerEnabled() {
        return adTrackerEnabled;
    }

    private static int geteMMaInternalID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
        return sp.getInt(eMMaBaseSDK.keMMaInternalID, 0);
    }

    private static boolean loadInternalID(Context ctx) {
        // 0 means the server has not assigned an id yet; a non-zero id is cached in the static
        // field.
        if (eMMaInternalID != 0) {
            return true;
        }

        SharedPreferences sp = ctx.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);

        eMMaInternalID = sp.getInt(eMMaBaseSDK.keMMaInternalID, 0);

        return (eMMaInternalID != 0);
    }

    private static void saveInternalID(Context ctx, int ID) {
        eMMaInternalID = ID;

        SharedPreferences sp = ctx.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(eMMaBaseSDK.keMMaInternalID, ID);
        ed.commit();
    }

    private static boolean loadInternalUserInfo(Activity ctx) {
        // Once cached, the stored string is not read again.
        if (eMMaInternalData != null)
            return true;

        SharedPreferences sp = ctx.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);

        eMMaInternalData = sp.getString(eMMaBaseSDK.keMMaInternalData, null);

        return (eMMaInternalData != null);
    }

    private static void saveInternalData(Context ctx, JSONObject userInfo) {
        if (userInfo != null) {
            SharedPreferences sp = ctx.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            String jsonString = sp.getString(eMMaBaseSDK.keMMaInternalData, null);

            JSONObject json;

            try {
                if (jsonString != null) {
                    json = new JSONObject(jsonString);
                } else {
                    json = new JSONObject();
                }

                // Merges into the stored JSON: new values overwrite and missing keys are kept.
                // Example: stored {a:1,b:2} plus {b:3} gives {a:1,b:3}.
                Iterator<String> keys = userInfo.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    json.putOpt(key, userInfo.opt(key));
                }

                // The cache and preferences are updated together.
                eMMaInternalData = json.toString();

                ed.putString(eMMaBaseSDK.keMMaInternalData, eMMaInternalData);
                ed.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    static void onRemoteCallComplete(Context context, eMMaCustomRequest ecr) {
        boolean emmaDisabled = false;

        // Decides whether a finished request is retried (needToRepeat). On success it removes the
        // request from the pending file and applies the side effects carried in its userInfo.
        switch (ecr.details.responseType) {
            case eMMaJSONResponse:
                eMMaBaseSDK.Log("JSON response:" + ecr.details.response + " forID:" + ecr.details.idws);

                JSONObject json = null;
                boolean error = false;

                try {
                    json = new JSONObject(ecr.details.response);
                } catch (JSONException e) {
                    // For new-user and update-user requests, that exact body disables the SDK and
                    // ends the request without retry. Any other unparsable body is retried with
                    // errorType eMMaErrorJSONInvalid.
                    if (((ecr.details.idws == kNewUser) || (ecr.details.idws == kUpdateUser)) && "666".equals(ecr.details.response)) {
                        eMMaBaseSDK.disableeMMa(context);

                        emmaDisabled = true;
                        ecr.details.needToRepeat = false;
                    } else {
                        error = true;
                    }
                }

                // A parsed body that contains the error_eMMa key also counts as a failure.
                error = error || (json == null || json.has(eMMaBaseSDK.keMMaError));
                if (!error) {

                    try {
                        // treatDataResponse returning false marks the request for retry. A
                        // JSONException thrown inside it leaves needToRepeat as it was.
                        boolean ok = treatDataResponse(context, json, ecr.details.idws, ecr.userInfo);

                        if (ok) {
                            ecr.details.needToRepeat = false;
                        } else {
                            ecr.details.needToRepeat = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!emmaDisabled) {
                        ecr.details.needToRepeat = true;
                        ecr.details.errorType = eMMaErrorJSONInvalid;
                    }
                }
                break;

            case eMMaStatusResponse:
                eMMaBaseSDK.Log("Status response:" + ecr.details.response + " forID:" + ecr.details.idws);
                // Status bodies are trimmed before parsing. A non-numeric body keeps value 0,
                // which checkStatus treats as failure.
                ecr.details.response = ecr.details.response.trim();

                int value = 0;

                try {
                    value = Integer.parseInt(ecr.details.response);
                } catch (Exception ex) {
                    eMMaBaseSDK.Log("value error " + ecr.details.response);
                }

                // For coupon redeem and cancel a failing status is final: the handler is told
                // false once, cleared, and the request is not retried. Every other failing status
                // is retried, with the status itself as errorType.
                if (checkStatus(value)) {
                    switch (ecr.details.idws) {
                        case eMMaBaseSDK.kRedeemCoupon:
                            if (couponsResponseHandler != null)
                                couponsResponseHandler.onCouponRedemption(false);
                            couponsResponseHandler = null;
                            ecr.details.needToRepeat = false;
                            break;
                        case eMMaBaseSDK.kCancelCoupon:
                            if (couponsResponseHandler != null)
                                couponsResponseHandler.onCouponCancelled(false);
                            couponsResponseHandler = null;
                            ecr.details.needToRepeat = false;
                            break;
                        default:
                            ecr.details.needToRepeat = true;
                            ecr.details.errorType = value;
                            break;
                    }
                } else {
                    if (ecr.details.idws == eMMaBaseSDK.kAddPurchase) {
                        // 299 lies in the 2xx success range, so the order counts as tracked and
                        // only the warning is logged.
                        if (value == 299) {
                            eMMaBaseSDK.Log("WARNING: Currency Code not accepted. The Order has been tracked with EUR currency code instead.");
                        }
                    }
                    ecr.details.needToRepeat = false;
                }
                break;

            default:
                break;
        }

        if (ecr.details.needToRepeat) {
            addFailRequest(ecr);

            eMMaBaseSDK.Log("Request finished with ID:" + ecr.details.idws + " and FAIL flag");
        } else {
            // After a disable nothing more is done for this request. disableeMMa has already
            // deleted the pending file and the failed lists.
            if (!emmaDisabled) {
                // The pending entry is found by the request id (tag), the same decimal key
                // saveRequestURL used.
                getPendingRequests(context).removeKey(String.valueOf(ecr.details.tag));
                savePending(context);

                setSessionStartedIfNecessary(context, ecr.userInfo);
                setUserAndMailIfNecessary(context, ecr.userInfo);
                setTokenRegisteredIfNecessary(context, ecr.userInfo);

                eMMaBaseSDK.Log("Request finished with ID:" + ecr.details.idws);

                // Coupon success callbacks fire only after the pending entry is removed. The
                // handler is not cleared here, unlike on failure.
                switch (ecr.details.idws) {
                    case eMMaBaseSDK.kRedeemCoupon:
                        if (couponsResponseHandler != null)
                            couponsResponseHandler.onCouponRedemption(true);
                        break;
                    case eMMaBaseSDK.kCancelCoupon:
                        if (couponsResponseHandler != null)
                            couponsResponseHandler.onCouponCancelled(true);
                        break;
                    default:
                        break;
                }
                
            }
        }
    }

    static void onRemoteCallFailed(eMMaCustomRequest ecr) {
        // Transport-level failures are always queued for retry with errorType eMMaErrorHTTP.
        ecr.details.needToRepeat = true;

        ecr.details.errorType = eMMaErrorHTTP;

        if (ecr.details.needToRepeat) addFailRequest(ecr);

        eMMaBaseSDK.Log("Request failed with ID:" + ecr.details.idws);

        if ((ecr.details.idws == kNewUser) || (ecr.details.idws == kUpdateUser)) {
            // Clearing askingeMMaData lets a later getUserID or getUserInfo send an update
            // request instead of waiting on this failed one, which is retried. The pending flags
            // stay set, so the callback fires when the retry or that update brings the data.
            if (eMMaBaseSDK.pendingUserInfo || eMMaBaseSDK.pendingUserID) {
                askingeMMaData = false;
                eMMaBaseSDK.Log("No data was available for this user. Next Start Session will retry to get it");
            }
        }
    }

    // Returns true when the status means the request failed
    private static boolean checkStatus(int value) {
        // Returns true when the status means failure. 0 (also the value for an unparsable body)
        // fails, 200–299 succeed, and everything else fails. Examples: 204 gives false, 404 true,
        // 503 true.
        if (value == 0) {
            return true;
        }

        if (value >= 200 && value < 300) {
            return false;
        }

        if (value >= 500 && value < 600) {
            return true;
        }

        return true;
    }

    private static boolean treatDataResponse(Context context, JSONObject info, int idws, Map<String, Object> userInfo) throws JSONException {
        // true means handled. false is returned only for a new-user or update-user error other
        // than "deprecated" and for a missing coupon list, and it makes the caller retry.
        boolean ret = true;

        switch (idws) {
            case kNewUser:
            case kUpdateUser:
                // Only new-user and update responses carrying both status and response are
                // inspected; any other body counts as handled.
                if (info.has("status") && info.has("response")) {
                    String errorn = info.getString("error");

                    if (errorn == null || !errorn.equals("0")) {
                        // "deprecated" disables the SDK and still returns true, so the request is
                        // not retried.
                        if (errorn != null && errorn.equals("deprecated")) {
                            disableeMMa(context);
                        } else {
                            ret = false;
                        }
                    } else {
                        JSONObject response = info.getJSONObject("response");

                        if (response.has("info")) {
                            JSONObject jsonInfo = response.getJSONObject("info");
                            int userId = response.getInt(getKey(eMMaServerKeys.ServerKey.SDKUSERID));

                            // The server id and info are stored before the waiting callbacks run,
                            // so OnGetUserInfo sees the merged data. Each pending flag is cleared
                            // before its callback, so each waiting caller is answered once.
                            eMMaBaseSDK.saveInternalID(context, userId);
                            eMMaBaseSDK.saveInternalData(context, jsonInfo);
                            eMMaBaseSDK.askingeMMaData = false;

                            if (eMMaBaseSDK.userInfoDelegate != null) {
                                if (eMMaBaseSDK.pendingUserInfo) {
                                    eMMaBaseSDK.pendingUserInfo = false;
                                    eMMaBaseSDK.userInfoDelegate.OnGetUserInfo(new JSONObject(eMMaBaseSDK.eMMaInternalData));
                                }

                                if (eMMaBaseSDK.pendingUserID) {
                                    eMMaBaseSDK.pendingUserID = false;
                                    eMMaBaseSDK.userInfoDelegate.OnGetUserID(userId);
                                }
                            }
                        }
                    }
                }
                break;

            case kWebView:
                String error = info.getString("error");

                if (error != null && error.equals("0")) {
                    JSONObject response = info.getJSONObject("response");
                    String url = response.getString("URL");

                    // A webview URL that fails the whitelist shows nothing, yet the request still
                    // counts as handled and is not retried.
                    if (!SecurityManager.getInstance().urlInWhitelist(url)) {
                        eMMaBaseSDK.Log("URL of webview is not whitelisted: " + url);
                        break;
                    }

                    // Add paramaters to show the webView if those parameters are set
                    if (userInfo.containsKey(getKey(eMMaServerKeys.ServerKey.WEBVIEWPARAMS))) {
                        String webviewParams = (String) userInfo.get(getKey(eMMaServerKeys.ServerKey.WEBVIEWPARAMS));

                        // The params string built in checkForWebview is joined with ? or &
                        // depending on whether the URL already has a query. Example: "page"
                        // becomes "page?a=1", and "page?x=0" becomes "page?x=0&a=1".
                        if (url.contains("?")) {
                            url += "&" + webviewParams;
                        } else {
                            url += "?" + webviewParams;
                        }

                    }

                    int canClose = response.getInt("canClose");

                    String idPromo = response.has("id") ? response.getString("id") : "0";

                    // times arrives as a string. A missing value or "0" means no display limit.
                    String timesString = response.has("times") ? response.getString("times") : "0";
                    int times = Integer.valueOf(timesString);

                    boolean isPromoToBeShown = true;

                    JSONObject filterInfo = info.optJSONObject("FILTER_INFO");
                    // Filters are skipped while a rich push is showing; the webview is then not
                    // shown at all (see the richPushShown check below).
                    if (!richPushShown && filterInfo != null) {
                        // Filters run in the order OS version, app version, country, city. Each
                        // filter present sets isPromoToBeShown to whether the device matches. With
                        // AND (the default), checking stops at the first mismatch, leaving false.
                        // With OR it stops at the first match, leaving true. Example with OR and
                        // OS list ["Android 23"]: on API 23 the promo shows and later filters are
                        // ignored; on API 21 the app-version filter decides next.
                        boolean andFilter = filterInfo.optBoolean("AND", true);

                        boolean continueChecking = true;

                        JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");
                        if (osVersions != null) {
                            isPromoToBeShown = false;

                            // Compared as "Android " plus the API level, e.g. "Android 23"; the
                            // app version is versionName, or "Undefined" if it cannot be read.
                            String firmware = String.valueOf(Build.VERSION.SDK_INT);

                            if (firmware == null) {
                                firmware = "Android undefined";
                            } else {
                                firmware = "Android " + firmware;
                            }

                            for (int i = 0; (i < osVersions.length()) && !isPromoToBeShown; ++i) {
                                if (osVersions.optString(i).equals(firmware)) {
                                    isPromoToBeShown = true;
                                }
                            }

                            continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                        }

                        if (continueChecking) {
                            JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
                            if (appVersions != null) {
                                isPromoToBeShown = false;

                                String appVersion = "Undefined";
                                try {
                                    appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                } catch (Exception ignored) {
                                }

                                for (int i = 0; (i < appVersions.length()) && !isPromoToBeShown; ++i) {
                                    if (appVersions.optString(i).equals(appVersion)) {
                                        isPromoToBeShown = true;
                                    }
                                }

                                continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                            }
                        }

                        if (continueChecking) {
                            JSONObject countryObject = filterInfo.optJSONObject("COUNTRY");
                            if (countryObject != null) {
                                String countryName = countryObject.optString("NAME");

                                isPromoToBeShown = false;

                                // country and city come from reverse geocoding and stay null until
                                // it completes. A filter name never equals null, so a country or
                                // city filter hides the promo until then.
                                if (countryName.equals(eMMaBaseSDK.country)) {
                                    isPromoToBeShown = true;
                                }

                                continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                            }
                        }

                        if (continueChecking) {
                            JSONObject cityObject = filterInfo.optJSONObject("CITY");
                            if (cityObject != null) {
                                String cityName = cityObject.optString("NAME");

                                isPromoToBeShown = false;

                                if (cityName.equals(eMMaBaseSDK.city)) {
                                    isPromoToBeShown = true;
                                }
                            }
                        }
                    }

                    boolean closeEnabled = (canClose != 0);

                    // richPushShown is reset when the request is sent, so a rich push opened
                    // before this response arrives suppresses the webview.
                    if (isPromoToBeShown && !richPushShown) {
                        if (times == 0) {
                        	eMMaBaseSDK.Log("Showing webView with url:" + url);
                        	emmaController.getWebViewController().showStandardWebView(url, webviewDelegate, idPromo, closeEnabled, userInfo);
                        } else {
                            isPromoToBeShown = false;
                            int timesSaved = 1;

                            SharedPreferences sp = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);

                            // The display cap is counted per promo id under "eMMa_promoview_<id>".
                            // The first display stores 1, and each later display increments while
                            // below times. Example with times = 3: shown three times (stored 1, 2,
                            // 3), then never again.
                            String idPromoTreated = "eMMa_promoview_" + idPromo;
                            if (sp.contains(idPromoTreated)) {
                                timesSaved = sp.getInt(idPromoTreated, 0);

                                if (timesSaved < times) {
                                    ++timesSaved;
                                    isPromoToBeShown = true;
                                }
                            } else {
                                isPromoToBeShown = true;
                            }

                            if (isPromoToBeShown) {
                                Editor e = sp.edit();
                                e.putInt(idPromoTreated, timesSaved);
                                e.commit();

                                eMMaBaseSDK.Log("Showing webView with url:" + url);
                                emmaController.getWebViewController().showStandardWebView(url, webviewDelegate, idPromo, closeEnabled, userInfo);
                            }
                        }
                    }
                }
                break;

            case kTabBarView:
                TabHost mTabHost = null;

                // forFragment decides between handing the tab to fragmentDelegate and adding it to
                // the TabHost; only the latter needs mTabHost.
                boolean forFragment = (Boolean) userInfo.get("forFragment");

                if (userInfo.containsKey("tabHost")) {
                    mTabHost = (TabHost) userInfo.get("tabHost");
                    // setup() is called before any tab is added, whether or not a promo ends up
                    // shown.
                    mTabHost.setup();
                }

                String errorTab = info.getString("error");

                if (errorTab != null && errorTab.equals("0")) {
                    JSONObject response = info.getJSONObject("response");
                    String url = response.getString("URL");

                    String urlImage = response.has("tab_image") ? response.getString("tab_image") : null;
                    // An empty tab_image becomes null, meaning no image; tab_name follows the same
                    // rule below.
                    urlImage = (urlImage == null || urlImage.length() > 0) ? urlImage : null;

                    if (!SecurityManager.getInstance().urlInWhitelist(url)) {
                        eMMaBaseSDK.Log("URL of dynamic tab is not whitelisted: " + url);
                        break;
                    }

                    if (urlImage != null && !SecurityManager.getInstance().urlInWhitelist(urlImage)) {
                        eMMaBaseSDK.Log("URL of dynamic tab image is not whitelisted: " + urlImage);
                        break;
                    }

                    Integer tab_index = null;
                    // A negative tab_index is ignored and passed on as null.
                    if (response.has("tab_index") && response.getInt("tab_index") >= 0) {
                        tab_index = response.getInt("tab_index");
                    }

                    if (userInfo.containsKey("webviewParams")) {
                        String webviewParams = (String) userInfo.get("webviewParams");
                        if (url.contains("?")) {
                            url += "&" + webviewParams;
                        } else {
                            url += "?" + webviewParams;
                        }

                    }

                    String name = response.has("tab_name") ? response.getString("tab_name") : null;

                    name = (name == null || name.length() > 0) ? name : null;

                    String idPromo = response.has("id") ? response.getString("id") : "0";

                    String timesString = response.has("times") ? response.getString("times") : "0";
                    int times = Integer.valueOf(timesString);

                    boolean isPromoToBeShown = true;

                    JSONObject filterInfo = info.optJSONObject("FILTER_INFO");
                    if (filterInfo != null) {
                        boolean andFilter = filterInfo.optBoolean("AND", true);

                        boolean continueChecking = true;

                        JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");
                        if (osVersions != null) {
                            isPromoToBeShown = false;

                            String firmware = String.valueOf(Build.VERSION.SDK_INT);

                            if (firmware == null) {
                                firmware = "Android undefined";
                            } else {
                                firmware = "Android " + firmware;
                            }

                            for (int i = 0; (i < osVersions.length()) && !isPromoToBeShown; ++i) {
                                if (osVersions.optString(i).equals(firmware)) {
                                    isPromoToBeShown = true;
                                }
                            }

                            continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                        }

                        if (continueChecking) {
                            JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
                            if (appVersions != null) {
                                isPromoToBeShown = false;

                                String appVersion = "Undefined";
                                try {
                                    appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                } catch (Exception ignored) {
                                }

                                for (int i = 0; (i < appVersions.length()) && !isPromoToBeShown; ++i) {
                                    if (appVersions.optString(i).equals(appVersion)) {
                                        isPromoToBeShown = true;
                                    }
                                }

                                continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                            }
                        }

                        if (continueChecking) {
                            JSONObject countryObject = filterInfo.optJSONObject("COUNTRY");
                            if (countryObject != null) {
                                String countryName = countryObject.optString("NAME");

                                isPromoToBeShown = false;

                                if (countryName.equals(eMMaBaseSDK.country)) {
                                    isPromoToBeShown = true;
                                }

                                continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                            }
                        }

                        if (continueChecking) {
                            JSONObject cityObject = filterInfo.optJSONObject("CITY");
                            if (cityObject != null) {
                                String cityName = cityObject.optString("NAME");

                                isPromoToBeShown = false;

                                if (cityName.equals(eMMaBaseSDK.city)) {
                                    isPromoToBeShown = true;
                                }

                                continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                            }
                        }
                    }

                    if (isPromoToBeShown) {
                        if (times == 0) {
                            if (forFragment) {
                                eMMaBaseSDK.Log("Sending webview for fragment with url:" + url);

                                // The promo id is kept in a static field, so only the most recent
                                // fragment promo is tracked there.
                                eMMaFragmentWebView.promoId = idPromo;

                                // Fragment receivers always get a name and a non-null image
                                // string, defaulting to "PROMO" and "".
                                if (name == null) {
                                    name = "PROMO";
                                }

                                if (urlImage == null) {
                                    urlImage = "";
                                }
                                eMMaBaseSDK.fragmentDelegate.onAddeMMaTab(url, name, urlImage, tab_index);
                            } else {
                                eMMaBaseSDK.Log("Showing TabHostWebView with url:" + url);

                                Intent intent = new Intent(context, eMMaTabWebView.class);
                                intent.putExtra("url", url);

                                if (userInfo.containsKey("onBack")) {
                                    intent.putExtra("onBack", (Serializable) userInfo.get("onBack"));
                                }

                                if (userInfo.containsKey("topBar")) {
                                    intent.putExtra("topBar", (Serializable) userInfo.get("topBar"));
                                }

                                intent.putExtra("promoId", idPromo);

                                TabSpec spec = null;

                                if (userInfo.containsKey("tabSpec")) {
                                    spec = (TabSpec) userInfo.get("tabSpec");
                                }

                                // With neither name nor image the new tab is labelled "PROMO". A
                                // caller-supplied TabSpec is used as given and keeps its own
                                // indicator.
                                if (name == null && urlImage == null) {
                                    if (spec == null) {
                                        spec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
                                        spec.setIndicator("PROMO", null);
                                    }
                                } else {
                                    if (spec == null) {
                                        spec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
                                    }

                                    // getDrawableFromURL downloads on the current thread; a failed
                                    // download gives a tab with no icon.
                                    Drawable dr = (urlImage != null) ? eMMaBaseSDK.getDrawableFromURL(urlImage) : null;

                                    spec.setIndicator(name, dr);
                                }

                                // The tab content is eMMaTabWebView started with the URL, the
                                // promo id and the optional back handler and top bar.
                                spec.setContent(intent);
                                mTabHost.addTab(spec);
                            }
                        } else {
                            isPromoToBeShown = false;
                            int timesSaved = 1;

                            SharedPreferences sp = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);

                            // This counter has its own key, separate from the webview one, and
                            // counts the same way: the first display stores 1.
                            String idPromoTreated = "eMMa_promoTabview_" + idPromo;
                            if (sp.contains(idPromoTreated)) {
                                timesSaved = sp.getInt(idPromoTreated, 1);

                                if (timesSaved < times) {
                                    ++timesSaved;
                                    isPromoToBeShown = true;
                                }
                            } else {
                                isPromoToBeShown = true;
                            }

                            if (isPromoToBeShown) {
                                Editor e = sp.edit();
                                e.putInt(idPromoTreated, timesSaved);
                                e.commit();

                                if (forFragment) {
                                    eMMaBaseSDK.Log("Sending webview for fragment with url:" + url);

                                    eMMaFragmentWebView.promoId = idPromo;

                                    if (name == null) {
                                        name = "PROMO";
                                    }

                                    if (urlImage == null) {
                                        urlImage = "";
                                    }
                                    eMMaBaseSDK.fragmentDelegate.onAddeMMaTab(url, name, urlImage, tab_index);
                                } else {
                                    eMMaBaseSDK.Log("Showing TabHostWebView with url:" + url);

                                    Intent intent = new Intent(context, eMMaTabWebView.class);
                                    intent.putExtra("url", url);

                                    if (userInfo.containsKey("onBack")) {
                                        intent.putExtra("onBack", (Serializable) userInfo.get("onBack"));
                                    }

                                    if (userInfo.containsKey("topBar")) {
                                        intent.putExtra("topBar", (Serializable) userInfo.get("topBar"));
                                    }

                                    TabSpec spec = null;

                                    if (userInfo.containsKey("tabSpec")) {
                                        spec = (TabSpec) userInfo.get("tabSpec");
                                    }

                                    if (name == null && urlImage == null) {
                                        if (spec == null) {
                                            spec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
                                            spec.setIndicator("PROMO", null);
                                        }
                                    } else {
                                        if (spec == null) {
                                            spec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
                                        }

                                        Drawable dr = (urlImage != null) ? eMMaBaseSDK.getDrawableFromURL(urlImage) : null;

                                        spec.setIndicator(name, dr);
                                    }

                                    spec.setContent(intent);
                                    mTabHost.addTab(spec);
                                }
                            }
                        }
                    }
                }
                break;

            case kGetLastPush:
                String errorp = info.getString("error");

                if (errorp != null && errorp.equals("0")) {

                	info = info.getJSONObject("response");
                	eMMaBaseSDK.Log("getLastPushResponse: " + info.toString());

                	// productId, id and text are required. If any is missing, getString throws and
                	// nothing is stored.
                	String productId = info.getString("productId");
                	String idPush = info.getString("id");
                	String message = info.getString("text");
                	String url = null;
                	String picture = null;

                	if (info.has("url")) {
                		url = info.optString("url", null);
                	}

                	if (info.has("richPicture")) {
                		picture = info.optString("richPicture", null);
                	}

                	SharedPreferences sp = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);
                	SharedPreferences.Editor edit = sp.edit();

                	edit.putString("eMMaNotificationMessage", message);
                	edit.putString("eMMaNotificationId", idPush);
                	edit.putString("eMMaNotificationProductId", productId);
                	// putString with a null value removes the key, so a push without url or
                	// richPicture clears the values left by an earlier push.
                	edit.putString("eMMaNotificationUrl", url);
                	edit.putString("eMMaNotificationRichPictureUrl", picture);
                	edit.commit();

                    ArrayList<String> seenIds = (ArrayList<String>) loadObject(context, keMMaidPushSeen);

                    // The start activity is opened only for pushes not in the seen list.
                    // getUserPushId deletes that list when an order is tracked, so earlier ids
                    // count as unseen afterwards.
                    if (seenIds == null || !seenIds.contains(idPush)) {
                        Class<?> startClass = (Class<?>) eMMaBaseSDK.loadObject(context, keMMaC2DMStartClassFile);

                        if (startClass != null) {
                            Intent intent = new Intent(context, startClass);
                            intent.putExtra("eMMaStartFromNotification", true);
                            pushActivityOpened = true;
                            context.startActivity(intent);
                        }
                    }
                }

                break;
            case kGetGCMProjectID:
                String errorc = info.getString("error");

                if (errorc == null || !errorc.equals("0")) {
                    if (errorc != null && errorc.equals("1")) {
                        eMMaBaseSDK.Log("You need to provide to eMMa your Project ID for the GCM servers.");
                    }
                } else {
                    // The response value is the GCM sender id.
                    String newSenderId = info.getString("response");
                    SharedPreferences sp = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);

                    String senderId = sp.getString(keMMaGCMSenderId, "");

                    // A changed sender id invalidates the current registration. The old one is
                    // unregistered, the registered flag reset and the new id stored. Registration
                    // restarts only if startPushSystem has already run. The same id leaves
                    // everything as is: startPushSystem itself registers a stored id that has
                    // no registration.
                    if (!senderId.equals(newSenderId)) {
                        if (senderId.length() > 0) { // If this id is different, first unregister from the previous one
                            eMMaBaseSDK.Log("Unregistering previous id");
                            GCMessaging.unregister(context);
                        }

                        eMMaBaseSDK.Log("Registering new project ID: " + newSenderId);

                        SharedPreferences.Editor edit = sp.edit();

                        edit.putBoolean(keMMaPushTokenRegistered, false);
                        edit.putString(keMMaGCMSenderId, newSenderId);
                        edit.commit();

                        if (eMMaBaseSDK.continuePushSystem) {
                            eMMaBaseSDK.continueStartPushSystem(context);
                        }
                    }
                }
                break;

            case kAdBall:
                ViewGroup adBallParent = (ViewGroup) userInfo.get(getKey(eMMaServerKeys.ServerKey.VIEWLAYOUT));
                String errorAdBall = info.getString("error");

                if (errorAdBall != null && errorAdBall.equals("0")) {
                    JSONObject response = info.getJSONObject("response");
                    String url = response.getString("URL");
                    // IMAGE_URL is required here, and both the target and the image must pass the
                    // whitelist.
                    String imageUrl = response.getString("IMAGE_URL");

                    if (!SecurityManager.getInstance().urlInWhitelist(url)) {
                        eMMaBaseSDK.Log("URL of adball is not whitelisted: " + url);
                        break;
                    }

                    if (!SecurityManager.getInstance().urlInWhitelist(imageUrl)) {
                        eMMaBaseSDK.Log("URL of adball image is not whitelisted: " + imageUrl);
                        break;
                    }

                    if (userInfo.containsKey(getKey(eMMaServerKeys.ServerKey.WEBVIEWPARAMS))) {
                        String webviewParams = (String) userInfo.get(getKey(eMMaServerKeys.ServerKey.WEBVIEWPARAMS));
                        if (url.contains("?")) {
                            url += "&" + webviewParams;
                        } else {
                            url += "?" + webviewParams;
                        }
                    }

                    String idPromo = response.has("id") ? response.getString("id") : "0";

                    String timesString = response.has("times") ? response.getString("times") : "0";
                    int times = Integer.valueOf(timesString);

                    boolean isPromoToBeShown = true;

                    JSONObject filterInfo = info.optJSONObject("FILTER_INFO");
                    if (filterInfo != null) {
                        boolean andFilter = filterInfo.optBoolean("AND", true);

                        boolean continueChecking = true;

                        JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");
                        if (osVersions != null) {
                            isPromoToBeShown = false;

                            String firmware = String.valueOf(Build.VERSION.SDK_INT);

                            if (firmware == null) {
                                firmware = "Android undefined";
                            } else {
                                firmware = "Android " + firmware;
                            }

                            for (int i = 0; (i < osVersions.length()) && !isPromoToBeShown; ++i) {
                                if (osVersions.optString(i).equals(firmware)) {
                                    isPromoToBeShown = true;
                                }
                            }

                            continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                        }

                        if (continueChecking) {
                            JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
                            if (appVersions != null) {
                                isPromoToBeShown = false;

                                String appVersion = "Undefined";
                                try {
                                    appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                } catch (Exception ignored) {
                                }

                                for (int i = 0; (i < appVersions.length()) && !isPromoToBeShown; ++i) {
                                    if (appVersions.optString(i).equals(appVersion)) {
                                        isPromoToBeShown = true;
                                    }
                                }

                                continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                            }
                        }

                        if (continueChecking) {
                            JSONObject countryObject = filterInfo.optJSONObject("COUNTRY");
                            if (countryObject != null) {
                                String countryName = countryObject.optString("NAME");

                                isPromoToBeShown = false;

                                if (countryName.equals(eMMaBaseSDK.country)) {
                                    isPromoToBeShown = true;
                                }

                                continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                            }
                        }

                        if (continueChecking) {
                            JSONObject cityObject = filterInfo.optJSONObject("CITY");
                            if (cityObject != null) {
                                String cityName = cityObject.optString("NAME");

                                isPromoToBeShown = false;

                                if (cityName.equals(eMMaBaseSDK.city)) {
                                    isPromoToBeShown = true;
                                }
                            }
                        }
                    }

                    if (isPromoToBeShown) {
                        if (times == 0) {
                            eMMaBaseSDK.Log("Showing adBall with url:" + url);

                            // Any ball already shown is removed first, so at most one is attached.
                            eMMaBaseSDK.closeAdBall();
                            eMMaBaseSDK.adBall = new eMMaAdBall(context, idPromo, url, imageUrl, adBallDelegate);
                            // Index 0 puts the ball below existing children; -1, -1 is
                            // MATCH_PARENT for width and height.
                            adBallParent.addView(adBall, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            // bring ad ball to front only if the parent view is not a
                            // LinearLayout
                            // (it could be a LinearLayout because it is inside a
                            // ScrollView)
                            if (!(adBallParent instanceof LinearLayout)) {
                                adBall.bringToFront();
                            }

                        } else {
                            isPromoToBeShown = false;
                            int timesSaved = 0;

                            SharedPreferences sp = context.getSharedPreferences(eMMaBaseSDK.keMMaFilesName, Context.MODE_PRIVATE);

                            // The ball has its own counter key. The first display stores 1, and
                            // later displays increment while below times.
                            String idPromoTreated = "eMMa_adball_" + idPromo;
                            if (sp.contains(idPromoTreated)) {
                                timesSaved = sp.getInt(idPromoTreated, 0);

                                if (timesSaved < times) {
                                    ++timesSaved;
                                    isPromoToBeShown = true;
                                }
                            } else {
                                timesSaved = 1;
                                isPromoToBeShown = true;
                            }

                            if (isPromoToBeShown) {
                                Editor e = sp.edit();
                                e.putInt(idPromoTreated, timesSaved);
                                e.commit();

                                eMMaBaseSDK.Log("Showing adBall with url:" + url);

                                eMMaBaseSDK.closeAdBall();
                                eMMaBaseSDK.adBall = new eMMaAdBall(context, idPromo, url, imageUrl, adBallDelegate);
                                adBallParent.addView(adBall, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                // bring ad ball to front only if the parent view is not a
                                // LinearLayout
                                // (it could be a LinearLayout because it is inside a
                                // ScrollView)
                                if (!(adBallParent instanceof LinearLayout)) {
                                    adBall.bringToFront();
                                }
                            }
                        }
                    }
                }

                break;

            case kBanner:
                ViewGroup bannerParent = (ViewGroup) userInfo.get(getKey(eMMaServerKeys.ServerKey.VIEWLAYOUT));
                String errorBanner = info.getString("error");

                if (errorBanner != null && errorBanner.equals("0")) {
                    JSONObject response = info.getJSONObject("response");
                    String url = response.getString("URL");
                    // Image URLs for phone and tablet are optional, but each one present must pass
                    // the whitelist.
                    String url_banner_sp = response.optString("emma_url_banner_sp", null);
                    String url_banner_tb = response.optString("emma_url_banner_tb", null);

                    if (!SecurityManager.getInstance().urlInWhitelist(url)) {
                        eMMaBaseSDK.Log("URL of banner is not whitelisted: " + url);
                        break;
                    }

                    if (url_banner_sp != null && !SecurityManager.getInstance().urlInWhitelist(url_banner_sp)) {
                        eMMaBaseSDK.Log("URL of image banner for smartphone is not whitelisted: " + url_banner_sp);
                        break;
                    }

                    if (url_banner_tb != null && !SecurityManager.getInstance().urlInWhitelist(url_banner_tb)) {
                        eMMaBaseSDK.Log("URL of image banner for tablet is not whitelisted: " + url_banner_tb);
                        break;
                    }

                    // Any missing numeric setting becomes 0 through optInt.
                    int maxViews = response.optInt("emma_banner_max");
                    int timeShowing = response.optInt("emma_banner_time");
                    int timeBetween = response.optInt("emma_banner_poll");
                    int position = response.optInt("emma_position");
                    int showOn = response.optInt("emma_show_on");

                    if (userInfo.containsKey("webviewParams")) {
                        String webviewParams = (String) userInfo.get("webviewParams");
                        if (url.contains("?")) {
                            url += "&" + webviewParams;
                        } else {
                            url += "?" + webviewParams;
                        }
                    }

                    String idPromo = response.has("id") ? response.getString("id") : "0";

                    boolean isPromoToBeShown = true;

                    JSONObject filterInfo = info.optJSONObject("FILTER_INFO");
                    if (filterInfo != null) {
                        boolean andFilter = filterInfo.optBoolean("AND", true);

                        boolean continueChecking = true;

                        JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");
                        if (osVersions != null) {
                            isPromoToBeShown = false;

                            String firmware = String.valueOf(Build.VERSION.SDK_INT);

                            if (firmware == null) {
                                firmware = "Android undefined";
                            } else {
                                firmware = "Android " + firmware;
                            }

                            for (int i = 0; (i < osVersions.length()) && !isPromoToBeShown; ++i) {
                                if (osVersions.optString(i).equals(firmware)) {
                                    isPromoToBeShown = true;
                                }
                            }

                            continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                        }

                        if (continueChecking) {
                            JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
                            if (appVersions != null) {
                                isPromoToBeShown = false;

                                String appVersion = "Undefined";
                                try {
                                    appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                } catch (Exception ignored) {
                                }

                                for (int i = 0; (i < appVersions.length()) && !isPromoToBeShown; ++i) {
                                    if (appVersions.optString(i).equals(appVersion)) {
                                        isPromoToBeShown = true;
                                    }
                                }

                                continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                            }
                        }

                        if (continueChecking) {
                            JSONObject countryObject = filterInfo.optJSONObject("COUNTRY");
                            if (countryObject != null) {
                                String countryName = countryObject.optString("NAME");

                                isPromoToBeShown = false;

                                if (countryName.equals(eMMaBaseSDK.country)) {
                                    isPromoToBeShown = true;
                                }

                                continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                            }
                        }

                        if (continueChecking) {
                            JSONObject cityObject = filterInfo.optJSONObject("CITY");
                            if (cityObject != null) {
                                String cityName = cityObject.optString("NAME");

                                isPromoToBeShown = false;

                                if (cityName.equals(eMMaBaseSDK.city)) {
                                    isPromoToBeShown = true;
                                }

                                continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                            }
                        }
                    }

                    if (isPromoToBeShown) {
                        eMMaBaseSDK.Log("Showing Banner with url:" + url);

                        // A banner already on screen is replaced.
                        eMMaBaseSDK.closeBanner();

                        Button b = null;
                        if (userInfo.containsKey("customButtonBanner")) {
                            b = (Button) userInfo.get("customButtonBanner");
                        }

                        int topMarginY = 0;
                        if (userInfo.containsKey("topMarginY")) {
                            // checkForBanner stored these values as Integer; here they are
                            // unboxed.
                            topMarginY = (int) userInfo.get("topMarginY");
                        }
                        int bottomMarginY = 0;
                        if (userInfo.containsKey("bottomMarginY")) {
                            bottomMarginY = (int) userInfo.get("bottomMarginY");
                        }

                        adBanner = new eMMaBanner(context, url, url_banner_sp, url_banner_tb, b, bannerDelegate, timeShowing, timeBetween, maxViews, position, showOn, bottomMarginY, topMarginY, idPromo);

                        // The banner decides itself whether it should be shown
                        if (adBanner.shouldShow) {
                            // bannerInterface is told once and then cleared. It hears false only
                            // when the server reports an error, not when the banner itself
                            // declines to show.
                            if (bannerInterface != null) {
                                bannerInterface.onBannerShow(true);
                                bannerInterface = null;
                            }

                            bannerParent.addView(adBanner, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                            if (!(bannerParent instanceof LinearLayout)) {
                                adBanner.bringToFront();
                            }
                        }
                    }
                }else{
                    // Error path of the banner check: the waiting interface is told false and
                    // released.
                    if (bannerInterface != null) {
                        bannerInterface.onBannerShow(false);
                        bannerInterface = null;
                    }
                }
                break;

            case kGetCoupons:
                if (couponsResponseHandler != null) {
                    // A null body reports onCouponsFailure and makes the request be retried.
                    if (info != null) {
                        couponsResponseHandler.onCouponsReceived(eMMaCouponsManager.parseCouponsResponse(context, info));
                    } else {
                        ret = false;
                        couponsResponseHandler.onCouponsFailure();
                    }
                }
                break;
            case kCheckForStrip:
            	eMMaStripManager.parseStripResponse(context, info);
                break;
            case kGetCoupon:
                if (couponsResponseHandler != null) {
                    // Only status 214 is read as a coupon; any other status reports null.
                    if (info != null && info.getInt("status") == 214) {
                        couponsResponseHandler.onSingleCouponReceived(eMMaCouponsManager.parseCoupon(context, info.getJSONObject("response")));

                    } else {
                        couponsResponseHandler.onSingleCouponReceived(null);
                    }
                }
                break;
            case kGetCouponValidRedeem:
                if (couponsResponseHandler != null) {
                    // Only status 213 carries a count. Otherwise, and when response is missing, -1
                    // is reported.
                    if (info != null && info.getInt("status") == 213) {
                        couponsResponseHandler.onCouponValidRedeemsReceived(info.optInt("response", -1));
                    } else {
                        couponsResponseHandler.onCouponValidRedeemsReceived(-1);
                    }
                }
                break;
            case kSetPushViewed:
            case kNewRegister:
            case kTrackEvent:
            case kDeleteToken:
            case kAddPurchase:
            case kFirstLogin:
                // Nothing to do here. As all data was already saved
                break;

            default:
                // Nothing to do for other requests
                break;
        }

        return ret;
    }

    private static Drawable getDrawableFromURL(String src) {
        // Blocking download over HttpURLConnection. Any error, or data that does not decode to a
        // bitmap, returns null.
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            if (myBitmap == null)
                return null;
            return new BitmapDrawable(context.getResources(), myBitmap);
        } catch (Exception ex) {
            return null;
        }
    }

    private static class Encryption {
        private static String toHexadecimal(byte[] digest) {
            // Lowercase hex with two digits per byte: 0x0A gives "0a", so a 16-byte digest gives
            // 32 characters.
            String hash = "";
            for (byte aux : digest) {
                int b = aux & 0xff;
                if (Integer.toHexString(b).length() == 1)
                    hash += "0";
                hash += Integer.toHexString(b);

            }
            return hash;
        }

        public static String getStringMessageDigest(String message, String algorithm) {
            byte[] digest = null;
            // The message is encoded with the platform default charset.
            byte[] buffer = message.getBytes();
            try {
                MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
                messageDigest.reset();
                messageDigest.update(buffer);
                digest = messageDigest.digest();
            } catch (NoSuchAlgorithmException ex) {
                System.out.println("Error creando Digest");
            }
            return toHexadecimal(digest);
        }
    }

    protected static boolean checkFilterInfo(JSONObject filterInfo) {

        // A null filterInfo means show. Otherwise filters are checked in the same order with the
        // AND/OR stop rule, and the match result is returned.
        boolean isPromoToBeShown = true;

        if (filterInfo != null) {
            boolean andFilter = filterInfo.optBoolean("AND", true);

            boolean continueChecking = true;

            JSONArray osVersions = filterInfo.optJSONArray("OS_VERSION");
            if (osVersions != null) {
                isPromoToBeShown = false;

                String firmware = String.valueOf(Build.VERSION.SDK_INT);

                if (firmware == null) {
                    firmware = "Android undefined";
                } else {
                    firmware = "Android " + firmware;
                }

                for (int i = 0; (i < osVersions.length()) && !isPromoToBeShown; ++i) {
                    if (osVersions.optString(i).equals(firmware)) {
                        isPromoToBeShown = true;
                    }
                }

                continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
            }

            if (continueChecking) {
                JSONArray appVersions = filterInfo.optJSONArray("APP_VERSION");
                if (appVersions != null) {
                    isPromoToBeShown = false;

                    String appVersion = "Undefined";
                    try {
                        appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (Exception ignored) {
                    }

                    for (int i = 0; (i < appVersions.length()) && !isPromoToBeShown; ++i) {
                        if (appVersions.optString(i).equals(appVersion)) {
                            isPromoToBeShown = true;
                        }
                    }

                    continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                }
            }

            if (continueChecking) {
                JSONObject countryObject = filterInfo.optJSONObject("COUNTRY");
                if (countryObject != null) {
                    String countryName = countryObject.optString("NAME");

                    isPromoToBeShown = false;

                    if (countryName.equals(eMMaBaseSDK.country)) {
                        isPromoToBeShown = true;
                    }

                    continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                }
            }

            if (continueChecking) {
                JSONObject cityObject = filterInfo.optJSONObject("CITY");
                if (cityObject != null) {
                    String cityName = cityObject.optString("NAME");

                    isPromoToBeShown = false;

                    if (cityName.equals(eMMaBaseSDK.city)) {
                        isPromoToBeShown = true;
                    }

                    continueChecking = (andFilter && isPromoToBeShown) || (!andFilter && !isPromoToBeShown);
                }
            }

        }
        return isPromoToBeShown;
    }

    protected static void onCommunicationClicked(int comunicationId, String idInteract) {
        try {
            // The operation name is written literally rather than taken from the server keys. As a
            // status response, the request is persisted and retried.
            Map<String, Object> dic = eMMaBaseSDK.getInstance().getBaseRequestMap(context);

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("operation", "setcommunicationinteract");

            dic.put(getKey(eMMaServerKeys.ServerKey.COMMUNICATION_ID), Integer.toString(comunicationId));
            dic.put(getKey(eMMaServerKeys.ServerKey.CAMPAIGN_ID), idInteract);

            param.put("json", new JSONObject(dic).toString());
            param.put("apiUser", eMMaBaseSDK.getApiUser(context));
            param.put("apiKey", eMMaBaseSDK.getApiKey(context));

            callURL(context, param, eMMaBaseSDK.eMMaStatusResponse, null, kCommunicationClicked);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public eMMaServerKeys getServerKeys() {
        // Server keys are created on first use, so getKey works even before starteMMaSession.
        if (this.serverKeys == null) {
            this.setServerKeys(new eMMaServerKeys());
        }

        return serverKeys;
    }

    public void setServerKeys(eMMaServerKeys serverKeys) {
        this.serverKeys = serverKeys;
    }
}
