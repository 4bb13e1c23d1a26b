/*
 * Plain data holder for one coupon, with public getters for the app and package-private setters,
 * so only code in this package fills it. Every field starts at the Java default, 0 or null, and
 * keeps it until its setter is called.
 */
package com.solvalio.android;

import java.util.Date;

/**
 * A coupon as the server describes it, filled by eMMaCouponsManager and handed to the app through
 * eMMaCouponsInterface.
 */
public class eMMaCoupon {

    private int couponId;
    /**
     * Both redemption counts are kept exactly as set; nothing here checks that the current count
     * stays within maxRedeem.
     */
    private int currentRedemms;
    /**
     * The Date objects are stored and returned as given, not copied, so changing a returned Date
     * changes the coupon.
     */
    private Date dateBegin;
    private Date dateEnd;
    private String imageUrl;
    private String description;
    private String title;
    private int maxRedeem;
    private String offerCode;

    /**
     * The id as the setter gave it, or 0 when it was never set.
     */
    public int getCouponId() {
        return couponId;
    }

    void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    public int getCurrentRedemms() {
        return currentRedemms;
    }

    void setCurrentRedemms(int currentRedemms) {
        this.currentRedemms = currentRedemms;
    }

    public Date getDateBegin() {
        return dateBegin;
    }

    void setDateBegin(Date dateBegin) {
        this.dateBegin = dateBegin;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public int getMaxRedeem() {
        return maxRedeem;
    }

    void setMaxRedeem(int maxRedeem) {
        this.maxRedeem = maxRedeem;
    }

    public String getOfferCode() {
        return offerCode;
    }

    void setOfferCode(String offerCode) {
        this.offerCode = offerCode;
    }
}
