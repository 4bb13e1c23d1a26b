package com.solvalio.android;

/**
 * This interface is used for retrieving Google Cloud Messaging Id 
 */
public interface eMMaGCMRegistrationInterface {

	/**
	 * Call with received and validated id, or an ProjectNumberGCMIncorrect GCMAuthenticationFailed or GCMAgeingOldDevice 
	 * when something goes wrong.<br>
	 * ProjectNumberGCMIncorrect -> Check you Gcm number in your AndroidManifest.xml<br>
	 * GCMAuthenticationFailed -> Check you Gcm number in eMMa<br>
	 * GCMAgeingOldDevice -> GCM doesn't work for this device<br>
	 */
	public void onGCMRegister(String gcmID);

}
