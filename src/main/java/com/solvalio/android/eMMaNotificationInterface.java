package com.solvalio.android;

/** Interface used to receive tags and messages delivered by the eMMa SDK.
 */
public interface eMMaNotificationInterface
{
	/** Called with a tag delivered by the SDK.
     * @param tag The tag received
     */
	public abstract void pushTag(String tag);
    /** Called with a message delivered by the SDK.
     * @param message The message received
     */
	public abstract void pushMessage(String message);
}
