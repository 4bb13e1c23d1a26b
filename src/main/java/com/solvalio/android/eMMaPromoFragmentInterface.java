/*
 * Callback that the activity showing promo tabs implements; each call asks it to add one tab for a
 * promo with the given fields.
 */
package com.solvalio.android;

public interface eMMaPromoFragmentInterface
{
	/** Interface to be implemented in the activity where the promo tabs are shown.
	 * Called to add a new tab for a promo.
	 * @param id Id of the tab
	 * @param title Title of the promo
	 * @param header Url of header image of the promo
	 * @param priority Priority number of the promo
	 */
	public void onAddeMMaTab(String id, String title, String header, Integer priority);
}
