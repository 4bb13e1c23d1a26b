/*
 * Collects device location fixes as a LocationListener, keeps the best one seen and turns each
 * accepted fix into city, state and country names. The constructor arms a one-shot timer, and when
 * it fires, updates are removed and the timer is torn down, so listening is bounded by timeOutMS.
 * Each fix passed to onLocationChanged is compared with currentLocation by isBetterLocation. An
 * accepted fix is written to eMMaBaseSDK.latitude and longitude, and reverseGeocoding starts an
 * eMMaReverse task. That task posts those coordinates to a geocoding JSON endpoint off the main
 * thread and, on a valid reply, stores the parsed place names on eMMaBaseSDK and calls
 * updateUserWithExtras.
 */
package com.solvalio.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class eMMaLocation implements LocationListener
{
	//============================================================================//
	// Static constants
	//============================================================================//
	private final static int MINUTES60 = 60 * 60 * 1000;

	//============================================================================//
	// members
	//============================================================================//
	private Location				currentLocation;
	/**
	 * Single-use timer for the listening timeout; stopLocationUpdateAndTimer cancels it and sets
	 * it to null, and a cancelled Timer cannot schedule new tasks.
	 */
	private Timer timerTimeout = new Timer();
	/**
	 * Kept so that eMMaReverse.onPostExecute can pass it to eMMaBaseSDK.updateUserWithExtras.
	 */
	private Context context;
	/**
	 * Used here only to unregister this listener on timeout; this class never registers it.
	 */
	private LocationManager			locaMan; 
	
	//============================================================================//
	// Constructors
	//============================================================================//
	public eMMaLocation(Context context, LocationManager locaMan, long timeOutMS) 
	{
		this.context = context;
		this.locaMan = locaMan;
		// The timeout starts counting at construction, not at registration. For example, a
		// timeOutMS of 30000 removes updates 30 s after this constructor runs.
		timerTimeout.schedule(new TimerTask() 
		{	        		
			@Override
			public void run() 
			{
				eMMaBaseSDK.Log("Location timeout!");
				// Runs on the Timer's own background thread, so removeUpdates is called from there
				// and not from the main thread.
				stopLocationUpdateAndTimer();
			}
		}, timeOutMS); //1000 milliseconds = 1 seconds 
	}


	//============================================================================//
	// LocationListener implementation
	//============================================================================//
	private void stopLocationUpdateAndTimer() 
	{
		// Unregistering first stops further onLocationChanged calls; cancel and purge then end the
		// timer thread and drop its queued task.
		locaMan.removeUpdates(this);
		timerTimeout.cancel();
		timerTimeout.purge();
		timerTimeout = null;
	}
	
	@Override
	public void onLocationChanged(Location loc) 
	{
		// A null currentLocation always passes, so the first fix is always taken; later fixes go
		// through the one-hour and accuracy rules.
		if (isBetterLocation(loc, currentLocation)) 
		{
			// The coordinates are published on eMMaBaseSDK before geocoding, and reverseGeocoding
			// reads them back from there, not from loc.
			eMMaBaseSDK.latitude = loc.getLatitude ();
			eMMaBaseSDK.longitude = loc.getLongitude();
			currentLocation = loc;
 
			// A new network request starts for every accepted fix; earlier tasks are not
			// cancelled, and every reply that parses overwrites the shared place fields.
			reverseGeocoding();
		}

	}

	@Override
	public void onProviderDisabled(String provider) 
	{
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}

	//============================================================================//
	// Public implementation
	//============================================================================//
	void setLocation(Location loc)
	{
		// Seeds the comparison baseline without publishing coordinates or geocoding, so a fix set
		// here is compared against but never reported by itself.
		currentLocation = loc;
	}
	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) 
	{
		if (currentBestLocation == null) 
		{
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// Example: a new fix taken 3,700,000 ms after the current one gives a timeDelta above
		// MINUTES60 and wins regardless of accuracy; at 1,800,000 ms neither flag is set and
		// accuracy decides.
		boolean isSignificantlyNewer = timeDelta > MINUTES60;
		// Both bounds are strict, so a delta of exactly one hour either way falls through to the
		// accuracy test, where a smaller radius wins and equal accuracy keeps the current fix.
		boolean isSignificantlyOlder = timeDelta < -MINUTES60;
		if (isSignificantlyNewer) 
		{
			// If it's been more than an hour since the current location, use the new location
			// because the user has likely moved
			return true;
		}
		else if (isSignificantlyOlder) 
		{
			// If the new location is more than an hour older, it must be worse
			return false;
		}
		// Within the hour, a more accurate fix is better
		return location.getAccuracy() < currentBestLocation.getAccuracy();
	}

	/**
	 * Hands eMMaReverse the values now in eMMaBaseSDK.latitude and longitude, which
	 * onLocationChanged has just set.
	 */
	void reverseGeocoding ()
	{
        eMMaReverse task = new eMMaReverse(eMMaBaseSDK.latitude, eMMaBaseSDK.longitude);
        // execute returns at once; the request runs in doInBackground and the result is applied in
        // onPostExecute on the main thread.
        task.execute();
	}
	
    /**
     * Reverse-geocodes one coordinate pair. doInBackground ignores its data arguments and returns
     * either the raw response body or a string starting with TIME_OUT, which onPostExecute treats
     * as failure.
     */
    class eMMaReverse extends AsyncTask<String, Void, String> 
    {
        /**
         * Copied at construction, so later changes to the eMMaBaseSDK coordinates do not alter
         * this request.
         */
        private double latitude;
        
        private double longitude;
        
        eMMaReverse (double lat, double lng)
        {
            latitude = lat;
            longitude = lng;
            
        }
        
        @Override
        protected String doInBackground(String... data) 
        {
            
            String respuesta;
    		HttpParams httpParameters = new BasicHttpParams();
    	    // Connect and read timeouts are both 20000 ms, so one request waits at most 20 s to
    	    // connect and 20 s between reads.
    	    HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
    	    HttpConnectionParams.setSoTimeout(httpParameters, 20000);
    		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            // String.valueOf of a double always uses a dot as decimal separator, whatever the
            // device locale, so the query stays parseable.
            final String url = "http://maps.google.com/maps/api/geocode/json?latlng=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "&sensor=true&language=en";
            
            HttpPost httpost =new HttpPost(url);
            BasicResponseHandler handler = new BasicResponseHandler();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();   
            
            try
            {   
                // The entity is built from an empty list, so the POST body is empty and every
                // parameter travels in the URL.
                httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8")); 
            }  
            catch (UnsupportedEncodingException e1)
            {  
                e1.printStackTrace();  
            }  
            // Set before the call so that every path below leaves a defined value.
            respuesta = "";
            try  
            {  
            	// BasicResponseHandler returns the body for status codes below 300 and throws for
            	// higher ones, which lands in the ClientProtocolException branch.
            	respuesta = httpclient.execute(httpost, handler);
            }
            catch (UnknownHostException e)
            {
                // Every failure maps to a TIME_OUT-prefixed marker whatever its cause; only the
                // suffix records which exception occurred, and onPostExecute checks only the
                // prefix.
                respuesta = "TIME_OUT UHE";
            }
            catch (SocketTimeoutException e)
            {
                respuesta = "TIME_OUT STE";
            }
            catch (ClientProtocolException e)
            {
                respuesta = "TIME_OUT CPE";
            }
            catch (SocketException e)
            {
                respuesta = "TIME_OUT SE";
            }
            catch (IOException e)
            {
                // IOException must follow its subclasses above, because the language rejects a
                // catch that an earlier one already covers.
                respuesta = "TIME_OUT IOE";
            }
            catch (Exception e)
            {
                respuesta = "TIME_OUT E";
            }
            // No exception escapes the block above, so the connection manager is shut down and its
            // connections released on success and on every failure alike.
            httpclient.getConnectionManager().shutdown();
              
            return respuesta;  
        }
        
        @Override
        protected void onPostExecute (String response)
        {
            // Only the prefix is tested, so all failure markers are skipped alike and nothing on
            // eMMaBaseSDK changes.
            if (response.startsWith("TIME_OUT") == false)
            {
                //Parse the Json data response
                JSONObject info = null;
                boolean exc = false;
                try 
                {
                    info = new JSONObject (response);
                } catch (JSONException e) 
                {
                    // A body that is not a JSON object is dropped silently, leaving the earlier
                    // place values as they were.
                    exc = true;
                }
                if (!exc && info != null)
                {
                    try 
                    {
                        // getString throws JSONException when status is absent, which the outer
                        // catch logs; any status other than OK also leaves the stored values
                        // untouched.
                        String error = info.getString("status"); 
                        
                        if (error != null && error.equals("OK"))
                        {
                            // The whole reply is stored, then the three names are cleared, so a
                            // name missing from this reply ends up null instead of keeping a value
                            // from an earlier fix.
                            eMMaBaseSDK.geolocation = info.toString();
                            eMMaBaseSDK.city = null;
                            eMMaBaseSDK.country = null;
                            eMMaBaseSDK.state = null;
                            
                            JSONArray results = info.getJSONArray("results");
                            int rsize = results.length();
                            
                            // Only the first entry of each result's types array decides its kind;
                            // a result typed ["political", "locality"] matches none of the
                            // branches.
                            for (int i = 0; i < rsize; i++)
                            {
                                JSONObject typeRes = results.getJSONObject(i);
                                if (typeRes.getJSONArray("types").getString(0).equals("locality"))
                                {
                                    JSONArray address = typeRes.getJSONArray("address_components");
                                    int size = address.length();
                                    for (int j = 0; j < size; j++)
                                    {
                                        JSONObject adr = address.getJSONObject(j);
                                        // When several components match inside one result, the
                                        // last one seen wins.
                                        if (adr.getJSONArray("types").getString(0).equals("locality"))
                                        {
                                            eMMaBaseSDK.city =  adr.getString("long_name");
                                            eMMaBaseSDK.Log("City found: " + eMMaBaseSDK.city);
                                        }
                                    }
                                }
                                else if (typeRes.getJSONArray("types").getString(0).equals("country"))
                                {
                                    JSONArray address = typeRes.getJSONArray("address_components");
                                    int size = address.length();
                                    for (int j = 0; j < size; j++)
                                    {
                                        JSONObject adr = address.getJSONObject(j);
                                        if (adr.getJSONArray("types").getString(0).equals("country"))
                                        {
                                            eMMaBaseSDK.country = adr.getString("long_name");
                                            eMMaBaseSDK.Log("Country found: " + eMMaBaseSDK.country);
                                        }
                                    }
                                }
                                else if (typeRes.getJSONArray("types").getString(0).equals("administrative_area_level_1"))
                                {
                                    JSONArray address = typeRes.getJSONArray("address_components");
                                    int size = address.length();
                                    for (int j = 0; j < size; j++)
                                    {
                                        JSONObject adr = address.getJSONObject(j);
                                        if (adr.getJSONArray("types").getString(0).equals("administrative_area_level_1"))
                                        {
                                            eMMaBaseSDK.state = adr.getString("long_name");
                                            eMMaBaseSDK.Log("State found: " + eMMaBaseSDK.state);
                                        }
                                    }
                                }
                            }
                            // Called once after the loop even when none of the three names was
                            // found, in which case they are all null.
                            eMMaBaseSDK.updateUserWithExtras(context, null, false);
                        }
                    } 
                    catch (JSONException e) 
                    {
                        // A missing results, types, address_components or long_name key aborts the
                        // rest of the loop, so names already set stay, the rest stay null, and
                        // updateUserWithExtras is skipped.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
