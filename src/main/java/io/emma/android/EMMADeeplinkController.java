/*
 * Opens a URI string as an ACTION_VIEW intent through the stored context, turning launch failures
 * into the checked deeplink exceptions after logging them.
 */
package io.emma.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.emma.android.exceptions.EMMADeeplinkException;
import io.emma.android.exceptions.EMMADeeplinkNotFoundException;
import io.emma.android.utils.EMMALog;

public class EMMADeeplinkController {
    private Context context;

    public EMMADeeplinkController(Context context) {
        this.context = context;
    }

    /**
     * Splits failures in two: no matching activity raises EMMADeeplinkNotFoundException, which
     * callers can catch to fall back, while any other exception becomes the base
     * EMMADeeplinkException with a fixed message, dropping the original cause.
     */
    public void startDeeplink(String deeplink) throws EMMADeeplinkException {
        try {
            this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)));
        } catch (ActivityNotFoundException e) {
            String errorMsg = "Tried to open a deeplink but not activity to handle it. <" + deeplink + ">";
            EMMALog.d(this.getClass().getName(), errorMsg);
            throw new EMMADeeplinkNotFoundException(errorMsg);
        } catch (Exception e) {
            String errorMsg = "Unknown error trying to open Deeplink";
            EMMALog.e(this.getClass().getName(), errorMsg);
            throw new EMMADeeplinkException(errorMsg);
        }
    }
}
