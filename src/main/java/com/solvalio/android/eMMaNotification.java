/*
 * Immutable carrier of one push's id, url, message, product id, picture and sound, carried inside
 * an intent as a Parcelable. writeToParcel writes the six strings in field order and the private
 * Parcel constructor reads them back in the same order, so the two lists must change together. Any
 * field may be null, since writeString and readString carry nulls.
 */
package com.solvalio.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The push carried by the push-open intent from the notification to eMMaPushBroadcastReceiver.
 */
public class eMMaNotification implements Parcelable {

    private final String id;
    private final String url;
    private final String message;
    private final String productId;
    private final String picture;
    private final String sound;

    /**
     * Package-private, so only this package creates notifications; DeviceJobTest builds one with
     * null url, picture and sound.
     */
    eMMaNotification(String id, String url, String message, String productId, String picture, String sound) {
        this.id = id;
        this.url = url;
        this.message = message;
        this.productId = productId;
        this.picture = picture;
        this.sound = sound;
    }

    /**
     * Reads in the order writeToParcel writes: id, url, message, productId, picture, sound. Any
     * mismatch swaps values silently.
     */
    private eMMaNotification(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }

    public String getProductId() {
        return productId;
    }

    public String getPicture() {
        return picture;
    }

    public String getSound() {
        return sound;
    }

    @Override
    public int describeContents() {
        // Zero, because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(url);
        dest.writeString(message);
        dest.writeString(productId);
        dest.writeString(picture);
        dest.writeString(sound);
    }

    /**
     * The platform looks up this CREATOR field by name to rebuild instances when the push-open
     * intent's extra is read.
     */
    public static final Parcelable.Creator<eMMaNotification> CREATOR = new Parcelable.Creator<eMMaNotification>() {
        @Override
        public eMMaNotification createFromParcel(Parcel in) {
            return new eMMaNotification(in);
        }

        @Override
        public eMMaNotification[] newArray(int size) {
            return new eMMaNotification[size];
        }
    };
}
