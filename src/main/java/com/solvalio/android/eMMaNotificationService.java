/*
 * Builds and posts one status-bar notification for a received push. The static factory captures
 * titles, text, icon, click intent, push ID, an optional sound and an optional picture URL. show
 * either builds a big-text notification at once or, when a picture URL is given, downloads the
 * image on an AsyncTask and builds a big-picture notification, falling back to big text if the
 * download fails. Both paths end in showNotification, which adds sound, lights, vibration and
 * auto-cancel, wraps the intent in a broadcast PendingIntent and posts the notification under the
 * numeric push ID.
 */
package com.solvalio.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class eMMaNotificationService
{

	/**
	 * Sets the title, needed for the notification message in the status bar
	 */
	private String mStatusBarTitle;

	/**
	 * Sets the content title of the notification in the notification screen
	 */
	private String mContentTitle;

	/**
	 * Sets the text of the notification in the notification screen
	 */
	private String mContentText;

	/**
	 * Sets the String url sent by eMMa for the bitmap to display in the notification
	 */
	private String bigPicture;

	/**
	 * Sets the ID of the push to keep track of it
	 */
	private String pushID;
	
	/**
	 * Sets the notification icon for the notification
	 */
	private int mIcon;

	/**
	 * Sets the action needed to be performed
	 */
	private Intent mIntentToExecute;
	
	/**
	 * Optional custom sound; when null, showNotification sets the system default sound instead.
	 */
	private Uri mSound;
	
	/**
	 * Activity context
	 */
	private Context mContext;

	/**
	 * The constructor of the NotificationService.
	 * 
	 * @param context contextual activity for which we are managing the notification
	 * @param statusBarTitle title to be displayed in the notification bar
	 * @param contentTitle title of the notification to be displayed on screen
	 * @param contentText detailed message describing the notification triggered
	 * @param picture URL of the image to be downloaded and displayed in the notification details
	 * @param iconResourceId reference id of the image to be displayed.
	 * @param intentToExecute Action to be performed in case the user clicks on it
	 * @param pushID ID of the push sent
	 * @param sound sound to play with the notification, or null for the default one
	 */
	private eMMaNotificationService(	Context context,
                                	String statusBarTitle,
                                	String contentTitle, 
                                	String contentText, 
                                	String picture, 
                                	int iconResourceId, 
                                	Intent intentToExecute,
                                	String pushID,
                                	Uri sound)
	{
		
		mStatusBarTitle = statusBarTitle;
		mContentTitle = contentTitle;
		mContentText = contentText;
		mIcon = iconResourceId;
		mIntentToExecute = intentToExecute;
		bigPicture = picture;
		mContext = context;
		this.pushID = pushID;
		mSound = sound;
	}

	/**
	 * The factory of the NotificationService.
	 * 
	 * @param context contextual activity for which we are managing the notification
	 * @param statusBarTitle title to be displayed in the notification bar
	 * @param contentTitle title of the notification to be displayed on screen
	 * @param contentText detailed message describing the notification triggered
	 * @param picture URL of the image to be downloaded and displayed in the notification details
	 * @param iconResourceId reference id of the image to be displayed.
	 * @param intentToExecute Action to be performed in case the user clicks on it
	 * @param pushID ID of the push sent
	 * @param pushSound sound to play with the notification, or null for the default one
	 * @return The factory of the NotificationService.
	 */
	static eMMaNotificationService customIntentNotification(Context context,
	                	                                    String statusBarTitle,
	                	                                    String contentTitle, 
	                	                                    String contentText, 
	                	                                    String picture, 
	                	                                    int iconResourceId, 
	                	                                    Intent intentToExecute,
	                	                                    String pushID,
	                	                                    Uri pushSound)
	{
		// The constructor is private, so code outside this class gets instances only through this
		// factory.
		return new eMMaNotificationService(	context, 
		                            		statusBarTitle, 
		                            		contentTitle, 
		                            		contentText, 
		                            		picture, 
		                            		iconResourceId, 
		                            		intentToExecute,
		                            		pushID,
		                            		pushSound);
	}


	/**
	 * When bigPicture is set this starts an AsyncTask, and AsyncTask.execute expects to be called
	 * on the main thread.
	 */
	void show()
	{
		
		
	  if (bigPicture == null)
	  {
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
         	    		                		.setContentTitle(mContentTitle)
         	    		                		.setContentText(mStatusBarTitle)
         	    		                		.setSmallIcon(mIcon);
	    // A sound set on the builder makes notification.sound non-null, which showNotification
	    // checks so it does not play the sound a second time through RingtoneManager.
	    if (mSound != null)
	    {
	      builder.setSound(mSound);
	    }
	    
	    Notification notification = new NotificationCompat.BigTextStyle(builder)
         		                    .bigText(mStatusBarTitle)
         		                    .build();
	    
	  
	    showNotification(notification);
	  }
	  else
	  {
          // A new task runs per call, and the notification is posted only once the download
          // finishes or fails, so show returns before anything appears.
          fetcher task = new fetcher();
          task.execute(bigPicture);
	  }
	}
	
	void showNotification(Notification notification)
	{
	  // Obtain a new notification manager.
      NotificationManager notificationManager =  (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

      // Auto-cancel removes the notification from the bar when the user taps it.
      notification.flags |= Notification.FLAG_AUTO_CANCEL;

      // With no custom sound, defaults is overwritten with DEFAULT_SOUND alone; vibration is OR-ed
      // in further down, so the order of these two assignments matters.
      if (mSound == null)
	  {
        notification.defaults = Notification.DEFAULT_SOUND;
	  }
	  else if (notification.sound == null)
	  {
	    // Played here only when the notification itself carries no sound
	    try
	    {
	      // Reached only when a custom sound exists but the built notification carries none, as on
	      // both fetcher paths, which never call setSound; the ringtone then plays at once,
	      // separately from the notification.
	      Ringtone r = RingtoneManager.getRingtone(mContext, mSound);
          r.play();
	    }
	    catch (Exception e)
	    {
	      // Any failure here, including a null ringtone, is only logged, and the notification is
	      // still posted.
	      eMMa.Log("Ring Tone Manager error");
	    }
	  }

	  
      // White LED light, on for 300 ms per flash; ledOffMS is left at its default.
      notification.ledARGB = Color.WHITE;
      notification.ledOnMS =300;
      notification.flags |= Notification.FLAG_SHOW_LIGHTS;
      // The OR keeps DEFAULT_SOUND when it was set above.
      notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
      
      
      // Set the intent to manage the opening of the notifications.
      PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, Integer.valueOf (pushID), mIntentToExecute, PendingIntent.FLAG_UPDATE_CURRENT);
      // Attaches the broadcast PendingIntent built above, with mContentTitle and mContentText as
      // title and text. That PendingIntent uses the push ID as its request code with
      // FLAG_UPDATE_CURRENT, so two pushes with the same ID share one PendingIntent whose extras
      // are replaced by the newer intent.
      notification.setLatestEventInfo(mContext, mContentTitle, mContentText, contentIntent);
      
      // pushID must parse as an int, because a null or non-numeric ID makes Integer.valueOf throw
      // NumberFormatException and nothing is posted. A repeated ID replaces the earlier
      // notification.
      notificationManager.notify (Integer.valueOf (pushID), notification);
	}
	
	/**
	 * Downloads bigPicture off the main thread, then posts the notification from onPostExecute on
	 * the main thread.
	 */
	class fetcher extends AsyncTask<String, Void, String> 
	{
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders these two steps,
         * so the field needs no extra synchronisation.
         */
        private Bitmap bimage;

        @Override
        protected String doInBackground(String... params) 
        {
          bimage = getBitmapFromURL(params[0]);
          return null;
        }
        
        @Override
        protected void onPostExecute(String result)
        {             
          eMMaBaseSDK.Log("PushBitmap: " + bimage);
          // A null bitmap means the download or the decode failed, so the notification falls back
          // to the same big-text form that show builds, but without the builder sound.
          if (bimage == null) 
          {
            Notification notification = new NotificationCompat.BigTextStyle(new NotificationCompat.Builder(mContext)
         		                    .setContentTitle(mContentTitle)
         		                    .setContentText(mStatusBarTitle)
         		                    .setSmallIcon(mIcon))
         		                    .bigText(mStatusBarTitle)
         		                    .build();
            
            showNotification(notification);
          }
          else
          {
            // The expanded view shows the image, with mContentTitle as its title and
            // mStatusBarTitle as the summary.
            Notification notification = new NotificationCompat.BigPictureStyle(new NotificationCompat.Builder(mContext)
            .setContentTitle(mContentTitle)
            .setContentText(mStatusBarTitle)
            .setSmallIcon(mIcon))
            .bigPicture(bimage)
            .setBigContentTitle(mContentTitle)
            .setSummaryText(mStatusBarTitle)
            .build();
  
            showNotification(notification);
          }
             
      	}
	}
	
    /**
     * Returns null on any IOException, such as a malformed URL or a network failure; decodeStream
     * also yields null when the bytes are not an image, and both cases lead to the text fallback.
     */
    private static Bitmap getBitmapFromURL(String src) 
    {
        try 
        {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;

        } catch (IOException e) 
        {
            return null;
        }
    }
}
