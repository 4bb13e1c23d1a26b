/*
 * Narrower deeplink failure for when no activity can handle the link.
 */
package io.emma.android.exceptions;

public class EMMADeeplinkNotFoundException extends EMMADeeplinkException {
    public EMMADeeplinkNotFoundException(String message) {
        super(message);
    }
}
