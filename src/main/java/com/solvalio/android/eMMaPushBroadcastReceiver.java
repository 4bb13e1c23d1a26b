/*
 * Handles the broadcast fired when a push notification is opened. It marks the push as seen and
 * viewed through eMMaBaseSDK, stores the notification's fields in shared preferences with a
 * pending flag, and then starts the activity class carried in the intent.
 */
package com.solvalio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class eMMaPushBroadcastReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent != null)
		{
			// Any other action is ignored.
			if (intent.getAction().equals(eMMaBroadcast.getPushOpenAction(context)))
			{
				// Both extras must be present: the class names the activity to open, and the
				// notification supplies the ID and the fields saved below.
				Class<?> clazz = (Class<?>)intent.getSerializableExtra("eMMa_Push_class");
				eMMaNotification newNotification = (eMMaNotification)intent.getParcelableExtra("eMMa_new_notification");

				eMMaBaseSDK.pushActivityOpened = true;

				eMMaBaseSDK.addPushIdSeen(context, newNotification.getId());

				eMMaBaseSDK.setPushViewed(context, newNotification.getId());   

				Intent startActivityIntent = new Intent(context, (Class<?>)clazz);

				// NEW_TASK is required because the receiver's context is not an activity.
				startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Saved before startActivity, so the opened activity finds the data, with
				// eMMaPushPending set to true, as soon as it starts.
				saveNotificationData(context, newNotification);

				context.startActivity(startActivityIntent);
			}
		}
	}

	/**
	 * Saving the data in the notification
	 * 
	 * @param context contextual activity
	 * @param notification notification where all data needed is stored
	 */
	private void saveNotificationData(Context context, eMMaNotification notification)
	{
		SharedPreferences preferences = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();			

		editor.putString("eMMaNotificationMessage", notification.getMessage());			
		editor.putString("eMMaNotificationId", notification.getId());			
		editor.putString("eMMaNotificationProductId", notification.getProductId());			
		editor.putString("eMMaNotificationUrl", notification.getUrl());			
		editor.putString("eMMaNotificationRichPictureUrl", notification.getPicture());							
		editor.putBoolean("eMMaPushPending",true);
		editor.putString("eMMaPushSound", notification.getSound());
		
		// commit writes synchronously, so the values are stored before onReceive goes on to start
		// the activity.
		editor.commit();
	}
}
