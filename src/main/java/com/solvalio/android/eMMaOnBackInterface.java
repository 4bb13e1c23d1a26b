package com.solvalio.android;

import android.content.Context;

import java.io.Serializable;

/** onBack handler interface to be notified that the back button was pressed by the user
 */
public interface eMMaOnBackInterface extends Serializable
{
	/** onBack handler method that will be called when the back button is pressed by the user.
	 * @param context Context of the activity where the button was pressed
	 */
	public abstract void onBack(Context context);
}
