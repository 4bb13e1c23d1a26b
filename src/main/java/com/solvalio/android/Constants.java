/*
 * Package-private string keys used as names for push and notification data, such as the message,
 * id, URLs, sound and pending flag, passed between SDK components. Changing a value changes the
 * name under which that item is written and read.
 */
package com.solvalio.android;

/**
 * Internal constants.
 */
class Constants {
    static final String keMMaPushClass                = "eMMa_Push_class";

    static final String keMMaStartFromNotification    = "eMMaStartFromNotification";
    static final String keMMaNotification             = "eMMa_new_notification";
    static final String keMMaNotificationMessage      = "eMMaNotificationMessage";
    static final String keMMaNotificationId           = "eMMaNotificationId";
    static final String keMMaNotificationProductId    = "eMMaNotificationProductId";
    static final String keMMaNotificationUrl          = "eMMaNotificationUrl";
    static final String keMMaNotificationRichPictureUrl = "eMMaNotificationRichPictureUrl";
    static final String keMMaPushPending              = "eMMaPushPending";
    static final String keMMaPushSound                = "eMMaPushSound";
}
