package com.solvalio.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This singleton instance manage user session features
 */
class eMMaSessionManager {

    /**
     * These keys and the "keMMaFilesName" file name are shared by every method here; renaming one
     * orphans values already stored under the old name.
     */
    private final static String kInitialDateKey = "kInitialDate_1";
    private final static String kNumSessionsKey = "kNumSessions_1";
    private final static String kAverageSessionTimeKey = "kAverageSessionTime_1";
    private final static String kStoreSessionsKey = "StoreSessions_1";

    /**
     * Second precision only. The formatted start date is also the key in the stored sessions JSON,
     * so two sessions started in the same second share one entry.
     */
    private final static String DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";

    /**
     * Averages are in milliseconds, so 1000000 is about 16.7 minutes; above it the average and
     * session count start over from zero.
     */
    private final static int RESET_AVERAGE_MAX_VALUE = 1000000;

    // Get singleton instance
    private static eMMaSessionManager ourInstance = new eMMaSessionManager();
    public static eMMaSessionManager getInstance() {
        return ourInstance;
    }

    private eMMaSessionManager() {
    }

    /**
     * count of started activities to manage session
     */
    private int count = 0;

    /***
     * Store date
     * @param context context used to access preferences
     * @param initialDate date to store
     */
    public void saveInitialDate(Activity context, Date initialDate){
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(kInitialDateKey, dateToString(initialDate));
        editor.commit();
    }

    /**
     * Load and retrieve a stored date
     * @param context context used to access preferences
     * @return retrieve date
     */
    public Date loadInitialDate(Activity context){
        // Falls back to now when no date is stored or parsing fails, which makes the measured
        // session length close to zero.
        Date date = new Date();

        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        if (sp.getString(kInitialDateKey, null) != null) {
            try {
                date = stringToDate(sp.getString(kInitialDateKey, null));
            }catch (ParseException pe){
                eMMaBaseSDK.Log("Error parsing initial date");
            }
        }
        return date;
    }

    /**
     * Load and retrieve a stored date in a string object
     * @param context context used to access preferences
     * @return retrieve date
     */
    private String loadInitialDateString(Context context){
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        return sp.getString(kInitialDateKey, "");
    }


    public Date stringToDate(String date) throws ParseException {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        return df.parse(date);
    }

    public String dateToString(Date date) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        return df.format(date);
    }

    /***
     * Add a new launch
     * @param context context used to access preferences
     */
    public void startActivity(Activity context) {
        // Extra stops can push the count below zero; clamping first keeps the next start counted
        // as the first of a session.
        if (count < 0){
            count = 0;
        }
        count++;
        // Only the first started activity of a session records its start time.
        if (count == 1) {
            saveInitialDate(context, new Date());
        }
        eMMaBaseSDK.Log("Start Activity " + count);
    }

    /***
     * Update session values and save into internal storage
     * @param context context used to access preferences
     */
    public void stopActivity(Activity context) {
        count--;
        eMMaBaseSDK.Log("Stop Activity " + count);
        // A session ends when no started activity remains.
        if (count <= 0){
            calculateSessionTime(context);
        }
    }

    /***
     * Update total session values based in last session
     * @param context context used to access preferences
     */
    private void calculateSessionTime(Activity context){
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        long initSessionTime = loadInitialDate(context).getTime();
        long endSessionTime = new Date().getTime();

        long currentSessionTime = endSessionTime - initSessionTime;

        float averageTime = sp.getFloat(kAverageSessionTimeKey, 0);
        int numSessions = sp.getInt(kNumSessionsKey, 0);
        if (averageTime > RESET_AVERAGE_MAX_VALUE){
            averageTime = 0;
            numSessions = 0;
        }

        JSONObject object = getSessionsStored(context);
        // A nonzero entry means this start date was already counted, so its old length is replaced
        // instead of adding a new session.
        long lastSessionTime = object.optLong(loadInitialDateString(context), 0);
        float totalSessionsTime;

        // After a reset no session is counted, so a date counted before it starts a new count.
        if (lastSessionTime == 0 || numSessions == 0){
            // Example: average 100 ms over 2 sessions plus a 60 ms session gives 260 ms over 3
            // sessions, an average of about 86.7 ms.
            totalSessionsTime = averageTime*numSessions + currentSessionTime;
            numSessions++;
        } else {
            // Example: average 100 ms over 2 sessions, old entry 50 ms, new length 80 ms gives 230
            // ms, so the average becomes 115 ms.
            totalSessionsTime = averageTime*numSessions - lastSessionTime + currentSessionTime;
        }

        eMMaBaseSDK.Log("Num total sessions: " + numSessions);
        editor.putFloat(kAverageSessionTimeKey, (totalSessionsTime/(numSessions)));
        editor.putInt(kNumSessionsKey, numSessions);

        try {
            // Entries are only added or overwritten here, keyed by the start date string.
            object.put(loadInitialDateString(context), currentSessionTime);

            editor.putString(kStoreSessionsKey, object.toString());

        } catch (JSONException e) {
            eMMaBaseSDK.Log("Error saving end session time");
        }


        // Values are written synchronously before the end-session event is tracked.
        editor.commit();
        eMMaBaseSDK.trackEvent(context, "emma_end_session");

    }

    /***
     * Get the average session time
     * @param context context used to access preferences
     * @return average session time
     */
    public Double getUserSessionTime(Context context){
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);

        float time = sp.getFloat(kAverageSessionTimeKey, 0);
        // Returns 0 when no average has been stored yet; the value is in milliseconds.
        return new Double(time);
    }

    /***
     * Get saved session settings in JSONObject type
     * @param context context used to access preferences
     * @return session settings in JSONObject type
     */
    private JSONObject getSessionsStored(Activity context){
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        // A missing or unparsable value yields an empty object, so every session counts as new.
        if (sp.getString(kStoreSessionsKey, null) == null) {
            return new JSONObject();
        } else {
            try {
                return new JSONObject(sp.getString(kStoreSessionsKey, ""));
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

    }

}
