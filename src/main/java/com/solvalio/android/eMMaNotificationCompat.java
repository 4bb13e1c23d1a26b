package com.solvalio.android;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Builds the notifications of eMMaNotificationService on the platform's Notification.Builder.
 */
class eMMaNotificationCompat {

    static class Builder {
        private final Notification.Builder builder;

        Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }
    }

    static class BigTextStyle {
        private final Notification.Builder builder;
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        BigTextStyle(Builder builder) {
            this.builder = builder.builder;
        }

        BigTextStyle bigText(CharSequence text) {
            style.bigText(text);
            return this;
        }

        Notification build() {
            return builder.setStyle(style).build();
        }
    }

    static class BigPictureStyle {
        private final Notification.Builder builder;
        private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

        BigPictureStyle(Builder builder) {
            this.builder = builder.builder;
        }

        BigPictureStyle bigPicture(Bitmap picture) {
            style.bigPicture(picture);
            return this;
        }

        BigPictureStyle setBigContentTitle(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        BigPictureStyle setSummaryText(CharSequence text) {
            style.setSummaryText(text);
            return this;
        }

        Notification build() {
            return builder.setStyle(style).build();
        }
    }
}
