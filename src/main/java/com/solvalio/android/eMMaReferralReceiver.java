/*
 * Handles the install-referrer broadcast by splitting its referrer string into key=value pairs and
 * saving the five expected utm keys in the shared "keMMaFilesName" preferences, together with the
 * flags "enable_eat" and "notfound_eat". The static helpers read this state back.
 * retrieveReferralParams returns the stored utm values. getReferrerId uses the flags and
 * utm_medium to return a campaign id, "-1" or null. enableAdTracker sets the flags. In the "emma"
 * case, getReferrerId sets notfound_eat, so the campaign id is returned only once until a new
 * referrer is stored.
 */
package com.solvalio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

public class eMMaReferralReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		eMMaBaseSDK.Log("Enter in eMMaReferralReceiver onReceiver()");

	    Map<String, String> referrerMap = new HashMap<>();
	    // Touching the extras forces unparceling, so malformed extras are caught here
	    try {
            Bundle extras = intent.getExtras();
            if (extras != null)
                extras.containsKey(null);
        }
        catch (Exception e){
	        // If reading the extras throws, handling stops and nothing is stored.
	        return;
        }
		// Any other action is ignored, with no flags changed.
		if(!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) return;

		String referrer = intent.getStringExtra("referrer");
		if(referrer != null && referrer.length() != 0){
			eMMaBaseSDK.Log("Referrer: "+referrer);

            try{
                // Decoding runs once, before splitting, so an encoded referrer like
                // "utm_source%3Dx%26utm_medium%3Dy" splits into two pairs. On
                // UnsupportedCharsetException or a malformed escape the undecoded string is used.
                referrer = URLDecoder.decode(referrer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // On this exception the method returns without storing anything; the other two
                // catches go on with the undecoded string.
                eMMaBaseSDK.Log("Referrer unsupported encoding exception.");
                return;
            } catch (UnsupportedCharsetException e) {
                eMMaBaseSDK.Log("Referrer unsupported charset exception.");
            } catch (IllegalArgumentException e) {
                eMMaBaseSDK.Log("Referrer malformed encoding.");
            }

            // "utm_source=a&utm_medium=emma" gives two pairs. A piece without "=", such as "foo",
            // has no index 1, so the put throws and that pair is skipped after logging. "a=b=c"
            // stores only "b" for key "a", and a repeated key keeps its last value.
            String[] params = referrer.split("&");
			for(String param : params) {
                String[] keyValuePair = param.split("=");
                try{
                    referrerMap.put(keyValuePair[0], keyValuePair[1]);
                } catch (Exception e) {
                    eMMaBaseSDK.Log("Referrer unsupported format.");
                }
            }

			storeReferralParams(context, referrerMap);
        } else {
		    // With no referrer, the flags become enabled and not-not-found, so getReferrerId
		    // returns "-1" unless an "emma" medium is already stored.
		    enableAdTracker(context,true);
        }
	}
	
	/**
	 * Only these keys are ever written or read back; any other referrer keys are dropped.
	 */
	private static final String[] EXPECTED_PARAMETERS = new String[] {"utm_source","utm_medium","utm_term","utm_content","utm_campaign"};
	
	/**
	 * Only keys present in the map overwrite stored values, so earlier values for absent keys
	 * stay. The flags are then set so that getReferrerId takes its enabled branch.
	 */
	static void storeReferralParams(Context context, Map<String, String> referrerMap) {
		SharedPreferences storage = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		for (String key : EXPECTED_PARAMETERS) {
			String val = referrerMap.get(key);
			if (val != null) {
				editor.putString(key, val);
			}
		}
		editor.putBoolean("enable_eat", true);
		editor.putBoolean("notfound_eat", false);
		editor.commit();
		String medium = storage.getString("utm_medium", null);
		String campaign = storage.getString("utm_campaign", null);
		if (medium != null && campaign != null) {
			eMMaBaseSDK.Log("Referrer ID:"+campaign+" from Medium:"+medium);
		}
	}
	
	static Map<String,String> retrieveReferralParams(Context context) {
		HashMap<String, String> referrerMap  = new HashMap<>();
		
		SharedPreferences storage = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
		
		for (String key : EXPECTED_PARAMETERS) {
			String val = storage.getString(key, null);
			if (val != null) {
				referrerMap.put(key, val);
			}
		}
		return referrerMap;
	}
	
	/**
	 * Passing false sets only notfound_eat and leaves enable_eat as it was; getReferrerId checks
	 * notfound_eat first, so that alone makes it return null.
	 */
	static void enableAdTracker(Context context, boolean enabled) {
		SharedPreferences storage = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        if(enabled) {
            editor.putBoolean("enable_eat", true);
            editor.putBoolean("notfound_eat", false);
        }else{
            editor.putBoolean("notfound_eat", true);
        }
        editor.commit();
    }
	
	/**
	 * The cases, in order: notfound_eat set gives null. Enabled with medium "emma" gives the
	 * stored campaign (possibly null) and marks it not found. Enabled with any other medium gives
	 * "-1" on every call. Otherwise the manifest receivers are searched: a declared
	 * eMMaReferralReceiver enables tracking and gives "-1". No receivers, no match or an exception
	 * marks it not found and gives null.
	 */
	static String getReferrerId(Context context) {
		SharedPreferences storage = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        boolean notfound = storage.getBoolean("notfound_eat", false);
		if(notfound) return null;
		String medium = storage.getString("utm_medium", null);
		boolean enabled = storage.getBoolean("enable_eat", false);
        if (enabled && ("emma".equals(medium))) {
            String referrerId = storage.getString("utm_campaign", null);
            enableAdTracker(context, false);
            return referrerId;
        } else if (enabled) {
            return "-1";
        } else{
            try {
                // GET_RECEIVERS fills the receivers array with the manifest-declared broadcast
                // receivers; it is null when none are declared.
                ActivityInfo receivers[] = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
                if (receivers == null) {
                    enableAdTracker(context, false);
                    return null;
                }
                for (ActivityInfo receiver : receivers) {
                    if ("com.solvalio.android.eMMaReferralReceiver".equals(receiver.name)) {
                        enableAdTracker(context, true);
                        return "-1";
                    }
                }
            } catch (Exception np) {
                eMMaBaseSDK.Log(np.getMessage());
            }
        }
        enableAdTracker(context,false);
        return null;
    }
    
    /**
     * Returns null when the referrer had no utm_term.
     */
    static String getReferrerTerm(Context context) {
        SharedPreferences storage = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        return storage.getString("utm_term", null);
    }
    
    static String getReferrerContent(Context context) {
        SharedPreferences storage = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        return storage.getString("utm_content", null);
    }
}
