/*
 * Receives GCM callbacks and forwards them to eMMaBaseSDK: registration ids, unregistration and
 * push messages. Errors are only logged.
 */
package com.solvalio.android;

import android.content.Context;
import android.content.Intent;

public class eMMaGCMReceiver extends GCMBaseReceiver {

	public eMMaGCMReceiver() {
        super("senderIdGCM");
    }

	@Override
	public void onRegistered(Context context, String registrationId) {
		eMMaBaseSDK.Log("Registered to GCM (ID=" + registrationId + ")");
		// Exceptions from the SDK are printed and swallowed, so they do not escape the receiver
		// callback.
		try {
			eMMaBaseSDK.onDeviceRegistered(context, registrationId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUnregistered(Context context) {
		eMMaBaseSDK.Log("Unregistered from GCM");
		eMMaBaseSDK.unregistereMMaPush(context);
	}

	@Override
	public void onError(Context ctx, String errorId) {
		eMMaBaseSDK.Log("GCM Error (ID=" + errorId + ")");
	}

	@Override
	public void onMessage(Context ctx, Intent intent) {
		String messageType = intent.getStringExtra("eMMa");
		// Only messages carrying an eMMa extra are handled; all others are logged and dropped.
		if (messageType == null) {
			eMMaBaseSDK.Log("GCM Message Received and Discarded...");
		} else {
			String message = intent.getStringExtra("message");
			String productId = intent.getStringExtra("productId");
			String id = intent.getStringExtra("id");
			String url = intent.getStringExtra("url");
			String richPictureUrl = intent.getStringExtra("richPicture");
			String pushSound = intent.getStringExtra("sound");

			// Missing extras are null and appear as the text null in this log line; the null
			// values are passed on unchanged.
			String payload = "M:" + message + " PID:" + productId + " ID:" + id + " URL:" + url + " PICTURE:" + richPictureUrl + " SOUND:" + pushSound;
			eMMaBaseSDK.Log("GCM Message Received (" + payload + ")");
			eMMaBaseSDK.onMessageReceived(ctx,  message, id, productId, url, richPictureUrl, pushSound);
		}
	}
}
