package com.solvalio.android;

/**
 * <b>Interface for showing in-app banner</b> <br>
 * Use it to indicate a view where the banner should be shown 
 */
public interface eMMaBannerInterface {
	
	//Called when the banners or the webviews are visible at first time or not
	public void onBannerShow(boolean isShow);
}
