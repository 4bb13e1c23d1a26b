/*
 * Checked exception carrying a message for deeplink launch failures.
 */
package io.emma.android.exceptions;

public class EMMADeeplinkException extends Exception {
    public EMMADeeplinkException(String message) {
        super(message);
    }
}
