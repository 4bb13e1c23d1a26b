package com.solvalio.android;

import java.util.List;

/**
 * Callbacks for coupon fetches, single-coupon lookups, redemption and cancellation results.
 */
public interface eMMaCouponsInterface {
	
	public void onCouponsReceived(List<eMMaCoupon> coupons);

	public void onCouponsFailure();

	public void onCouponRedemption(boolean redemptionConfirmed);

        public void onCouponCancelled(boolean cancelConfirmed);

	public void onSingleCouponReceived(eMMaCoupon coupon);

	/**
	 * Method onCouponValidRedeemsReceived
	 * @param valid_redeems the number of valid redeems this coupon (not used) has left
	 */
	public void onCouponValidRedeemsReceived(int valid_redeems);

}
