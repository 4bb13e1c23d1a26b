/*
 * Reads the app's own manifest meta-data through the package manager and turns any failure into
 * null.
 */
package io.emma.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ManifestInfo {

    /**
     * The meta-data of the application element in the app's manifest, or null when it can't be
     * read.
     */
    public static Bundle getApplicationMetadata(Context ctx) {
        try {
            // metaData is itself null when the application element has no meta-data, so callers
            // get null in that case too.
            return ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            return null;
        }
    }
}
